/*
 * Stores a draft for the current user when the client sends cowork.savedraft. It passes the
 * connection's polling ID, the user's account ID, and the request's channel ID and draft to the
 * manager, and sends no reply.
 */
package com.inet.cowork.server.event;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.server.data.SaveDraftRequest;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

public class SaveDraftEvent extends AbstractCoWorkEvent<SaveDraftRequest> {

    @Override
    public void handleRequest(WebSocketEventHandler eventHandler, WebsocketConnection connection, SaveDraftRequest data) throws IOException {
        CoWorkManager.getInstance().saveDraft(connection.getPollingID(),
                UserManager.getInstance().getCurrentUserAccountID(),
                data.getChannelId(), data.getDraft());
    }

    @Override
    public String getEventName() {
        return "cowork.savedraft";
    }

}
