/*
 * Handles a client's request to end the transcription of a call. It runs the same chain of checks
 * as the start handler before telling the transcript recorder to stop recording the channel. Each
 * failed check ends the handler. Only an unknown or unavailable channel sends an error event back
 * to the requesting connection; a missing payload, a caller who is not in the call, or a
 * non-manual mode returns without a reply.
 */
package com.inet.cowork.calls.server.event;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.TranscriptionControlData;
import com.inet.cowork.calls.server.sfu.transcript.TranscriptRecorder;
import com.inet.cowork.calls.server.sfu.transcript.TranscriptionService;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;

import java.io.IOException;

/**
 * Handles the cowork.call.transcription.stop websocket event.
 */
public class StopTranscriptionEvent extends WebSocketEvent<TranscriptionControlData>
{

    @Override
    public String getEventName()
    {
        return "cowork.call.transcription.stop";
    }

    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection,
                           TranscriptionControlData data ) throws IOException
    {
        if( data == null )
        {
            return;
        }

        GUID channelID = data.getChannelId();
        if( channelID == null )
        {
            return;
        }

        // Check if user is allowed to access the channel
        CoWorkChannel channel = CoWorkManager.getInstance().getChannel( channelID );
        if( channel == null || !channel.isAvailable() )
        {
            // The error goes to this connection's own polling ID, so only the requester receives
            // it.
            eventHandler.sendEvent( connection.getPollingID(),
                                    () -> new WebSocketEventData( "error",
                                                                  "Not allowed to stop transcription in this channel." ) );
            return;
        }

        // Only participants in the call may stop the transcription.
        String pollingId = connection.getPollingID();
        // The check uses the polling ID of this connection within the channel's call; it does not
        // look at who started the transcription.
        if( !CoWorkCallsManager.getInstance().hasClient( pollingId, channelID ) )
        {
            return;
        }

        // Only in manual transcription mode.
        if( !TranscriptionService.getInstance().isManual() )
        {
            return;
        }

        // This is reached only when every check passes, so any participant in the call may stop a
        // transcription that another participant started.
        TranscriptRecorder.getInstance().stopRecording( channelID, true );
    }
}
