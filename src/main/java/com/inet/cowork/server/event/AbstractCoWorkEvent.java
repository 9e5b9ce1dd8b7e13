package com.inet.cowork.server.event;

import com.inet.cowork.api.CoWorkPermissions;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.permissions.SystemPermissionChecker;

import java.io.IOException;

/**
 * A {@link WebSocketEvent} that runs only for users with the permission {@link CoWorkPermissions#PERMISSION_COWORK}.
 * Other users get the event "cowork.forbidden".
 *
 * @param <T> the type of the event data
 */
public abstract class AbstractCoWorkEvent<T> extends WebSocketEvent<T>
{
    /**
     * Checks the permission, then calls {@link #handleRequest(WebSocketEventHandler, WebsocketConnection, Object)}.
     */
    @Override
    public final void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, T data ) throws IOException
    {
        // The check runs on every event, so a permission withdrawn during a session takes effect
        // on the next event.
        if( !SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK ) )
        {
            // The forbidden event carries no data and goes only to the connection that sent the
            // request.
            eventHandler.sendEvent( connection.getPollingID(), () -> new WebSocketEventData( "cowork.forbidden", null ) );
            // HandleRequest is skipped entirely, so subclasses need no own permission check.
            return;
        }
        handleRequest( eventHandler, connection, data );
    }

    /**
     * Handles the event of a user with the CoWork permission.
     *
     * @param eventHandler the event handler
     * @param connection the connection of the client
     * @param data the event data
     * @throws IOException if sending fails
     */
    public abstract void handleRequest( WebSocketEventHandler eventHandler, WebsocketConnection connection, T data ) throws IOException;
}
