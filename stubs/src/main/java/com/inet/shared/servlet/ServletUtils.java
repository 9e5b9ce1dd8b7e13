// Stands in for the host platform (com.inet.shared.servlet); written from the project's calls, see README.
package com.inet.shared.servlet;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Stand-in for the host platform type ServletUtils.
 */
public class ServletUtils {
    public static void setContentDisposition( HttpServletResponse response, String fileName, boolean inline ) {
    }
}
