// Stands in for the host platform (com.inet.plugin.webapi.api.handler); written from the project's calls, see README.
package com.inet.plugin.webapi.api.handler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the host platform type RequestHandler.
 */
public abstract class RequestHandler<I, O> extends RequestHandlerBase<I, O> {
    public RequestHandler( String... pathTokens ) {
    }

    public O handle( HttpServletRequest request, HttpServletResponse response, I data, boolean validateOnly ) throws IOException {
        return null;
    }

    /**
     * Stand-in for the host platform type RequestHandler.WithParentPathToken.
     */
    public static abstract class WithParentPathToken<I, O, P> extends RequestHandler<I, O> {
        public WithParentPathToken( String... pathTokens ) {
        }

        public O handle( HttpServletRequest request, HttpServletResponse response, I data, P parentToken, boolean validateOnly ) throws IOException {
            return null;
        }

        public Object handle( HttpServletRequest request, HttpServletResponse response, I data, P parentToken, List<String> pathTokens, boolean validateOnly ) throws IOException {
            return null;
        }
    }
}
