package com.inet.cowork.api;

import com.inet.cowork.api.model.ClientInChannelState;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Extension point to be told about channels being joined, left, changed and removed.
 */
public interface CoWorkChannelListener
{
    /**
     * A client has opened a channel.
     *
     * @param state the state of the client in the channel
     */
    void channelJoined( @Nonnull ClientInChannelState state );

    /**
     * A client has left a channel.
     *
     * @param state the state of the client in the channel
     */
    void channelLeft( @Nonnull ClientInChannelState state );

    /**
     * A channel was created or changed.
     *
     * @param channel the new channel data
     */
    void channelCreatedOrUpdated( @Nonnull CoWorkChannel channel );

    /**
     * A channel is about to be removed.
     *
     * @param channelId the id of the channel
     */
    void channelBeforeRemove( @Nonnull GUID channelId );

    /**
     * A channel was removed.
     *
     * @param channelId the id of the channel
     */
    void channelRemoved( @Nonnull GUID channelId );
}
