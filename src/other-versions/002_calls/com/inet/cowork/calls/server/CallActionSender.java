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
 * Singleton handler for the actions sent to the clients.<br>
 * <strong>Do not create an instance with new, only use {@link #getInstance()}</strong>
 */
public class CallActionSender
{
    /**
     * Get the instance of this singleton
     * @return the instance of this singleton, never <code>null</code>.
     */
    @Nonnull
    public static CallActionSender getInstance()
    {
        // The instance is created lazily by the holder on first access.
        return InstanceHolder.getInstance();
    }

    /**
     * Send the state of a muted audio.
     * @param username The user to send this information to.
     * @param channelId The channel in which the state applies.
     * @param muted The muted state of the user.
     * @param deafened The deafened state of the user.
     */
    public void sendMutedState( String username, String sessionId, GUID channelId, @Nullable Boolean muted, @Nullable Boolean deafened )
    {
        // The data is built inside a supplier, so it is created only when the handler actually
        // sends. Null muted or deafened values are passed on unchanged.
        WebSocketEventHandler.getInstance().sendEvent( username, () -> new WebSocketEventData( "cowork.call.serveraction.audio",
                                                                                               new MutedStateData( channelId, sessionId, muted, deafened, null ) ) );
    }

    /**
     * Send the state of a video in a call.
     * @param username The user to send this information to.
     * @param channelId The channel in which the state applies.
     * @param video The video state of the user.
     */
    public void sendVideoState( String username, String socketId, GUID channelId, boolean video )
    {
        // The socketId identifies which connection of the user the video state belongs to.
        WebSocketEventHandler.getInstance().sendEvent( username, () -> new WebSocketEventData( "cowork.call.serveraction.video",
                                                                                               new VideoStateData( channelId, socketId, video ) ) );
    }

    /**
     * Send the leave event in the call of a user.
     * @param username The user to send this information to.
     * @param channelId The channel they left.
     */
    public void sendLeave( String username, String socketId, GUID channelId )
    {
        // Tells the user's clients that the given socket left the call in this channel.
        WebSocketEventHandler.getInstance().sendEvent( username, () -> new WebSocketEventData( "cowork.call.serveraction.leave",
                                                                                               new LeaveCallData( channelId, socketId ) ) );
    }

    /**
     * Send the join event to a user.
     * @param username The user that must join the call.
     * @param channelId The channel they should join.
     * @param source The join source this was called from.
     */
    public void sendJoin( String username, GUID channelId, JoinCallFromServerData.CallJoinSource source )
    {
        // Asks the user's client to join the call itself; the source records what triggered the
        // request.
        WebSocketEventHandler.getInstance().sendEvent( username, () -> new WebSocketEventData( "cowork.call.serveraction.join",
                                                                                               new JoinCallFromServerData( channelId, source ) ) );
    }

    /**
     * Send the state of the call to a user.
     * @param username The user to send this information to.
     * @param channelId The channel in which the state applies.
     * @param sessionId The sessionId of the state
     * @param inCall If the call is still running.
     */
    public void sendCallState( String username, GUID channelId, GUID sessionId, boolean inCall )
    {
        // Sends nothing directly; it delegates to the calls manager and passes true as the last
        // argument.
        CoWorkCallsManager.getInstance().updateCallState( username, channelId, sessionId, inCall, true );
    }

    /**
     * Send the reaction to a channel.
     * @param channelId The channel in which the state applies.
     * @param reaction The reaction to send.
     */
    public void sendReaction( GUID channelId, String reaction )
    {
        // Delegates to the calls manager with true as the last argument; the reaction text is
        // forwarded unchanged.
        CoWorkCallsManager.getInstance().sendReaction( channelId, reaction, true );
    }

    /**
     * Nested holder class for the instance of this class
     */
    static class InstanceHolder
    {
        /**
         * Not volatile, so the double-checked creation below relies only on the lock for
         * visibility.
         */
        private static CallActionSender instance;


        /**
         * Returns the instance of the class, creates it on first use
         */
        @Nonnull
        public static CallActionSender getInstance()
        {
            if( instance == null )
            {
                // Locks on the CoWorkCallsManager class object, not this class, so creation
                // competes for the same monitor as any code that locks there.
                synchronized( CoWorkCallsManager.class )
                {
                    // Checked again inside the lock so two threads that both saw null create only
                    // one instance.
                    if( instance == null )
                    {
                        instance = new CallActionSender();
                    }
                }
            }
            return instance;
        }
    }
}
