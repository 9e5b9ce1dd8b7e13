/*
 * Marks the sending connection idle, and once all clients of the current user are idle, sets the
 * idle flag on the user's stored status.
 */
package com.inet.cowork.server.event;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.ClientInChannelState;
import com.inet.cowork.api.model.UserStatus;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

/**
 * The client goes idle
 */
public class ClientIdleEvent extends PermissionCheckedEvent<Void> {

    @Override
    public void process(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, Void data) throws IOException {
        CoWorkManager cowork = CoWorkManager.getInstance();
        // The connection is marked idle before the account check, so this happens even when no
        // current account is found.
        cowork.setClientIdle(websocketConnection.getPollingID(), true);

        GUID id = UserManager.getInstance().getCurrentUserAccountID();
        if ( id == null )
            return;

        // One client that is not idle keeps the user's status unchanged. allMatch returns true on
        // an empty list, so a user with no listed clients counts as idle.
        boolean idle = cowork.getClientsOfUser( id ).stream().allMatch( ClientInChannelState::isIdle );
        if ( idle ) {
            UserStatus status = cowork.getUserStatus( id );
            if ( status != null ) {
                status.setIdle( true );
                cowork.saveUserStatus( status );
            }
        }
    }

    @Override
    public String getEventName() {
        return "cowork.clientisidle";
    }
}
