// Stands in for the host platform (com.inet.lib.util); written from the project's calls, see README.
package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * String helpers.
 */
public class StringFunctions {
    /**
     * Tells whether a string is null or empty.
     * @param s the string
     * @return true if null or empty
     */
    public static boolean isEmpty( String s ) {
        return s == null || s.isEmpty();
    }

    /**
     * Encodes the HTML special characters &amp;, &lt;, &gt;, " and '.
     * @param s the text, may be null
     * @return the encoded text, empty for null
     */
    public static String encodeHTML( String s ) {
        return encodeHTML( s, false );
    }

    /**
     * Encodes the HTML special characters &amp;, &lt;, &gt;, " and '.
     * @param s the text, may be null
     * @param arg true to also turn line breaks into &lt;br&gt;
     * @return the encoded text, empty for null
     */
    public static String encodeHTML( String s, boolean arg ) {
        if( s == null ) {
            return "";
        }
        StringBuilder sb = new StringBuilder( s.length() + 16 );
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            switch( c ) {
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                case '\n': sb.append( arg ? "<br>" : "\n" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * Returns a message for an error: the first non-empty message in its cause chain, else its class name.
     * @param t the error
     * @return the message
     */
    public static String getUserFriendlyErrorMessage( Throwable t ) {
        for( Throwable e = t; e != null; e = e.getCause() == e ? null : e.getCause() ) {
            if( !isEmpty( e.getMessage() ) ) {
                return e.getMessage();
            }
        }
        return t == null ? "" : t.getClass().getSimpleName();
    }

    /**
     * Returns a message for a failed HTTP request: status code, status text and the error body.
     * @param connection the connection
     * @return the message
     */
    public static String getUserFriendlyErrorMessage( HttpURLConnection connection ) {
        try {
            StringBuilder sb = new StringBuilder( "HTTP " ).append( connection.getResponseCode() );
            if( connection.getResponseMessage() != null ) {
                sb.append( ' ' ).append( connection.getResponseMessage() );
            }
            InputStream err = connection.getErrorStream();
            if( err != null ) {
                try( InputStream in = err ) {
                    String body = new String( in.readAllBytes(), StandardCharsets.UTF_8 ).trim();
                    if( !body.isEmpty() ) {
                        sb.append( ": " ).append( body );
                    }
                }
            }
            return sb.toString();
        } catch( IOException e ) {
            return getUserFriendlyErrorMessage( e );
        }
    }
}
