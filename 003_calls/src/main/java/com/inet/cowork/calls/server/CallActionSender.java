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
     * @param fromClientId the clientId that is sending the action
     * @param toCientId the clientId that reciexives the action
     * @param channelId the channelId of the room
     * @param audioEnabled if the audio is enabled
     * @param videoEnabled if the video is enabled
     */
    public void sendMutedState( String fromClientId, String toCientId, GUID channelId, @Nullable Boolean audioEnabled, @Nullable Boolean videoEnabled )
    {
        // The event is sent to fromClientId; the affected member is carried inside the data as
        // toCientId. A null flag is passed on as is.
        WebSocketEventHandler.getInstance().sendEvent( fromClientId, ()->new WebSocketEventData( "cowork.call.serveraction.audio", new MutedStateData( channelId, toCientId, audioEnabled, videoEnabled, null ) ) );
    }

    /**
     * send the new video state
     *
     * @param fromClientId the clientId that is sending the action
     * @param toCientId the clientId that reciexives the action
     * @param channelId the channelId of the room
     * @param videoEnabled the enabled state
     */
    public void sendVideoState( String fromClientId, String toCientId, GUID channelId, boolean videoEnabled )
    {
        WebSocketEventHandler.getInstance().sendEvent( fromClientId, ()->new WebSocketEventData( "cowork.call.serveraction.video", new VideoStateData( channelId, toCientId, videoEnabled ) ) );
    }

    /**
     * send the leave state
     *
     * @param fromClientId the clientId that is sending the action
     * @param toCientId the clientId that reciexives the action
     * @param channelId the channelId of the room
     */
    public void sendLeave( String fromClientId, String toCientId, GUID channelId )
    {
        WebSocketEventHandler.getInstance().sendEvent( fromClientId, ()->new WebSocketEventData( "cowork.call.serveraction.leave", new LeaveCallData( channelId, toCientId ) ) );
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
     * @param toClientId the clientId that reciexives the action
     * @param channelId the channelId of the room
     * @param handUp the new hand up state
     */
    public void updateMemberState( String fromClientId, GUID toClientId, GUID channelId, boolean handUp )
    {
        CoWorkCallsManager.getInstance().setHandUp( fromClientId, toClientId, channelId, handUp, true );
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
