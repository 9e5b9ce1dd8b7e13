/*
 * Receives SDP messages from the websocket and hands them to the calls manager, but only when the
 * sending connection already belongs to the call in the channel named by the data.
 */
package com.inet.cowork.calls.server.event;

import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallSdpData;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * SDP from the client
 */
public class CallSdpEvent extends WebSocketEvent<CallSdpData> {

  @Override
  public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, CallSdpData data ) throws IOException {
    String clientId = connection.getPollingID();
    // The connection's polling id serves as the call client id, and a message from a client
    // outside the room is dropped without any reply.
    if( !CoWorkCallsManager.getInstance().isClientInRoom( clientId, data.getChannelId() ) ) {
      // ignore messages of clients that are not part of the call
      return;
    }
    CoWorkCallsManager.getInstance().handleSdp( clientId, data );
  }

  @Override
  public String getEventName() {
    return "cowork.call.sdp";
  }


}
