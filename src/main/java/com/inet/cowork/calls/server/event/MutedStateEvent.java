/*
 * Receives a client's changed muted, silent and video state for one stream and forwards it to the
 * calls manager under the sender's polling id.
 */
package com.inet.cowork.calls.server.event;

import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.MutedStateData;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;

import java.io.IOException;

/**
 * Event to inform the server that we changed our muted state
 */
public class MutedStateEvent extends WebSocketEvent<MutedStateData> {

  @Override
  public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, MutedStateData data ) throws IOException {
    // The flags are boxed, so a client may leave any of them out. Each missing flag is passed on
    // as false: a message with only muted=true becomes muted=true, silent=false, video=false.
    Boolean muted = data.isMuted();
    Boolean silent = data.isSilent();
    Boolean video = data.isVideo();
    GUID channelId = data.getChannelId();
    if( channelId == null ) {
      return; /* data without a channel id is ignored */
    }
    String clientId = connection.getPollingID();

    CoWorkCallsManager.getInstance().updateCallState( clientId, data.getMsid(), channelId,
        muted == null ? false : muted.booleanValue(),
        silent == null ? false : silent.booleanValue(),
        video == null ? false : video.booleanValue() );
  }

  @Override
  public String getEventName() {
    return "cowork.call.muted";
  }
}
