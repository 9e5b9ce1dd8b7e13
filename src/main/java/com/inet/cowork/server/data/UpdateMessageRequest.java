/*
 * Client request to update the text of one message in a channel; all three fields are filled only
 * by deserialization, as no constructor or setter exists.
 */
package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class UpdateMessageRequest {

    private GUID channelId;

    private String text;

    private GUID messageId;

    /**
     * @return the channelId
     */
    public GUID getChannelId() {
        return channelId;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @return the messageId
     */
    public GUID getMessageId() {
        return messageId;
    }

}
