/*
 * Handles the websocket event a client sends to stop transcribing a call. The inherited handle
 * entry point passes the decoded control data to stopTranscription, which runs its checks in a
 * fixed order: data and channel id present, channel found and available, sender in the call,
 * transcription service enabled. Only when every check passes does it ask the
 * CallTranscriptManager singleton to stop transcription for the channel. Only the unknown or
 * unavailable channel case sends an error event back; every other failed check returns without a
 * reply.
 */
package com.inet.cowork.calls.server.event;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.TranscriptionControlData;
import com.inet.cowork.calls.server.sfu.transcript.CallTranscriptManager;
import com.inet.cowork.calls.server.sfu.transcript.TranscriptionService;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;

import java.io.IOException;

/**
 * Stop Transcription
 */
public class StopTranscriptionEvent extends WebSocketEvent<TranscriptionControlData>
{
  /**
   * @param handler of the call
   * @param connection of the client
   * @param controlData transcription control data
   * @throws IOException when data can not be send
   */
  public void stopTranscription( WebSocketEventHandler handler, WebsocketConnection connection,
                                 TranscriptionControlData controlData ) throws IOException
  {
    // A missing payload ends handling with no answer to the client.
    if( controlData == null )
    {
      return;
    }

    GUID channelId = controlData.getChannelId();
    // Without a channel id there is nothing to look up, so handling stops silently.
    if( channelId == null )
    {
      return;
    }

    CoWorkChannel channel = CoWorkManager.getInstance().getChannel( channelId );
    // An unknown channel and one that reports itself unavailable are handled the same way; the
    // error event goes only to the sending connection, addressed by its polling id.
    if( channel == null || !channel.isAvailable() )
    {
      handler.sendEvent( connection.getPollingID(), () -> new WebSocketEventData(
          "error", "Not allowed to stop transcription in this channel." ) );
      return;
    }

    // check if the client takes part in the call of the given channel
    String clientId = connection.getPollingID();
    // The polling id is also the client id used for room membership, so only a client already in
    // this channel's call may stop transcription; anyone else is ignored without a reply.
    boolean canUserTranscribe = CoWorkCallsManager.getInstance().isClientInRoom( clientId, channelId );
    if( !canUserTranscribe )
    {
      return;
    }

    TranscriptionService transcriptionService = TranscriptionService.getInstance();
    boolean isTranscriptionAvailable = transcriptionService.isEnabled();
    // A disabled service drops the request silently, even though the permission checks above have
    // passed.
    if( !isTranscriptionAvailable )
    {
      return;
    }

    CallTranscriptManager transcriptManager = CallTranscriptManager.getInstance();
    transcriptManager.stopTranscription( channelId, true );
  }

  @Override
  public String getEventName()
  {
    // Name clients use for this event; it must match the client side for requests to be routed
    // here.
    return "cowork.call.transcription.stop";
  }

  @Override
  public void handle( WebSocketEventHandler handler, WebsocketConnection connection, TranscriptionControlData data ) throws IOException
  {
    stopTranscription( handler, connection, data );
  }

}
