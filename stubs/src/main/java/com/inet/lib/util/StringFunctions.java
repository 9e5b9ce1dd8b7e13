// Stands in for the host platform (com.inet.lib.util); written from the project's calls, see README.
package com.inet.lib.util;

import java.net.HttpURLConnection;

/**
 * Stand-in for the host platform type StringFunctions.
 */
public class StringFunctions {
    public static boolean isEmpty( String s ) {
        return false;
    }

    public static String encodeHTML( String s ) {
        return null;
    }

    public static String encodeHTML( String s, boolean arg ) {
        return null;
    }

    public static String getUserFriendlyErrorMessage( Throwable t ) {
        return null;
    }

    public static String getUserFriendlyErrorMessage( HttpURLConnection connection ) {
        return null;
    }
}
