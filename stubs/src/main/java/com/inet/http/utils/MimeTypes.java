// Stands in for the host platform (com.inet.http.utils); written from the project's calls, see README.
package com.inet.http.utils;

/**
 * Stand-in for the host platform type MimeTypes.
 */
public class MimeTypes {
    public static String getMimeType( String fileName ) {
        return null;
    }

    public static String getMimeTypeFromData( byte[] data ) {
        return null;
    }
}
