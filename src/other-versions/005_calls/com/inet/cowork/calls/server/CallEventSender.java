package com.inet.cowork.calls.server;

import com.inet.cowork.calls.server.data.JoinCallFromServerData;
import com.inet.cowork.calls.server.data.LeaveCallData;
import com.inet.cowork.calls.server.data.MutedStateData;
import com.inet.cowork.calls.server.data.VideoStateData;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper for sending call events to client.
 */
public class CallEventSender
{

    /**
     * Get the singleton instance
     *
     * @return the sender
     */
    @Nonnull
    public static CallEventSender getInstance()
    {
        return InstanceHolder.getInstance();
    }

    /**
     * Send audio state to a client
     *
     * @param clientId the id of the client
     * @param channelId channel id of the call
     * @param userId user id of the participant has this state
     * @param muted {@code TRUE} means the audio is muted.
     * @param deafen {@code TRUE} means the receiving audio is muted.
     */
    public void sendAudioState( String clientId, String channelId, GUID userId, @Nullable Boolean muted, @Nullable Boolean deafen )
    {
        // The event data is built lazily by the supplier, only when the handler sends it; a null
        // muted or deafen leaves that state unset for the client.
        WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( "cowork.call.serveraction.audio", new MutedStateData( userId, channelId, muted, deafen, null ) ) );
    }

    /**
     * Send video state to a client
     *
     * @param clientId the id of the client
     * @param channelId channel id of the call
     * @param userId user id of the participant has this state
     * @param cameraOn {@code TRUE} means the video is turned on.
     */
    public void sendVideoState( String clientId, String channelId, GUID userId, boolean cameraOn )
    {
        WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( "cowork.call.serveraction.video", new VideoStateData( userId, channelId, cameraOn ) ) );
    }

    /**
     * Send that a client can leave the call.
     *
     * @param clientId the id of the client
     * @param channelId channel id of the call
     * @param userId user id of the participant has this state
     */
    public void sendLeave( String clientId, String channelId, GUID userId )
    {
        WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( "cowork.call.serveraction.leave", new LeaveCallData( userId, channelId ) ) );
    }

    /**
     * Send that a client can join to a channel call.
     *
     * @param clientId the id of the client
     * @param userId the user id to send
     * @param options the join options
     */
    public void sendJoin( String clientId, GUID userId, JoinCallFromServerData.JoinOptions options )
    {
        // Unlike the other events no channel id is passed here; the target call is carried in the
        // join options.
        WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( "cowork.call.serveraction.join", new JoinCallFromServerData( userId, options ) ) );
    }

    /**
     * Update the call state of handUp.
     *
     * @param clientId the id of the client
     * @param callId the id of a call
     * @param userId the id of the user to update
     * @param handUp {@code TRUE} if user has its hand up, {@code FALSE} if user hand down
     */
    public void updateCallState( String clientId, GUID callId, GUID userId, boolean handUp )
    {
        // Delegates to the manager; the last argument is passed as true, as for reactions, so the
        // manager treats the change as coming from the server.
        CoWorkCallsManager.getInstance().setHandUp( clientId, callId, userId, handUp, true );
    }

    /**
     * Send a reaction to all connected call participants.
     *
     * @param callId the id of the channel to send the reaction
     * @param reaction the reaction as string to send
     */
    public void sendReaction( GUID callId,  String reaction )
    {
        // Distribution to participants is done by the manager, not by a single client send like
        // the other methods.
        CoWorkCallsManager.getInstance().sendReaction( callId, reaction, true );
    }

    /**
     * Instance holder to create the singleton instance
     */
    static class InstanceHolder
    {
        /**
         * The singleton instance
         */
        private static CallEventSender instance;

        /**
         * Get the singleton instance
         *
         * @return the sender
         */
        @Nonnull
        public static CallEventSender getInstance()
        {
            // Double-checked lazy creation; the second check under the lock keeps two threads from
            // each creating an instance.
            if( instance == null )
            {
                // Locks on the manager class, so creation here serializes with any other code that
                // synchronizes on that class.
                synchronized( CoWorkCallsManager.class )
                {
                    if( instance == null )
                    {
                        instance = new CallEventSender();
                    }
                }
            }
            return instance;
        }
    }
}
