// Stands in for the host platform (com.inet.http.websocket); written from the project's calls, see README.
package com.inet.http.websocket;

import java.io.IOException;

/**
 * Stand-in for the host platform type WebSocketEvent.
 */
public abstract class WebSocketEvent<T> {
    public abstract String getEventName();

    public abstract void handle( WebSocketEventHandler handler, WebsocketConnection connection, T data ) throws IOException;
}
