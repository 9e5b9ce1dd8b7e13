package com.inet.cowork.calls.server;

import com.inet.annotations.InternalApi;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Listener interface for call events.
 */
@InternalApi
public interface CoWorkCallsListener {

    /**
     * Called when a new call was started.
     *
     * @param channelId the channel id of the call
     */
    void callStarted( @Nonnull GUID channelId );

    /**
     * Called when a new participant joined the call.
     *
     * @param channelId the channel id of the call
     * @param participant The state representing the user's side of the call participant
     */
    void participantJoined( @Nonnull GUID channelId, @Nonnull CallState participant );

    /**
     * Called when a participant left the call.
     *
     * @param channelId the channel id of the call
     * @param participant The state representing the user's side of the call participant
     */
    void participantLeft( @Nonnull GUID channelId, @Nonnull CallState participant );

    /**
     * Called when all participant left the call.
     *
     * @param channelId the channel id of the call
     */
    void callEnded( @Nonnull GUID channelId );

}
