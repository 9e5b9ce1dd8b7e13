package com.inet.cowork.calls.server;

import com.inet.cowork.api.CoWorkChannelListener;
import com.inet.cowork.api.model.ClientInChannelState;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Channel listener that removes the call room of a channel before the channel is removed.
 */
public class CallChannelListener implements CoWorkChannelListener
{

    @Override
    public void channelJoined(@Nonnull ClientInChannelState state)
    {
        // nothing to do
    }

    @Override
    public void channelLeft(@Nonnull ClientInChannelState state)
    {
        // nothing to do
    }

    @Override
    public void channelCreatedOrUpdated(@Nonnull CoWorkChannel channel)
    {
        // nothing to do
    }

    /**
     * The room is dropped before the channel itself is removed, so no call outlives its channel.
     */
    @Override
    public void channelBeforeRemove(@Nonnull GUID channelId)
    {
        CoWorkCallsManager.getInstance().removeRoom(channelId);
    }

    @Override
    public void channelRemoved(@Nonnull GUID channelId)
    {
        // nothing to do
    }

}
