// Stands in for the host platform (com.inet.plugin.webapi.api); written from the project's calls, see README.
package com.inet.plugin.webapi.api;

import java.util.List;

/**
 * Stand-in for the host platform type PathTokenizer.
 */
public class PathTokenizer {
    public static List<String> convertPathToTokens( String pathInfo ) {
        return null;
    }
}
