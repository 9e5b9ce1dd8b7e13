// Stands in for the host platform (com.inet.remote.gui.angular); written from the project's calls, see README.
package com.inet.remote.gui.angular;

import com.inet.authentication.AccessForbiddenException;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The servlet of a web client application. <code>GET &lt;path&gt;</code> serves the page through {@link #handleGet},
 * a name of a combined file as last path segment serves that file, and <code>?method=&lt;name&gt;</code> calls a
 * {@link ServiceMethod}: one added to this servlet or one registered with the plugin manager. A type 1 method gets the
 * JSON body (in a multipart request the part "data") decoded into its input type and is answered with its result as
 * JSON; a {@link ClientMessageException} is answered 400 and an {@link AccessForbiddenException} 403, both with
 * <code>{"error": message}</code>.
 */
public abstract class AngularApplicationServlet extends HttpServlet implements PluginServlet {

    private static final Map<Class<?>, Type> INPUT_TYPES    = new ConcurrentHashMap<>();

    private final String                     path;

    private final List<ServiceMethod<?, ?>>  serviceMethods = new CopyOnWriteArrayList<>();

    /**
     * Creates the servlet.
     * @param path the path it is served at, e.g. "/cowork"
     */
    public AngularApplicationServlet( String path ) {
        this.path = path;
    }

    /**
     * Returns the path the servlet is served at.
     * @return the path, e.g. "/cowork"
     */
    public String getPath() {
        return path;
    }

    @Override
    public String getPathSpec() {
        return path;
    }

    /**
     * Adds a service method that only this servlet answers.
     * @param method the method
     */
    public void addServiceMethod( ServiceMethod<?, ?> method ) {
        serviceMethods.add( method );
    }

    /**
     * Serves a GET request without method: the application page.
     * @param req the request
     * @param resp the response
     * @param pathInfo the path below the servlet's path, may be null
     * @param replace replacements for the page (not used by the stand-in)
     * @throws IOException if writing fails
     */
    public void handleGet( HttpServletRequest req, HttpServletResponse resp, String pathInfo, HashMap<String, String> replace ) throws IOException {
        resp.sendError( HttpServletResponse.SC_NOT_FOUND );
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        String name = queryParameter( req, "method" );
        if( name != null ) {
            callServiceMethod( name, req, resp );
            return;
        }
        if( !"GET".equals( req.getMethod() ) && !"HEAD".equals( req.getMethod() ) ) {
            resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
            return;
        }
        String pathInfo = req.getPathInfo();
        String file = pathInfo == null ? "" : pathInfo.substring( pathInfo.lastIndexOf( '/' ) + 1 );
        if( file.isEmpty() || !AngularContentService.serveCombinedFile( resp, file ) ) {
            handleGet( req, resp, pathInfo, new HashMap<>() );
        }
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private void callServiceMethod( String name, HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        ServiceMethod method = find( name, serviceMethods );
        if( method == null ) {
            method = find( name, ServerPluginManager.getInstance().get( ServiceMethod.class ) );
        }
        if( method == null ) {
            writeError( resp, HttpServletResponse.SC_NOT_FOUND, "Unknown service method: " + name );
            return;
        }
        try {
            if( method.getMethodType() != 1 ) {
                method.invoke( req, resp, null );
                return;
            }
            Type type = inputType( method.getClass() );
            Object input = null;
            if( type != null && type != Void.class ) {
                String json = readBody( req );
                input = json == null || json.isBlank() ? null : new Json().fromJson( json, type );
            }
            Object result = method.invoke( req, resp, input );
            if( !resp.isCommitted() ) {
                resp.setContentType( "application/json; charset=utf-8" );
                resp.getWriter().write( result == null ? "null" : new Json().toJson( result ) );
            }
        } catch( ClientMessageException e ) {
            writeError( resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
        } catch( AccessForbiddenException e ) {
            writeError( resp, HttpServletResponse.SC_FORBIDDEN, e.getMessage() );
        }
    }

    @SuppressWarnings( "rawtypes" )
    private static ServiceMethod find( String name, List<? extends ServiceMethod> methods ) {
        return methods.stream().filter( m -> name.equals( m.getMethodName() ) ).findFirst().orElse( null );
    }

    /**
     * Returns a parameter of the query string only, so that a body is not read as form data.
     */
    private static String queryParameter( HttpServletRequest req, String name ) {
        String query = req.getQueryString();
        for( String pair : query == null ? new String[0] : query.split( "&" ) ) {
            if( pair.startsWith( name + "=" ) ) {
                return URLDecoder.decode( pair.substring( name.length() + 1 ), StandardCharsets.UTF_8 );
            }
        }
        return null;
    }

    private static String readBody( HttpServletRequest req ) throws ServletException, IOException {
        String contentType = req.getContentType();
        if( contentType != null && contentType.toLowerCase().startsWith( "multipart/" ) ) {
            Part part = req.getPart( "data" );
            if( part == null ) {
                return req.getParameter( "data" );
            }
            try( InputStream in = part.getInputStream() ) {
                return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
            }
        }
        try( InputStream in = req.getInputStream() ) {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    private static void writeError( HttpServletResponse resp, int status, String message ) throws IOException {
        if( !resp.isCommitted() ) {
            resp.reset();
            resp.setStatus( status );
            resp.setContentType( "application/json; charset=utf-8" );
            resp.getWriter().write( new Json().toJson( Collections.singletonMap( "error", message ) ) );
        }
    }

    /**
     * Returns the input type of a service method class: the type argument I of ServiceMethod as bound by the class and
     * its superclasses, else the third parameter of a public (request, response, input) method of the class.
     * @param cls the class
     * @return the type, null if there is none
     */
    private static Type inputType( Class<?> cls ) {
        return INPUT_TYPES.computeIfAbsent( cls, c -> {
            Map<TypeVariable<?>, Type> bound = new HashMap<>();
            for( Class<?> k = c; k != null && k != ServiceMethod.class; k = k.getSuperclass() ) {
                if( k.getGenericSuperclass() instanceof ParameterizedType ) {
                    ParameterizedType p = (ParameterizedType)k.getGenericSuperclass();
                    TypeVariable<?>[] vars = ( (Class<?>)p.getRawType() ).getTypeParameters();
                    Type[] args = p.getActualTypeArguments();
                    for( int i = 0; i < vars.length; i++ ) {
                        bound.put( vars[i], args[i] instanceof TypeVariable ? bound.getOrDefault( args[i], args[i] ) : args[i] );
                    }
                }
            }
            Type type = bound.get( ServiceMethod.class.getTypeParameters()[0] );
            if( type != null && !( type instanceof TypeVariable ) ) {
                return type;
            }
            for( Method m : c.getMethods() ) {
                Class<?>[] params = m.getParameterTypes();
                if( params.length == 3 && params[0] == HttpServletRequest.class && params[1] == HttpServletResponse.class && params[2] != Object.class
                    && !m.isBridge() && !m.getName().equals( "invoke" ) && !m.getName().equals( "handle" ) ) {
                    return params[2];
                }
            }
            return Void.class;
        } );
    }
}
