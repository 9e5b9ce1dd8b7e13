// Stands in for the host platform (com.inet.lib.util); written from the project's calls, see README.
package com.inet.lib.util;

/**
 * Stand-in for the host platform type EncodingFunctions.
 */
public class EncodingFunctions {
    public static String encodeUrlParameter( String s ) {
        return null;
    }
}
