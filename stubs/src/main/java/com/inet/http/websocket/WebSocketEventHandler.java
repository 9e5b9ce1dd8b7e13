// Stands in for the host platform (com.inet.http.websocket); written from the project's calls, see README.
package com.inet.http.websocket;

import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Keeps the open WebSocket connections by polling id, tells the listeners of opened and closed connections and sends events to
 * clients. Incoming messages are routed by the launcher's WebSocketSupport.
 */
public class WebSocketEventHandler {

    private static final WebSocketEventHandler INSTANCE = new WebSocketEventHandler();

    private final Map<String, WebsocketConnection> connections = new ConcurrentHashMap<>();

    private final List<WebSocketConnectionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Returns the single instance.
     * @return the handler
     */
    public static WebSocketEventHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a listener for opened and closed connections.
     * @param listener the listener
     */
    public void addConnectionListener( WebSocketConnectionListener listener ) {
        listeners.add( listener );
    }

    /**
     * Returns an open connection.
     * @param clientId the polling id
     * @return the connection or null if none is open with this id
     */
    public WebsocketConnection getConnection( String clientId ) {
        return clientId == null ? null : connections.get( clientId );
    }

    /**
     * Sends an event to a client; an unknown or closed client is ignored.
     * @param clientId the polling id
     * @param event gives the event; called only when the client is connected
     */
    public void sendEvent( String clientId, Supplier<WebSocketEventData> event ) {
        WebsocketConnection connection = getConnection( clientId );
        if( connection == null ) {
            return;
        }
        try {
            connection.send( event.get().toJson() );
        } catch( RuntimeException e ) {
            LogManager.getLogger( "WebSocket" ).error( "Sending an event to " + clientId + " failed", e );
        }
    }

    /**
     * Registers an opened connection and tells the listeners, with the connection's user as current user (host-internal).
     * @param connection the connection
     */
    public void opened( WebsocketConnection connection ) {
        connections.put( connection.getPollingID(), connection );
        notifyListeners( connection, true );
    }

    /**
     * Removes a closed connection and tells the listeners (host-internal).
     * @param clientId the polling id
     */
    public void closed( String clientId ) {
        WebsocketConnection connection = connections.remove( clientId );
        if( connection != null ) {
            notifyListeners( connection, false );
        }
    }

    /**
     * Returns the open connections of a user (host-internal, for pushes and tests).
     * @param userId the user
     * @return the connections, maybe empty
     */
    public List<WebsocketConnection> getConnections( GUID userId ) {
        List<WebsocketConnection> result = new ArrayList<>();
        for( WebsocketConnection connection : connections.values() ) {
            if( userId != null && userId.equals( connection.getUserID() ) ) {
                result.add( connection );
            }
        }
        return result;
    }

    private void notifyListeners( WebsocketConnection connection, boolean opened ) {
        try( UserAccountScope scope = UserAccountScope.create( connection.getUserID() ) ) {
            for( WebSocketConnectionListener listener : listeners ) {
                try {
                    if( opened ) {
                        listener.connectionOpened( connection.getPollingID() );
                    } else {
                        listener.connectionClosed( connection.getPollingID() );
                    }
                } catch( RuntimeException e ) {
                    LogManager.getLogger( "WebSocket" ).error( "Connection listener failed for " + connection.getPollingID(), e );
                }
            }
        }
    }
}
