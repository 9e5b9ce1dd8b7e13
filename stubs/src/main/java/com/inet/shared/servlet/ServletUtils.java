// Stands in for the host platform (com.inet.shared.servlet); written from the project's calls, see README.
package com.inet.shared.servlet;

import jakarta.servlet.http.HttpServletResponse;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for servlet responses.
 */
public class ServletUtils {

    /**
     * Sets the Content-Disposition header with the file name (plain and UTF-8 encoded).
     * @param response the response
     * @param fileName the file name
     * @param inline true to show the file in the browser, false to download it
     */
    public static void setContentDisposition( HttpServletResponse response, String fileName, boolean inline ) {
        String plain = fileName.replaceAll( "[^\\x20-\\x7e]|[\"\\\\]", "_" );
        String encoded = URLEncoder.encode( fileName, StandardCharsets.UTF_8 ).replace( "+", "%20" );
        response.setHeader( "Content-Disposition", ( inline ? "inline" : "attachment" ) + "; filename=\"" + plain + "\"; filename*=UTF-8''" + encoded );
    }
}
