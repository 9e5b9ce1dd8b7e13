package com.inet.cowork.api.model;

import com.inet.cowork.api.ChannelsTreeUpdateListener;
import com.inet.id.GUID;

/**
 * A connected client that shows the tree of teams and channels.
 */
public class ClientTreeState
{
    /**
     * All fields are final and set only by the constructor. A client that needs another user or
     * listener needs a new state.
     */
    private final String                     clientId;

    private final GUID                       userId;

    private final ChannelsTreeUpdateListener listener;

    /**
     * Creates a new instance.
     * 
     * @param clientId the id of the client connection
     * @param userId the user of the client
     * @param listener called when the tree of the user has changed
     */
    public ClientTreeState( String clientId, GUID userId, ChannelsTreeUpdateListener listener )
    {
        this.clientId = clientId;
        this.userId = userId;
        this.listener = listener;
    }

    /**
     * @return the id of the client connection
     */
    public String getClientId()
    {
        return clientId;
    }

    /**
     * @return the user of the client
     */
    public GUID getUserId()
    {
        return userId;
    }

    /**
     * @return the listener for changes of the tree
     */
    public ChannelsTreeUpdateListener getChannelsTreeUpdateListener()
    {
        // The same listener instance that was given to the constructor.
        return listener;
    }
}
