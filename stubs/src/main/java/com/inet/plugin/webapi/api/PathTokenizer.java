// Stands in for the host platform (com.inet.plugin.webapi.api); written from the project's calls, see README.
package com.inet.plugin.webapi.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits request paths into their tokens.
 */
public class PathTokenizer {

    /**
     * Splits a path at its slashes, leaving out empty tokens.
     * @param pathInfo the path, may be null
     * @return the tokens, empty for a null or empty path
     */
    public static List<String> convertPathToTokens( String pathInfo ) {
        List<String> tokens = new ArrayList<>();
        if( pathInfo != null ) {
            for( String token : pathInfo.split( "/" ) ) {
                if( !token.isEmpty() ) {
                    tokens.add( token );
                }
            }
        }
        return tokens;
    }
}
