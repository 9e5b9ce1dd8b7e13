// Stands in for the host platform (com.inet.http); written from the project's calls, see README.
package com.inet.http;

import com.inet.plugin.ServerPluginManager;
import jakarta.servlet.http.HttpServletRequest;

/**
 * Finds the plugin servlet that serves a request.
 */
public class PluginDispatcherServlet {

    /**
     * Returns the registered plugin servlet whose path is the longest prefix of the request's path.
     * @param request the request
     * @return the servlet, or null if none serves the path
     */
    public static PluginServlet getRootServlet( HttpServletRequest request ) {
        String path = request.getRequestURI().substring( request.getContextPath().length() );
        PluginServlet found = null;
        int length = -1;
        for( PluginServlet servlet : ServerPluginManager.getInstance().get( PluginServlet.class ) ) {
            String spec = basePath( servlet.getPathSpec() );
            if( spec.length() > length && ( path.equals( spec ) || path.startsWith( spec.endsWith( "/" ) ? spec : spec + "/" ) ) ) {
                found = servlet;
                length = spec.length();
            }
        }
        return found;
    }

    private static String basePath( String pathSpec ) {
        return pathSpec.endsWith( "/*" ) ? pathSpec.substring( 0, pathSpec.length() - 2 ) : pathSpec;
    }
}
