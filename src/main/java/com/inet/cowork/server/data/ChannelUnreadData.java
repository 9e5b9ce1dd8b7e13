package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Tells the client whether a channel has unread messages and how many unread mentions.
 */
@JsonData
public class ChannelUnreadData {

    private GUID channelId;

    /**
     * Independent of unreadMentions. A channel can have unread messages and 0 mentions.
     */
    private boolean hasUnread;

    private int unreadMentions;

    /**
     * Creates a new instance.
     *
     * @param channelId the id of the channel
     * @param hasUnread true if the channel has unread messages
     * @param unreadMentions the number of unread mentions
     */
    public ChannelUnreadData( GUID channelId, boolean hasUnread, int unreadMentions ) {
        this.channelId = channelId;
        this.hasUnread = hasUnread;
        this.unreadMentions = unreadMentions;
    }
}
