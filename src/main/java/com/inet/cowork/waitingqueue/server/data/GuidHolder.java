package com.inet.cowork.waitingqueue.server.data;

import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Holds the id of the user to whom a tracked websocket connection belongs.
 */
public class GuidHolder
{

    /**
     * Final and set once, so the held id never changes after construction.
     */
    private final GUID guid;

    /**
     * Create a holder for the given id.
     *
     * @param guid the id of the user
     */
    public GuidHolder( @Nonnull GUID guid )
    {
        this.guid = guid;
    }

    /**
     * @return the id of the user
     */
    @Nonnull
    public GUID getGuid()
    {
        return guid;
    }
}
