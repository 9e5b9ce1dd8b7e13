package com.inet.cowork.calls.server;

import com.inet.cowork.api.CoWorkChannelListener;
import com.inet.cowork.api.model.ClientInChannelState;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * This listener will clean the contents of the currently removed channels from the call status.
 */
public class CallChannelListener implements CoWorkChannelListener
{
    /**
     * Joining, leaving or updating a channel does not change any call state.
     */
    @Override
    public void channelJoined( @Nonnull ClientInChannelState clientInChannelState )
    {
        // We do not need to do anything on this event
    }

    @Override
    public void channelLeft( @Nonnull ClientInChannelState clientInChannelState )
    {
        // We do not need to do anything on this event
    }

    @Override
    public void channelCreatedOrUpdated( @Nonnull CoWorkChannel coWorkChannel )
    {
        // We do not need to do anything on this event
    }

    /**
     * Call data for the channel is dropped before the removal completes, while the channel id is
     * still known to CoWork.
     */
    @Override
    public void channelBeforeRemove( @Nonnull GUID guid )
    {
        CoWorkCallsManager.getInstance().removeChannel( guid );
    }

    /**
     * All cleanup is done in channelBeforeRemove, so nothing is left to do here.
     */
    @Override
    public void channelRemoved( @Nonnull GUID guid )
    {
        // We do everything in channelBeforeRemove
    }
}
