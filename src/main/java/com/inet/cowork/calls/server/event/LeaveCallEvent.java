/*
 * Handles the leave websocket event by asking the calls manager to remove the sending connection's
 * stream, identified by its msid, from the call in the given channel.
 */
package com.inet.cowork.calls.server.event;

import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.LeaveCallData;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;

import java.io.IOException;

/**
 * Event to inform the server that we leave a call.
 */
public class LeaveCallEvent extends WebSocketEvent<LeaveCallData> {

  @Override
  public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, LeaveCallData data ) throws IOException {
    GUID channel = data.getChannelId();
    // The polling id identifies the client, as in the other call events.
    CoWorkCallsManager.getInstance().leaveCall( connection.getPollingID(), channel, data.getMsid() );
  }

  @Override
  public String getEventName() {
    return "cowork.call.leave";
  }
}
