package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request to delete a message.
 */
@JsonData
public class DeleteMessageRequest {

    /**
     * The message is addressed by its channel and its own id; a missing field stays null.
     */
    private GUID channelId;

    private GUID messageId;

    private DeleteMessageRequest() {
        // for de-serialization
    }

    /**
     * @return the channelId
     */
    public GUID getChannelId() {
        return channelId;
    }

    /**
     * @return the messageId
     */
    public GUID getMessageId() {
        return messageId;
    }
}
