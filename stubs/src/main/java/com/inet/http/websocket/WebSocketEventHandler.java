// Stands in for the host platform (com.inet.http.websocket); written from the project's calls, see README.
package com.inet.http.websocket;

import java.util.function.Supplier;

/**
 * Stand-in for the host platform type WebSocketEventHandler.
 */
public class WebSocketEventHandler {
    public static WebSocketEventHandler getInstance() {
        return null;
    }

    public void addConnectionListener( WebSocketConnectionListener listener ) {
    }

    public WebsocketConnection getConnection( String clientId ) {
        return null;
    }

    public void sendEvent( String clientId, Supplier<WebSocketEventData> event ) {
    }
}
