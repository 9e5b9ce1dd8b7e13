/*
 * Handles the hand-up websocket event by toggling the hand-up state of the sending connection in
 * the given channel, with no room membership check before the call to the manager.
 */
package com.inet.cowork.calls.server.event;

import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.HandUpStateData;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * The user want to hand up
 */
public class HandUpEvent extends WebSocketEvent<HandUpStateData> {

  @Override
  public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, HandUpStateData data ) throws IOException {
    CoWorkCallsManager.getInstance().toggleHandUp( connection.getPollingID(), data.getChannelId() );
  }

  @Override
  public String getEventName() {
    return "cowork.call.handup";
  }
}
