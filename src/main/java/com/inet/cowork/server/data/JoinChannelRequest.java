package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

/**
 * Request of a client to open a channel, optionally at a message.
 */
@JsonData
public class JoinChannelRequest {

    /**
     * Null means the client leaves all channels.
     */
    private String channelId;

    /**
     * Optional, may be null.
     */
    private String messageId;

    /**
     * True if the client's window has the focus.
     */
    private boolean focused;

    private JoinChannelRequest() {
        // for de-serialization
    }

    /**
     * @return the channelId, null to leave all channels
     */
    public String getChannelId() {
        // Kept as a string; callers parse it and must treat null as leaving all channels.
        return channelId;
    }

    /**
     * @return the messageId, can be null
     */
    public String getMessageId() {
        // Null when the channel opens without a target message.
        return messageId;
    }

    /**
     * @return true if the client has the focus
     */
    public boolean isFocused() {
        // Defaults to false when the client omits the field.
        return focused;
    }
}
