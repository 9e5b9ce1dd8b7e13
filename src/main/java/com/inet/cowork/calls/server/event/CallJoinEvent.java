package com.inet.cowork.calls.server.event;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.calls.server.CallActionSender;
import com.inet.cowork.calls.server.data.JoinCallFromServerData;
import com.inet.cowork.calls.server.webapi.handler.teams.TeamsCallsHandler;
import com.inet.http.ClientMessageException;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;

import java.io.IOException;

/**
 * A user asks that one of the user's clients joins the call of a channel, as the web API's join does: the server picks
 * the user's client that shows the channel (or else the latest active one) and sends it "cowork.call.serveraction.join"
 * with the way to join; that client then joins with "cowork.call.join".
 */
public class CallJoinEvent extends WebSocketEvent<JoinCallFromServerData>
{
  @Override
  public String getEventName()
  {
    return "cowork.call.join.request";
  }

  @Override
  public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                      JoinCallFromServerData data ) throws IOException
  {
    // A missing body or channel id counts as an unknown channel and gets the same error event
    // back.
    CoWorkChannel channel = data == null || data.getChannelId() == null ? null
        : CoWorkManager.getInstance().getChannel( data.getChannelId() );
    if( channel == null || !channel.isAvailable() )
    {
      eventHandler.sendEvent( connection.getPollingID(), () -> new WebSocketEventData(
          "error", "Not allowed to start call in this channel." ) );
      return;
    }
    String clientId;
    try
    {
      // Picks the user's client that shows the channel. If none is found, the requesting
      // connection itself is told to join.
      clientId = TeamsCallsHandler.findUserClient( channel.getId() ).getClientId();
    }
    catch( ClientMessageException e )
    {
      clientId = connection.getPollingID();
    }
    // data is not null here, because a null body already returned above. The join type is passed
    // on as it came.
    CallActionSender.getInstance().sendJoin( clientId, channel.getId(), data.getJoinType() );
  }
}
