package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request to delete an attachment of a message.
 */
@JsonData
public class DeleteAttachmentRequest {

    /**
     * The attachment is addressed by channel, message and attachment id together; each stays null
     * if the client omits it.
     */
    private GUID channelId;

    private GUID messageId;

    private GUID attachmentId;

    private DeleteAttachmentRequest() {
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

    /**
     * @return the attachmentId
     */
    public GUID getAttachmentId() {
        return attachmentId;
    }
}
