// Stands in for the host platform (com.inet.lib.util); written from the project's calls, see README.
package com.inet.lib.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encoding helpers.
 */
public class EncodingFunctions {
    /**
     * Encodes a URL parameter (UTF-8, percent encoding).
     * @param s the value, may be null
     * @return the encoded value, empty for null
     */
    public static String encodeUrlParameter( String s ) {
        return s == null ? "" : URLEncoder.encode( s, StandardCharsets.UTF_8 ).replace( "+", "%20" );
    }
}
