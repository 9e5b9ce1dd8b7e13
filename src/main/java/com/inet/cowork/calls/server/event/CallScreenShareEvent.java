package com.inet.cowork.calls.server.event;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.JoinCallData;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * A client in a call starts ("screen": true) or stops ("screen": false) sharing its screen: the screen stream joins or
 * leaves the call beside the client's camera and audio stream.
 */
public class CallScreenShareEvent extends WebSocketEvent<JoinCallData>
{
  @Override
  public String getEventName()
  {
    return "cowork.call.screenshare";
  }

  @Override
  public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                      JoinCallData data ) throws IOException
  {
    String clientId = connection.getPollingID();
    // Membership is checked first, so even a stop request from a client outside the call is
    // ignored.
    if( data == null || data.getChannelId() == null
        || !CoWorkCallsManager.getInstance().isClientInRoom( clientId, data.getChannelId() ) )
    {
      return; // only clients of the call share their screen in it
    }
    // Stopping skips the channel check, so a share can still end after the channel became
    // unavailable.
    if( !data.isScreen() )
    {
      CoWorkCallsManager.getInstance().leaveCall( clientId, data.getChannelId(), data.getMSID() );
      return;
    }
    CoWorkChannel channel = CoWorkManager.getInstance().getChannel( data.getChannelId() );
    if( channel == null || !channel.isAvailable() )
    {
      eventHandler.sendEvent( clientId, () -> new WebSocketEventData(
          "error", "Not allowed to share the screen in this channel." ) );
      return;
    }
    // The screen stream joins under its own MSID beside the client's other streams. Muted, silent
    // and video are taken from the message as sent.
    CoWorkCallsManager.getInstance().joinCall( clientId, data.getMSID(), true, data.getChannelId(), data.isMuted(),
                                               data.isSilent(), data.isVideo() );
  }
}
