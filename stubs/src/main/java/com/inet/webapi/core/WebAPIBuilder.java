// Stands in for the host platform (com.inet.webapi.core); written from the project's calls, see README.
package com.inet.webapi.core;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.ResponseWriter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds a GET endpoint of the web API: <code>/api/&lt;path&gt;/&lt;path data&gt;</code> answers the handler's result as JSON.
 * @param <T> the result type
 */
public class WebAPIBuilder<T> {

    private static final List<WebAPIBuilder<?>> ENDPOINTS = new CopyOnWriteArrayList<>();

    private final List<String> path;

    private final Handler<T> handler;

    private Permission permission;

    private WebAPIBuilder( String path, Handler<T> handler ) {
        this.path = PathTokenizer.convertPathToTokens( path );
        this.handler = handler;
    }

    /**
     * Starts an endpoint.
     * @param resultType the result type
     * @param path the path below the web API root
     * @param handler answers a request
     * @param <T> the result type
     * @return the builder
     */
    public static <T> WebAPIBuilder<T> create( Class<T> resultType, String path, WebAPIBuilder.Handler<T> handler ) {
        return new WebAPIBuilder<>( path, handler );
    }

    /**
     * Sets the permission a caller needs.
     * @param permission the permission
     */
    public void setPermission( Permission permission ) {
        this.permission = permission;
    }

    /**
     * Makes the endpoint answer.
     */
    public void register() {
        ENDPOINTS.add( this );
    }

    /**
     * Answers a request if an endpoint's path starts the request path (host-internal, called by the web API servlet).
     * @param request the request
     * @param response the response
     * @param tokens the path tokens below the web API root
     * @return true if an endpoint answered
     * @throws IOException if writing fails
     */
    public static boolean handleRequest( HttpServletRequest request, HttpServletResponse response, List<String> tokens ) throws IOException {
        WebAPIBuilder<?> found = null;
        for( WebAPIBuilder<?> endpoint : ENDPOINTS ) {
            int size = endpoint.path.size();
            if( tokens.size() >= size && tokens.subList( 0, size ).equals( endpoint.path ) && (found == null || size > found.path.size()) ) {
                found = endpoint;
            }
        }
        if( found == null ) {
            return false;
        }
        if( !"GET".equalsIgnoreCase( request.getMethod() ) ) {
            ResponseWriter.error( response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Only GET is supported." );
        } else if( found.permission != null && !SystemPermissionChecker.checkAccess( found.permission ) ) {
            ResponseWriter.forbidden( response, found.permission );
        } else {
            Map<String, String> parameters = new HashMap<>();
            request.getParameterMap().forEach( ( key, values ) -> parameters.put( key, values.length > 0 ? values[0] : null ) );
            Object result = found.handler.handle( String.join( "/", tokens.subList( found.path.size(), tokens.size() ) ), null, parameters, request );
            if( result == null ) {
                ResponseWriter.notFound( response, "Nothing found." );
            } else {
                ResponseWriter.json( response, result );
            }
        }
        return true;
    }

    /**
     * Answers a request of an endpoint.
     * @param <T> the result type
     */
    public interface Handler<T> {

        /**
         * Answers a request.
         * @param pathData the path below the endpoint's path
         * @param oneTimeToken a one-time access token; the stand-in has none and gives null
         * @param parameters the query parameters (first value of each)
         * @param request the request
         * @return the result or null for none
         */
        T handle( String pathData, String oneTimeToken, Map<String, String> parameters, HttpServletRequest request );
    }
}
