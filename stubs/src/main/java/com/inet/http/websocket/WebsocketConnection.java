// Stands in for the host platform (com.inet.http.websocket); written from the project's calls, see README.
package com.inet.http.websocket;

import jakarta.servlet.http.HttpSession;

/**
 * Stand-in for the host platform type WebsocketConnection.
 */
public class WebsocketConnection {
    public String getPollingID() {
        return null;
    }

    public HttpSession getActiveHttpSession() {
        return null;
    }
}
