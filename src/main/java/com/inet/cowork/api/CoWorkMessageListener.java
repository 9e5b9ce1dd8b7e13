package com.inet.cowork.api;

import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;

/**
 * Extension point to be told about messages being added, changed and deleted.
 */
public interface CoWorkMessageListener
{
    /**
     * A message is about to be added.
     *
     * @param channelId the channel
     * @param message the new message
     */
    void beforeMessageAdded( GUID channelId, CoWorkMessage message );

    /**
     * A message was added.
     *
     * @param channelId the channel
     * @param message the new message
     */
    void messageAdded( GUID channelId, CoWorkMessage message );

    /**
     * A message is about to be changed.
     *
     * @param channelId the channel
     * @param newMessage the new state of the message
     * @param oldMessage the old state of the message
     */
    void beforeMessageChanged( GUID channelId, CoWorkMessage newMessage, CoWorkMessage oldMessage );

    /**
     * A message was changed.
     *
     * @param channelId the channel
     * @param newMessage the new state of the message
     * @param oldMessage the old state of the message
     */
    void messageChanged( GUID channelId, CoWorkMessage newMessage, CoWorkMessage oldMessage );

    /**
     * A message is about to be deleted. Does nothing by default.
     *
     * @param channelId the channel
     * @param message the message
     */
    default void beforeMessageDeleted( GUID channelId, CoWorkMessage message )
    {
        // nothing by default
    }

    /**
     * A message was deleted.
     *
     * @param channelId the channel
     * @param message the deleted message
     */
    void messageDeleted( GUID channelId, CoWorkMessage message );
}
