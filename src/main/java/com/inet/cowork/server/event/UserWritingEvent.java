/*
 * Records whether the user on this connection is currently writing by passing the request's flag
 * and the connection's polling ID to the manager. The request names no channel, so the manager
 * resolves it from the connection alone.
 */
package com.inet.cowork.server.event;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.server.data.UserWritingRequest;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

public class UserWritingEvent extends AbstractCoWorkEvent<UserWritingRequest> {

    @Override
    public void handleRequest(WebSocketEventHandler eventHandler, WebsocketConnection connection,
                        UserWritingRequest data) throws IOException {
        CoWorkManager.getInstance().setClientWritingInChannel(connection.getPollingID(), data.isWriting());
    }

    @Override
    public String getEventName() {
        return "cowork.userwriting";
    }

}
