// Stands in for the host platform's web API root /api/*: routes to WebAPIBuilder endpoints and the WebAPIExtension handler trees.
package com.inet.plugin.launcher;

import com.inet.authentication.AccessForbiddenException;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.webapi.core.WebAPIBuilder;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.jetty.ee10.servlet.ServletContextRequest;

/**
 * The web API at <code>/api/&lt;extension name&gt;/&lt;path tokens&gt;</code>: walks the extension's handler tree (fixed tokens, GUID
 * tokens for generic handlers), decodes the JSON body into the handler's input type, calls the handler and writes its result as
 * JSON. Runs as the signed-in user, set by the launcher's filter.
 */
public class WebApiServlet extends HttpServlet {

    private static final MultipartConfigElement MULTIPART = new MultipartConfigElement( System.getProperty( "java.io.tmpdir" ) );

    /**
     * Answers every method.
     * @param req the request
     * @param resp the response
     * @throws IOException if writing fails
     */
    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        if( req.getAttribute( ServletContextRequest.MULTIPART_CONFIG_ELEMENT ) == null ) {
            req.setAttribute( ServletContextRequest.MULTIPART_CONFIG_ELEMENT, MULTIPART );
        }
        List<String> tokens = PathTokenizer.convertPathToTokens( req.getPathInfo() );
        try {
            if( !WebAPIBuilder.handleRequest( req, resp, tokens ) ) {
                route( req, resp, tokens );
            }
        } catch( ClientMessageException | IllegalArgumentException e ) {
            if( resp.getStatus() < HttpServletResponse.SC_BAD_REQUEST ) { // an error answer the handler already gave stands
                ResponseWriter.error( resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
            }
        } catch( AccessForbiddenException | AccessDeniedException e ) {
            ResponseWriter.forbidden( resp, e.getMessage() );
        } catch( ServletException | RuntimeException e ) {
            LogManager.getLogger( "WebAPI" ).error( "Web API request " + req.getMethod() + " " + req.getRequestURI() + " failed", e );
            ResponseWriter.error( resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf( e ) );
        }
    }

    /**
     * Finds the handler of the path, calls it and writes its result.
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    private static void route( HttpServletRequest req, HttpServletResponse resp, List<String> tokens ) throws IOException, ServletException {
        WebAPIExtension extension = null;
        for( WebAPIExtension candidate : ServerPluginManager.getInstance().get( WebAPIExtension.class ) ) {
            if( !tokens.isEmpty() && tokens.get( 0 ).equals( candidate.getExtensionName() ) ) {
                extension = candidate;
            }
        }
        if( extension == null ) {
            ResponseWriter.notFound( resp, "No web API at this path." );
            return;
        }
        List<String> pathTokens = tokens.subList( 1, tokens.size() );
        Permission permission = extension.getRequiredPermission( req, pathTokens );
        if( permission != null && !SystemPermissionChecker.checkAccess( permission ) ) {
            ResponseWriter.forbidden( resp, permission );
            return;
        }
        RequestHandlerBase<?, ?> node = null;
        GUID guid = null;
        int i = 0;
        for( ; i < pathTokens.size(); i++ ) {
            String token = pathTokens.get( i );
            RequestHandlerBase<?, ?> next = node == null ? extension.getHandler( token ) : node.getHandler( token );
            if( next == null || !next.isAvailable() ) {
                next = node == null ? null : node.getGenericRequestHandler();
                if( next == null || !next.isAvailable() ) {
                    break;
                }
                try {
                    guid = GUID.valueOf( token );
                } catch( IllegalArgumentException e ) {
                    guid = null;
                }
                if( guid == null ) {
                    ResponseWriter.notFound( resp, "Not a valid id: " + token );
                    return;
                }
            }
            node = next;
        }
        if( node == null ) {
            ResponseWriter.notFound( resp, "No web API at this path." );
            return;
        }
        List<String> rest = new ArrayList<>( pathTokens.subList( i, pathTokens.size() ) );
        Object data = node.isMethodAllowedForData( req ) ? readBody( req, WebSocketSupport.typeArgument( node.getClass(), RequestHandlerBase.class ) ) : null;
        Object result;
        if( node instanceof RequestHandler.WithParentPathToken ) {
            result = ((RequestHandler.WithParentPathToken)node).handle( req, resp, data, guid, rest, false );
        } else if( node instanceof RequestHandler ) {
            result = ((RequestHandler)node).handle( req, resp, data, false );
        } else {
            result = ((RequestHandlerBase)node).handle( req, resp, data, rest, false );
        }
        if( result != null && node.shouldSendJsonResponse() ) {
            ResponseWriter.json( resp, result );
        } else if( result == null && resp.getStatus() == HttpServletResponse.SC_OK && resp.getContentType() == null && !resp.isCommitted() ) {
            resp.setStatus( HttpServletResponse.SC_NO_CONTENT );
        }
    }

    /**
     * Decodes the JSON body, or the part "json" of a multipart body, into a type.
     * @return the data, null without a body
     */
    private static Object readBody( HttpServletRequest req, Type type ) throws IOException, ServletException {
        String body;
        String contentType = req.getContentType();
        if( contentType != null && contentType.toLowerCase().startsWith( "multipart/" ) ) {
            Part part = req.getPart( "json" );
            body = part == null ? null : new String( part.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        } else {
            body = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        }
        if( body == null || body.isBlank() || type == Void.class ) {
            return null;
        }
        try {
            return new Json().fromJson( body, type );
        } catch( RuntimeException e ) {
            throw new ClientMessageException( "The request body is not valid JSON for this request: " + e.getMessage() );
        }
    }
}
