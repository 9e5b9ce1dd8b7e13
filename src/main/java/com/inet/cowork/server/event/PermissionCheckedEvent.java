package com.inet.cowork.server.event;

import com.inet.cowork.api.CoWorkPermissions;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.permissions.SystemPermissionChecker;

import java.io.IOException;

/**
 * Implementation of {@link WebSocketEvent} that checks the {@link CoWorkPermissions#PERMISSION_COWORK}
 * permission.<br>
 * A specific event can extend this event to have the cowork permission check included.
 */
public abstract class PermissionCheckedEvent<INPUT> extends WebSocketEvent<INPUT> {

    @Override
    public final void handle( WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, INPUT data ) throws IOException {
        // Every subclass runs behind this check; handle is final so the check cannot be skipped by
        // overriding.
        if( !SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK ) ) {
            // Denied requests get a "cowork.forbidden" event instead of an exception, and process
            // is never called.
            eventHandler.sendEvent( websocketConnection.getPollingID(), () -> new WebSocketEventData( "cowork.forbidden", null ) );
            return;
        }
        process(eventHandler, websocketConnection, data);
    }

    public abstract void process(WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, INPUT data) throws IOException;
}
