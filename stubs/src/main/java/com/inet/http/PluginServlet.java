// Stands in for the host platform (com.inet.http); written from the project's calls, see README.
package com.inet.http;

/**
 * A servlet of a plugin; the launcher serves it at its path.
 */
public interface PluginServlet {

    /**
     * Returns the path the servlet is served at, e.g. "/cowork"; it also serves the paths below.
     * @return the path
     */
    String getPathSpec();
}
