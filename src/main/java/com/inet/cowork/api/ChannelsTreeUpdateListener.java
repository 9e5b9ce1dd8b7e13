package com.inet.cowork.api;

/**
 * Receives the changes of the tree of teams and channels for one client.
 */
@FunctionalInterface
public interface ChannelsTreeUpdateListener
{
    /**
     * The teams or channels that the client can see have changed.
     */
    void onChannelsTreeChanged();
}
