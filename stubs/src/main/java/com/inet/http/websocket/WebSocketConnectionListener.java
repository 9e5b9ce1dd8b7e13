// Stands in for the host platform (com.inet.http.websocket); written from the project's calls, see README.
package com.inet.http.websocket;

/**
 * Stand-in for the host platform type WebSocketConnectionListener.
 */
public interface WebSocketConnectionListener {
    void connectionOpened( String clientId );

    void connectionClosed( String clientId );
}
