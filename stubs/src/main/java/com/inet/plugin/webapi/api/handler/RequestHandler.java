// Stands in for the host platform (com.inet.plugin.webapi.api.handler); written from the project's calls, see README.
package com.inet.plugin.webapi.api.handler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * A web API handler that answers without the path tokens below it.
 * @param <I> the type the request body is decoded into
 * @param <O> the result type, written as JSON
 */
public abstract class RequestHandler<I, O> extends RequestHandlerBase<I, O> {

    /**
     * Creates the handler.
     * @param pathTokens the path token(s) naming this handler below its parent
     */
    public RequestHandler( String... pathTokens ) {
        super( pathTokens );
    }

    /**
     * Handles a request; this base hands on to the form with path tokens, with none.
     * @param request the request
     * @param response the response
     * @param data the decoded body or null
     * @param validateOnly true to check without changing anything
     * @return the result (an O, declared Object so that overrides may return Object), written as JSON, or null
     * @throws IOException if writing fails
     */
    public Object handle( HttpServletRequest request, HttpServletResponse response, I data, boolean validateOnly ) throws IOException {
        return handle( request, response, data, Collections.<String>emptyList(), validateOnly );
    }

    /**
     * A web API handler that receives the GUID token of the path above it (or its own, as generic handler).
     * @param <I> the type the request body is decoded into
     * @param <O> the result type, written as JSON
     * @param <P> the token type
     */
    public static abstract class WithParentPathToken<I, O, P> extends RequestHandler<I, O> {

        /**
         * Creates the handler.
         * @param pathTokens the path token(s) naming this handler below its parent
         */
        public WithParentPathToken( String... pathTokens ) {
            super( pathTokens );
        }

        /**
         * Handles a request; this base hands on to the form without the token.
         * @param request the request
         * @param response the response
         * @param data the decoded body or null
         * @param parentToken the GUID token
         * @param validateOnly true to check without changing anything
         * @return the result, written as JSON, or null
         * @throws IOException if writing fails
         */
        public Object handle( HttpServletRequest request, HttpServletResponse response, I data, P parentToken, boolean validateOnly ) throws IOException {
            return handle( request, response, data, validateOnly );
        }

        /**
         * Handles a request; the host calls this form. This base hands on to the form without the path tokens.
         * @param request the request
         * @param response the response
         * @param data the decoded body or null
         * @param parentToken the GUID token
         * @param pathTokens the path tokens below this handler
         * @param validateOnly true to check without changing anything
         * @return the result, written as JSON, or null
         * @throws IOException if writing fails
         */
        public Object handle( HttpServletRequest request, HttpServletResponse response, I data, P parentToken, List<String> pathTokens, boolean validateOnly ) throws IOException {
            return handle( request, response, data, parentToken, validateOnly );
        }
    }
}
