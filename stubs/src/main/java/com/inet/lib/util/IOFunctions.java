// Stands in for the host platform (com.inet.lib.util); written from the project's calls, see README.
package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Stand-in for the host platform type IOFunctions.
 */
public class IOFunctions {
    public static byte[] readBytes( InputStream in ) throws IOException {
        return null;
    }

    public static int readCompletely( InputStream in, byte[] buffer ) throws IOException {
        return 0;
    }

    public static String readString( InputStream in, Charset charset ) throws IOException {
        return null;
    }

    public static boolean isPathTraversal( String path ) {
        return false;
    }
}
