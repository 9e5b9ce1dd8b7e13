// Stands in for the host platform (com.inet.http.websocket); written from the project's calls, see README.
package com.inet.http.websocket;

/**
 * Told when a WebSocket connection opens or closes; called with the connection's user as current user.
 */
public interface WebSocketConnectionListener {

    /**
     * A connection was opened.
     * @param clientId its polling id
     */
    void connectionOpened( String clientId );

    /**
     * A connection was closed.
     * @param clientId its polling id
     */
    void connectionClosed( String clientId );
}
