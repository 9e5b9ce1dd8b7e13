package com.inet.cowork.calls.server.event;

import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallReactionData;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;
import java.util.Arrays;

/**
 * Event to inform the server that we want to react with a emoji
 */
public class CallReactionEvent extends WebSocketEvent<CallReactionData> {

  @Override
  public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, CallReactionData data ) throws IOException {
    // The configured list holds the allowed reactions; an empty or missing list turns reactions
    // off.
    String[] reactions = CoWorkCallsServerPlugin.CALL_REACTIONS.get();
    if( reactions == null || reactions.length == 0 ) {
      return; // no reactions configured
    }
    // Only reactions from the configured list are broadcast; any other value is dropped without a
    // reply.
    if( !Arrays.asList( reactions ).contains( data.getReaction() ) ) {
      return; // reaction is not allowed
    }
    // Checked after the reaction filter, so rejected reactions never touch the call manager.
    if( !CoWorkCallsManager.getInstance().isClientInRoom( connection.getPollingID(), data.getChannelId() ) ) {
      // ignore messages of clients that are not part of the call
      return;
    }
    // Tell everybody...
    CoWorkCallsManager.getInstance().broadcastReaction( data.getChannelId(), data.getReaction(), true );
  }

  @Override
  public String getEventName() {
    return "cowork.call.reaction";
  }
}
