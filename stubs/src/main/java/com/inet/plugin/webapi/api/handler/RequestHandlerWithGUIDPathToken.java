// Stands in for the host platform (com.inet.plugin.webapi.api.handler); written from the project's calls, see README.
package com.inet.plugin.webapi.api.handler;

import com.inet.id.GUID;

/**
 * A generic handler: answers a GUID path token, which it receives as token.
 * @param <I> the type the request body is decoded into
 * @param <O> the result type, written as JSON
 */
public abstract class RequestHandlerWithGUIDPathToken<I, O> extends RequestHandler.WithParentPathToken<I, O, GUID> {

    /**
     * Creates the handler.
     * @param pathTokens the path token(s) naming this handler
     */
    public RequestHandlerWithGUIDPathToken( String... pathTokens ) {
        super( pathTokens );
    }
}
