package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A starred message which consists only of identifiers of message and channel. No data of the message is present.
 */
@JsonData
public class StarredMessageReference {

    /**
     * Set by the deserializer or by the public constructor; no setters exist.
     */
    private GUID channelId;

    private GUID messageId;

    /**
     * Creates a new instance for de-serialization.
     */
    private StarredMessageReference() {
        // for de-serialization
    }

    /**
     * Creates a new instance.
     * 
     * @param channelId the unique id of the channel
     * @param messageId the unique id of the message in the channel
     */
    public StarredMessageReference( @Nonnull GUID channelId, @Nonnull GUID messageId ) {
        // The constructor needs non-null ids, yet the getters are @Nullable because a deserialized
        // reference can lack them.
        this.channelId = channelId;
        this.messageId = messageId;
    }

    /**
     * Identifier of the channel.
     * 
     * @return the channelId. Can be <code>null</code>.
     */
    @Nullable
    public GUID getChannelId() {
        // Callers must check for null before looking up the channel.
        return channelId;
    }

    /**
     * Identifier of the message
     * 
     * @return the messageId. Can be <code>null</code>.
     */
    @Nullable
    public GUID getMessageId() {
        return messageId;
    }
}
