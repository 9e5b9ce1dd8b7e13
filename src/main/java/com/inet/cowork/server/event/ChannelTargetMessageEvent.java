/*
 * Handles the "cowork.channeltargetmessage" event by passing the requested message ID to the
 * manager as the target of the sending connection, identified by its polling ID; it runs only
 * after the base class has checked the CoWork permission.
 */
package com.inet.cowork.server.event;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.server.data.ChannelTargetMessageRequest;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * Set the target message for the current client if he is currently in this channel.
 */
public class ChannelTargetMessageEvent extends PermissionCheckedEvent<ChannelTargetMessageRequest> {

    @Override
    public void process(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, ChannelTargetMessageRequest request) throws IOException {
        // The message ID is forwarded without being checked here, and the client is identified by
        // its polling ID rather than by the user account.
        CoWorkManager.getInstance().setClientTargetMessage(request.getMessageId(), websocketConnection.getPollingID());
    }

    @Override
    public String getEventName() {
        return "cowork.channeltargetmessage";
    }
}
