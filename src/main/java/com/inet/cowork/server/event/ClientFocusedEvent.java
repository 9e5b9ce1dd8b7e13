/*
 * Forwards the focus flag a client sends to the manager, keyed by the connection's polling ID.
 */
package com.inet.cowork.server.event;

import com.inet.cowork.api.CoWorkManager;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * A Client has set his focus state.
 */
public class ClientFocusedEvent extends PermissionCheckedEvent<Boolean> {

    @Override
    public void process(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, Boolean data) throws IOException {
        // The flag is passed on as received, whether true or false.
        CoWorkManager.getInstance().setClientFocused( websocketConnection.getPollingID(), data );
    }

    @Override
    public String getEventName() {
        return "cowork.clientisfocused";
    }
}
