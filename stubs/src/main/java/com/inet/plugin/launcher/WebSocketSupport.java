// Stands in for the host platform's WebSocket endpoint: /ws?app=<app>, JSON events {"event", "data"} both ways.
package com.inet.plugin.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.authentication.base.LoginManager;
import com.inet.http.ClientMessageException;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.websocket.CloseReason;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerContainer;
import jakarta.websocket.server.ServerEndpointConfig;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.jakarta.server.config.JakartaWebSocketServletContainerInitializer;

/**
 * The WebSocket endpoint at <code>/ws?app=&lt;app&gt;</code>: signs in with HTTP Basic at the handshake, gives each connection the
 * polling id <code>&lt;app&gt;-&lt;number&gt;</code> and routes incoming events to the registered {@link WebSocketEvent}s.
 */
public class WebSocketSupport {

    private static final Logger LOGGER = LogManager.getLogger( "WebSocket" );

    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * Installs the WebSocket container and the endpoint <code>/ws</code>; call before the server starts.
     * @param context the servlet context of the server
     */
    public static void install( ServletContextHandler context ) {
        JakartaWebSocketServletContainerInitializer.configure( context, ( servletContext, container ) -> {
            container.setDefaultMaxTextMessageBufferSize( 1 << 20 );
            container.setDefaultMaxSessionIdleTimeout( 0 );
        } );
        context.addServlet( new ServletHolder( new UpgradeServlet() ), "/ws" );
    }

    /**
     * Routes one incoming message <code>{"event": name, "data": payload}</code> of a connection to the {@link WebSocketEvent} of that
     * name, with the connection's user as current user. A {@link ClientMessageException} is answered with event "error".
     * @param connection the sending connection
     * @param text the message
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public static void dispatch( WebsocketConnection connection, String text ) {
        WebSocketEventHandler handler = WebSocketEventHandler.getInstance();
        String name = null;
        try( UserAccountScope scope = UserAccountScope.create( connection.getUserID() ) ) {
            JsonObject message = JsonParser.parseString( text ).getAsJsonObject();
            name = message.get( "event" ).getAsString();
            WebSocketEvent event = null;
            for( WebSocketEvent candidate : ServerPluginManager.getInstance().get( WebSocketEvent.class ) ) {
                if( name.equals( candidate.getEventName() ) ) {
                    event = candidate;
                    break;
                }
            }
            if( event == null ) {
                LOGGER.warn( "Unknown WebSocket event: " + name );
                return;
            }
            Type type = typeArgument( event.getClass(), WebSocketEvent.class );
            JsonElement data = message.get( "data" );
            Object value = type == Void.class || data == null || data.isJsonNull() ? null : new Json().fromJson( data.toString(), type );
            event.handle( handler, connection, value );
        } catch( ClientMessageException e ) {
            LOGGER.warn( "WebSocket event " + name + ": " + e.getMessage() );
            handler.sendEvent( connection.getPollingID(), () -> new WebSocketEventData( "error", e.getMessage() ) );
        } catch( IOException | RuntimeException e ) {
            LOGGER.error( "WebSocket event " + name + " failed", e );
        }
    }

    /**
     * Resolves the first type argument that a class gives a generic base class, through its generic superclasses.
     * @param type the concrete class
     * @param base the generic base class
     * @return the type argument, Object.class when it is not given
     */
    static Type typeArgument( Class<?> type, Class<?> base ) {
        Map<TypeVariable<?>, Type> bound = new HashMap<>();
        Type current = type;
        while( current != null ) {
            Class<?> raw = (Class<?>)(current instanceof ParameterizedType ? ((ParameterizedType)current).getRawType() : current);
            if( current instanceof ParameterizedType ) {
                Type[] args = ((ParameterizedType)current).getActualTypeArguments();
                TypeVariable<?>[] vars = raw.getTypeParameters();
                for( int i = 0; i < args.length; i++ ) {
                    bound.put( vars[i], args[i] instanceof TypeVariable ? bound.getOrDefault( args[i], Object.class ) : args[i] );
                }
            }
            if( raw == base ) {
                return bound.getOrDefault( raw.getTypeParameters()[0], Object.class );
            }
            current = raw.getGenericSuperclass();
        }
        return Object.class;
    }

    /**
     * Checks the sign-in (a password, or a session signed in by LoginManager.login) and upgrades the request to a
     * WebSocket with its own endpoint instance.
     */
    private static class UpgradeServlet extends HttpServlet {
        @Override
        protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
            Settings.Account account = Authenticator.authenticate( req.getHeader( "Authorization" ) );
            GUID user = account != null ? GUID.valueOf( account.getId() ) : LoginManager.getLoggedInUserID( req.getSession( false ) );
            if( user == null ) {
                resp.setHeader( "WWW-Authenticate", "Basic realm=\"cowork\"" );
                resp.sendError( HttpServletResponse.SC_UNAUTHORIZED );
                return;
            }
            if( !"websocket".equalsIgnoreCase( req.getHeader( "Upgrade" ) ) ) {
                resp.sendError( HttpServletResponse.SC_BAD_REQUEST, "A WebSocket upgrade is expected here." );
                return;
            }
            String app = req.getParameter( "app" );
            HttpSession session = req.getSession( true );
            session.setAttribute( "cowork.userid", user );
            SocketEndpoint endpoint = new SocketEndpoint( (app == null || app.isEmpty() ? "cowork" : app) + "-" + COUNTER.incrementAndGet(), user, session );
            ServerEndpointConfig config = ServerEndpointConfig.Builder.create( SocketEndpoint.class, "/ws" ).configurator( new ServerEndpointConfig.Configurator() {
                @Override
                public <T> T getEndpointInstance( Class<T> endpointClass ) {
                    return endpointClass.cast( endpoint );
                }
            } ).build();
            try {
                ((ServerContainer)req.getServletContext().getAttribute( ServerContainer.class.getName() )).upgradeHttpToWebSocket( req, resp, config, Collections.emptyMap() );
            } catch( DeploymentException e ) {
                throw new IOException( e );
            }
        }
    }

    /**
     * One connection: registers with the {@link WebSocketEventHandler} on open and leaves it on close.
     */
    public static class SocketEndpoint extends Endpoint {

        private final String pollingID;

        private final GUID user;

        private final HttpSession httpSession;

        SocketEndpoint( String pollingID, GUID user, HttpSession httpSession ) {
            this.pollingID = pollingID;
            this.user = user;
            this.httpSession = httpSession;
        }

        @Override
        public void onOpen( Session session, EndpointConfig config ) {
            WebsocketConnection connection = new WebsocketConnection( pollingID, user, httpSession, text -> {
                if( session.isOpen() ) {
                    session.getAsyncRemote().sendText( text, result -> {
                        if( !result.isOK() ) {
                            LOGGER.debug( "Sending to " + pollingID + " failed: " + result.getException() );
                        }
                    } );
                }
            } );
            session.addMessageHandler( String.class, text -> dispatch( connection, text ) );
            WebSocketEventHandler.getInstance().opened( connection );
        }

        @Override
        public void onClose( Session session, CloseReason closeReason ) {
            WebSocketEventHandler.getInstance().closed( pollingID );
        }

        @Override
        public void onError( Session session, Throwable error ) {
            LOGGER.debug( "WebSocket " + pollingID + ": " + error );
        }
    }
}
