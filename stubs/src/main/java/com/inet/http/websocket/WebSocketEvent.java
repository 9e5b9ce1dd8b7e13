// Stands in for the host platform (com.inet.http.websocket); written from the project's calls, see README.
package com.inet.http.websocket;

import java.io.IOException;

/**
 * An incoming event handler, registered as <code>WebSocketEvent</code> extension and picked by its name. The payload is decoded into T.
 * @param <T> the payload type, Void for none
 */
public abstract class WebSocketEvent<T> {

    /**
     * Returns the event name this handler answers.
     * @return the name
     */
    public abstract String getEventName();

    /**
     * Handles one event of a client; the connection's user is the current user.
     * @param handler the dispatcher, for answers
     * @param connection the sending connection
     * @param data the decoded payload or null
     * @throws IOException on failure
     */
    public abstract void handle( WebSocketEventHandler handler, WebsocketConnection connection, T data ) throws IOException;
}
