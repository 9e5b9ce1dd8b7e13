package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request to set the message a client targets in the channel it has open.
 */
@JsonData
public class ChannelTargetMessageRequest {

    private GUID messageId;

    private ChannelTargetMessageRequest() {
        // for de-serialization
    }

    /**
     * @return the messageId
     */
    public GUID getMessageId() {
        // Only deserialization sets this, so it is null when the client sent no messageId.
        return messageId;
    }
}
