/*
 * Handles a request to join the call in a channel. The channel is first looked up and must exist
 * and be available. If not, only the requesting connection gets an error event and nothing else
 * happens. Otherwise the join is passed on with the client's stream id and its screen, muted,
 * silent and video flags.
 */
package com.inet.cowork.calls.server.event;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.JoinCallData;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;

import java.io.IOException;

/**
 * User wants to join a call.
 */
public class JoinCallEvent extends WebSocketEvent<JoinCallData> {

  @Override
  public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, JoinCallData data ) throws IOException {
    GUID channel = data.getChannelId();
    CoWorkChannel coworkChannel = CoWorkManager.getInstance().getChannel( channel );
    if( coworkChannel == null || !coworkChannel.isAvailable() ) {
      // The supplier builds the error payload, which is addressed to this one polling id.
      eventHandler.sendEvent( connection.getPollingID(), () -> new WebSocketEventData( "error", "Not allowed to start call in this channel." ) );
      return;
    }
    CoWorkCallsManager.getInstance()
        .joinCall( connection.getPollingID(), data.getMSID(), data.isScreen(), channel, data.isMuted(), data.isSilent(), data.isVideo() );
  }

  @Override
  public String getEventName() {
    return "cowork.call.join";
  }
}
