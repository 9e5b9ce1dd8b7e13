// Stands in for the host platform (com.inet.lib.util); written from the project's calls, see README.
package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Stream and path helpers.
 */
public class IOFunctions {
    /**
     * Reads a stream to its end; the stream stays open.
     * @param in the stream
     * @return the bytes
     * @throws IOException if reading fails
     */
    public static byte[] readBytes( InputStream in ) throws IOException {
        return in.readAllBytes();
    }

    /**
     * Fills a buffer from a stream, unless the stream ends first.
     * @param in the stream
     * @param buffer the buffer
     * @return the number of bytes read
     * @throws IOException if reading fails
     */
    public static int readCompletely( InputStream in, byte[] buffer ) throws IOException {
        return in.readNBytes( buffer, 0, buffer.length );
    }

    /**
     * Reads a stream to its end as text; the stream stays open.
     * @param in the stream
     * @param charset the encoding
     * @return the text
     * @throws IOException if reading fails
     */
    public static String readString( InputStream in, Charset charset ) throws IOException {
        return new String( in.readAllBytes(), charset );
    }

    /**
     * Tells whether a path leaves its folder through a ".." part.
     * @param path the path, may be null
     * @return true if a part of the path is ".."
     */
    public static boolean isPathTraversal( String path ) {
        if( path == null ) {
            return false;
        }
        for( String part : path.split( "[/\\\\]" ) ) {
            if( part.trim().equals( ".." ) ) {
                return true;
            }
        }
        return false;
    }
}
