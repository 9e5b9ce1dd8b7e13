package com.inet.cowork.api.model;

import com.inet.id.GUID;

import java.util.Objects;

/**
 * The full address of a message: the channel and the message in it.
 */
public class MessageId implements SearchHit
{
    /**
     * Both ids are final, so equals and hashCode stay stable while an instance is a key in a map
     * or set.
     */
    private final GUID channelId;

    private final GUID messageId;

    /**
     * Creates a new instance.
     * 
     * @param channelId the id of the channel
     * @param messageId the id of the message in the channel
     */
    public MessageId( GUID channelId, GUID messageId )
    {
        this.channelId = channelId;
        this.messageId = messageId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GUID getChannelId()
    {
        return channelId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GUID getMessageId()
    {
        return messageId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        // Only another MessageId can be equal; a different SearchHit with the same two ids is not.
        return obj instanceof MessageId && Objects.equals( channelId, ((MessageId)obj).channelId ) && Objects.equals( messageId, ((MessageId)obj).messageId );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return Objects.hash( channelId, messageId );
    }
}
