package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

/**
 * Request to open a channel, optionally at a message; when access is granted it is sent back
 * unchanged as the response.
 */
@JsonData
public class CheckChannelAccessRequestAndResponse {

    /**
     * Plain strings as given in the link; they are parsed by the event.
     */
    private String channelId;

    /**
     * Optional, may be null or empty.
     */
    private String messageId;

    private CheckChannelAccessRequestAndResponse() {
        // for de-serialization
    }

    /**
     * @return the channelId
     */
    public String getChannelId() {
        // Returned as sent; nothing here checks that it is a valid id.
        return channelId;
    }

    /**
     * @return the messageId, can be null
     */
    public String getMessageId() {
        // Null and empty both mean no target message, so callers have to test for both.
        return messageId;
    }
}
