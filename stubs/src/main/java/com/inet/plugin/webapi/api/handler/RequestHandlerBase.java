// Stands in for the host platform (com.inet.plugin.webapi.api.handler); written from the project's calls, see README.
package com.inet.plugin.webapi.api.handler;

import com.inet.plugin.webapi.api.PathTokenizer;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A node of a web API handler tree: answers its path and holds fixed child handlers by path token and one generic handler for a
 * GUID token.
 * @param <I> the type the request body is decoded into
 * @param <O> the result type, written as JSON
 */
public abstract class RequestHandlerBase<I, O> {

    private final String path;

    private final Map<String, RequestHandlerBase<?, ?>> handlers = new ConcurrentHashMap<>();

    private RequestHandler<?, ?> genericHandler;

    /**
     * Creates the handler.
     * @param pathTokens the path token(s) naming this handler below its parent
     */
    public RequestHandlerBase( String... pathTokens ) {
        this.path = String.join( "/", PathTokenizer.convertPathToTokens( String.join( "/", pathTokens ) ) );
    }

    /**
     * Handles a request; this base answers nothing.
     * @param request the request
     * @param response the response
     * @param data the decoded body or null
     * @param pathTokens the path tokens below this handler
     * @param validateOnly true to check without changing anything
     * @return the result, written as JSON, or null
     * @throws IOException if writing fails
     */
    public Object handle( HttpServletRequest request, HttpServletResponse response, I data, List<String> pathTokens, boolean validateOnly ) throws IOException {
        return null;
    }

    /**
     * Returns the key of the help page.
     * @return the key or null
     */
    public String getHelpPageKey() {
        return null;
    }

    /**
     * Returns whether this handler and its subtree answer for the current user.
     * @return true by default
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * Returns whether the request carries a body to decode.
     * @param request the request
     * @return true for POST and PUT by default
     */
    public boolean isMethodAllowedForData( HttpServletRequest request ) {
        return "POST".equalsIgnoreCase( request.getMethod() ) || "PUT".equalsIgnoreCase( request.getMethod() );
    }

    /**
     * Returns whether the result is written as JSON; false when the handler writes the answer itself.
     * @return true by default
     */
    public boolean shouldSendJsonResponse() {
        return true;
    }

    /**
     * Adds a fixed child handler, named by its path; public, since a plugin adds its handlers below another
     * plugin's handlers (the calls plugin below the core's channel and user handlers).
     * @param handler the handler
     */
    public void registerRequestHandler( RequestHandlerBase<?, ?> handler ) {
        handlers.put( handler.path, handler );
    }

    /**
     * Sets the handler for a GUID token below this one.
     * @param handler the handler
     */
    protected void setGenericRequestHandler( RequestHandler<?, ?> handler ) {
        genericHandler = handler;
    }

    /**
     * Returns the fixed child handler of a path token.
     * @param pathToken the token
     * @return the handler or null
     */
    public RequestHandlerBase<?, ?> getHandler( String pathToken ) {
        return pathToken == null ? null : handlers.get( pathToken );
    }

    /**
     * Returns the handler for a GUID token below this one.
     * @return the handler or null
     */
    public RequestHandler<?, ?> getGenericRequestHandler() {
        return genericHandler;
    }
}
