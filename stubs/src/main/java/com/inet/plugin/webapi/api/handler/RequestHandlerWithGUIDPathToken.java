// Stands in for the host platform (com.inet.plugin.webapi.api.handler); written from the project's calls, see README.
package com.inet.plugin.webapi.api.handler;

import com.inet.id.GUID;

/**
 * Stand-in for the host platform type RequestHandlerWithGUIDPathToken.
 */
public abstract class RequestHandlerWithGUIDPathToken<I, O> extends RequestHandler.WithParentPathToken<I, O, GUID> {
    public RequestHandlerWithGUIDPathToken( String... pathTokens ) {
    }
}
