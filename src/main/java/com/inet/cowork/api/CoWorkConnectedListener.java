package com.inet.cowork.api;

import com.inet.cowork.api.model.ClientTreeState;

/**
 * Extension point to be told about clients connecting to and disconnecting from CoWork.
 */
public interface CoWorkConnectedListener
{
    /**
     * A client has connected.
     *
     * @param state the state of the client
     */
    void userConnected( ClientTreeState state );

    /**
     * A client has disconnected.
     *
     * @param state the state of the client
     */
    void userDisconnected( ClientTreeState state );
}
