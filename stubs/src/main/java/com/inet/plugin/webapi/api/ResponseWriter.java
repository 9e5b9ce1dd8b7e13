// Stands in for the host platform (com.inet.plugin.webapi.api); written from the project's calls, see README.
package com.inet.plugin.webapi.api;

import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.Collections;

/**
 * Writes web API answers: JSON results and JSON errors <code>{"error": message}</code>.
 */
public class ResponseWriter {

    /**
     * Writes data as JSON answer.
     * @param response the response
     * @param data the data
     * @throws IOException if writing fails
     */
    public static void json( HttpServletResponse response, Object data ) throws IOException {
        response.setContentType( "application/json; charset=utf-8" );
        response.getWriter().write( new Json().toJson( data ) );
    }

    /**
     * Answers 404 with a message.
     * @param response the response
     * @param message the message
     */
    public static void notFound( HttpServletResponse response, String message ) {
        error( response, HttpServletResponse.SC_NOT_FOUND, message );
    }

    /**
     * Answers 403 with a message.
     * @param response the response
     * @param message the message
     */
    public static void forbidden( HttpServletResponse response, String message ) {
        error( response, HttpServletResponse.SC_FORBIDDEN, message );
    }

    /**
     * Answers 403 naming the missing permission.
     * @param response the response
     * @param missing the permission the user lacks
     */
    public static void forbidden( HttpServletResponse response, Permission missing ) {
        forbidden( response, "Missing permission: " + (missing == null ? null : missing.getKey()) );
    }

    /**
     * Answers a status with a JSON error <code>{"error": message}</code>, unless the answer was already sent (host-internal).
     * @param response the response
     * @param status the HTTP status
     * @param message the message
     */
    public static void error( HttpServletResponse response, int status, String message ) {
        if( response.isCommitted() ) {
            return;
        }
        try {
            response.resetBuffer();
            response.setStatus( status );
            json( response, Collections.singletonMap( "error", message ) );
        } catch( IOException | RuntimeException e ) {
            LogManager.getLogger( "WebAPI" ).debug( "Writing an error answer failed: " + e );
        }
    }
}
