// Stands in for the host platform (com.inet.plugin.webapi.api.handler); written from the project's calls, see README.
package com.inet.plugin.webapi.api.handler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the host platform type RequestHandlerBase.
 */
public abstract class RequestHandlerBase<I, O> {
    public RequestHandlerBase( String... pathTokens ) {
    }

    public Object handle( HttpServletRequest request, HttpServletResponse response, I data, List<String> pathTokens, boolean validateOnly ) throws IOException {
        return null;
    }

    public String getHelpPageKey() {
        return null;
    }

    public boolean isAvailable() {
        return false;
    }

    public boolean isMethodAllowedForData( HttpServletRequest request ) {
        return false;
    }

    public boolean shouldSendJsonResponse() {
        return false;
    }

    protected void registerRequestHandler( RequestHandlerBase<?, ?> handler ) {
    }

    protected void setGenericRequestHandler( RequestHandler<?, ?> handler ) {
    }

    public RequestHandlerBase<?, ?> getHandler( String pathToken ) {
        return null;
    }

    public RequestHandler<?, ?> getGenericRequestHandler() {
        return null;
    }
}
