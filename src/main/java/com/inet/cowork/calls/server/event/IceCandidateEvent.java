package com.inet.cowork.calls.server.event;

import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallIceCandidateData;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * Ice candidate event pushed via websocket from the client.
 */
public class IceCandidateEvent extends WebSocketEvent<CallIceCandidateData> {

  @Override
  public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, CallIceCandidateData data ) throws IOException {
    // The polling id of the connection identifies the sender, so a client can only relay
    // candidates as itself.
    String clientId = connection.getPollingID();
    if( !CoWorkCallsManager.getInstance().isClientInRoom( clientId, data.getChannelId() ) ) {
      // ignore messages of clients that are not part of the call
      return;
    }
    // Only reached after the membership check, so candidates are never forwarded into a call the
    // sender has not joined.
    CoWorkCallsManager.getInstance().handleIceCandidate( clientId, data, true );
  }

  @Override
  public String getEventName() {
    return "cowork.call.sdp.icecandidate";
  }

}
