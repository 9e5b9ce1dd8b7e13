/*
 * Marks the sending connection as visible again and clears the idle flag on the current user's
 * stored status.
 */
package com.inet.cowork.server.event;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.UserStatus;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

/**
 * The client gets visible again.
 */
public class ClientBackToVisibleEvent extends PermissionCheckedEvent<Void> {

    @Override
    public void process(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, Void data) throws IOException {
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        // The account check comes first, so without a current account the connection's visible
        // state is not changed either.
        if (currentUserAccountID == null) {
            return;
        }

        CoWorkManager cowork = CoWorkManager.getInstance();
        cowork.setClientBackToVisible(websocketConnection.getPollingID());
        UserStatus status = cowork.getUserStatus(currentUserAccountID);
        // One visible client is enough to clear idle for the whole user. If no status is stored,
        // none is created.
        if (status != null) {
            status.setIdle(false);
            cowork.saveUserStatus(status);
        }
    }

    @Override
    public String getEventName() {
        return "cowork.clientbacktovisible";
    }
}
