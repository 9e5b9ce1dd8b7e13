package com.inet.cowork.calls.server.event;

import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.data.VideoStateData;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;
import java.util.Set;

/**
 * A client in a call switches the video of one of its streams on or off; the audio state of the stream stays.
 */
public class CallVideoEvent extends WebSocketEvent<VideoStateData>
{
  @Override
  public String getEventName()
  {
    return "cowork.call.video";
  }

  @Override
  public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                      VideoStateData data ) throws IOException
  {
    String clientId = connection.getPollingID();
    if( data == null || data.getChannelId() == null
        || !CoWorkCallsManager.getInstance().isClientInRoom( clientId, data.getChannelId() ) )
    {
      return; // only clients of the call change their streams
    }
    // A null set means the channel has no call states, and the request is then dropped like an
    // unknown stream.
    Set<CallState> states = CoWorkCallsManager.getInstance().getCallStates( data.getChannelId() );
    // Client and stream id must both match, so a client only changes the video of its own streams.
    CallState state = states == null ? null : states.stream()
        .filter( s -> s.getClientId().equals( clientId ) && s.getStreamId().equals( data.getMsid() ) )
        .findFirst().orElse( null );
    if( state == null )
    {
      return; // not a stream of this client
    }
    // Muted and silent are copied from the stored state, so only the video flag changes.
    CoWorkCallsManager.getInstance().updateCallState( clientId, data.getMsid(), data.getChannelId(), state.isMuted(),
                                                      state.isSilent(), data.isVideo() );
  }
}
