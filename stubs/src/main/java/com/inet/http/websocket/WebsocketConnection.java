// Stands in for the host platform (com.inet.http.websocket); written from the project's calls, see README.
package com.inet.http.websocket;

import com.inet.id.GUID;
import jakarta.servlet.http.HttpSession;
import java.util.function.Consumer;

/**
 * One open WebSocket connection of a signed-in user.
 */
public class WebsocketConnection {

    private final String pollingID;

    private final GUID userID;

    private final HttpSession httpSession;

    private final Consumer<String> sender;

    /**
     * Creates the connection (host-internal; made by the launcher at the handshake).
     * @param pollingID the id <code>&lt;app&gt;-&lt;number&gt;</code>
     * @param userID the signed-in user
     * @param httpSession the HTTP session of the handshake, or null
     * @param sender sends one text message to the client
     */
    public WebsocketConnection( String pollingID, GUID userID, HttpSession httpSession, Consumer<String> sender ) {
        this.pollingID = pollingID;
        this.userID = userID;
        this.httpSession = httpSession;
        this.sender = sender;
    }

    /**
     * Returns the id of this connection, the client id of the events.
     * @return the polling id
     */
    public String getPollingID() {
        return pollingID;
    }

    /**
     * Returns the HTTP session of the handshake.
     * @return the session or null
     */
    public HttpSession getActiveHttpSession() {
        return httpSession;
    }

    /**
     * Returns the user of this connection (host-internal).
     * @return the user id
     */
    public GUID getUserID() {
        return userID;
    }

    /**
     * Sends one text message to the client (host-internal).
     * @param text the message
     */
    public void send( String text ) {
        sender.accept( text );
    }
}
