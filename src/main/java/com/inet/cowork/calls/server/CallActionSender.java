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
 * This class handles the sending of actions to the client
 */
public class CallActionSender
{
    /**
     * static method to get the instance of a {@link CallActionSender}
     *
     * @return a useable instance of this
     */
    @Nonnull
    public static CallActionSender getInstance()
    {
        return InstanceHolder.getInstance();
    }

    /**
     * send the new muted state of a user
     *
     * @param clientId the client that receives the event
     * @param streamId the stream id of the affected member
     * @param channelId the channelId of the room
     * @param muted the new muted state, or null
     * @param silent the new silent state, or null
     */
    public void sendMutedState( String clientId, String streamId, GUID channelId, @Nullable Boolean muted, @Nullable Boolean silent )
    {
        // The event is sent to clientId; the affected member is carried inside the data as
        // streamId. A null flag is passed on as is.
        WebSocketEventHandler.getInstance().sendEvent( clientId, ()->new WebSocketEventData( "cowork.call.serveraction.audio", new MutedStateData( channelId, streamId, muted, silent, null ) ) );
    }

    /**
     * send the new video state
     *
     * @param clientId the client that receives the event
     * @param streamId the stream id of the affected member
     * @param channelId the channelId of the room
     * @param videoEnabled the enabled state
     */
    public void sendVideoState( String clientId, String streamId, GUID channelId, boolean videoEnabled )
    {
        WebSocketEventHandler.getInstance().sendEvent( clientId, ()->new WebSocketEventData( "cowork.call.serveraction.video", new VideoStateData( channelId, streamId, videoEnabled ) ) );
    }

    /**
     * send the leave state
     *
     * @param clientId the client that receives the event
     * @param streamId the stream id of the affected member
     * @param channelId the channelId of the room
     */
    public void sendLeave( String clientId, String streamId, GUID channelId )
    {
        WebSocketEventHandler.getInstance().sendEvent( clientId, ()->new WebSocketEventData( "cowork.call.serveraction.leave", new LeaveCallData( channelId, streamId ) ) );
    }

    /**
     * send a join event for a callpartner
     *
     * @param fromClientId the clientId that is sending the action
     * @param channelId the channelId of the room
     * @param joinType the type how to join
     */
    public void sendJoin( String fromClientId, GUID channelId, JoinCallFromServerData.JoinType joinType )
    {
        WebSocketEventHandler.getInstance().sendEvent( fromClientId, ()->new WebSocketEventData( "cowork.call.serveraction.join", new JoinCallFromServerData( channelId, joinType ) ) );
    }

    /**
     * lazily creates the single instance
     */
    static class InstanceHolder
    {
        /**
         * Created on first use under a double-checked lock on CoWorkCallsManager.class; the field
         * is not volatile.
         */
        private static CallActionSender instance = null;

        @Nonnull
        public static CallActionSender getInstance()
        {
            if( instance == null )
            {
                synchronized( CoWorkCallsManager.class )
                {
                    if( instance == null )
                    {
                        instance = new CallActionSender();
                    }
                }
            }
            return instance;
        }
    }

    /**
     * update the state of hand up state of a user.
     *
     * @param fromClientId the clientId that is sending the action
     * @param userId the id of the user whose hand up state is set
     * @param channelId the channelId of the room
     * @param handUp the new hand up state
     */
    public void updateMemberState( String fromClientId, GUID userId, GUID channelId, boolean handUp )
    {
        CoWorkCallsManager.getInstance().setHandUp( fromClientId, userId, channelId, handUp, true );
    }

    /**
     * send a reaction.
     *
     * @param channelId the channelId of the room
     * @param reaction the reaction to send
     */
    public void sendReaction( GUID channelId, String reaction )
    {
        CoWorkCallsManager.getInstance().broadcastReaction( channelId, reaction, true );
    }
}
