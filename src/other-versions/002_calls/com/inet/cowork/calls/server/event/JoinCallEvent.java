/*
 * Handles a client's request to join a call. handle casts the payload to JoinCallData, and
 * handleJoin checks the channel before passing every join option, keyed by the connection's
 * polling id, to CoWorkCallsManager.joinCall.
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
 * A client wants to join a call.
 */
public class JoinCallEvent extends WebSocketEvent<JoinCallData>
{

  /**
   * Join the call.
   *
   * @param handler of the call
   * @param connection of the client
   * @param data join call data
   * @throws IOException when data can not be send
   */
  public void handleJoin( WebSocketEventHandler handler, WebsocketConnection connection, JoinCallData data ) throws IOException
  {
    GUID channelId = data.getChannelId();
    // A null channel id is accepted and simply yields no channel.
    CoWorkChannel channel = channelId == null ? null : CoWorkManager.getInstance().getChannel( channelId );
    // When a channel exists it must be available; without one, because the id is missing or
    // unknown, only diagnostic joins go on. A diagnostic join with no id reaches joinCall with a
    // null channel id, while a non-diagnostic one gets the error.
    if( channel != null ? !channel.isAvailable() : !data.isDiagnostic() )
    {
      handler.sendEvent( connection.getPollingID(), () -> new WebSocketEventData(
          "error", "Not allowed to start call in this channel." ) );
      return;
    }
    // The polling id serves as the client id of the joining participant.
    CoWorkCallsManager.getInstance().joinCall( connection.getPollingID(), data.getMSID(), data.isScreen(), channelId, data.isMuted(),
                              data.isSilent(), data.isVideo(), data.isDiagnostic() );
  }

  @Override
  public String getEventName()
  {
    return "cowork.call.join";
  }

  @Override
  public void handle( WebSocketEventHandler handler, WebsocketConnection connection, Object data ) throws IOException
  {
    handleJoin( handler, connection, (JoinCallData)data );
  }

}
