/*
 * Saves the UI settings object sent by the client as the current user's settings through the
 * manager, and sends nothing back. The join-channel handler later reads these settings when it
 * reports the selected channel.
 */
package com.inet.cowork.server.event;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.UISettings;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

public class SaveUISettingsEvent extends AbstractCoWorkEvent<UISettings> {

    @Override
    public void handleRequest(WebSocketEventHandler eventHandler, WebsocketConnection connection, UISettings data) throws IOException {
        CoWorkManager.getInstance().saveUISettings(UserManager.getInstance().getCurrentUserAccountID(), data);
    }

    @Override
    public String getEventName() {
        return "cowork.saveuisettings";
    }

}
