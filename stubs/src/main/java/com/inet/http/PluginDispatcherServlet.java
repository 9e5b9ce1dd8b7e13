// Stands in for the host platform (com.inet.http); written from the project's calls, see README.
package com.inet.http;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Stand-in for the host platform type PluginDispatcherServlet.
 */
public class PluginDispatcherServlet {
    public static PluginServlet getRootServlet( HttpServletRequest request ) {
        return null;
    }
}
