package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Map;

/**
 * A channel as listed to the client in the tree of teams and channels.
 */
@JsonData
public class ChannelDescription {

    /**
     * No getters; the class is only serialized to the client.
     */
    private GUID id;

    private GUID teamId;

    private String displayName;

    private String description;

    private long lastModified;

    /**
     * Counts mentions only. hasUnreadMessages can be true while this is 0.
     */
    private int unreadMentions;

    private boolean directMessage;

    /**
     * True for a direct message channel with at most one member left.
     */
    private boolean empty;

    private boolean hasUnreadMessages;

    private boolean hasIcon;

    private Map<String, String> properties;

    /**
     * Creates a new instance.
     *
     * @param id the id of the channel
     * @param teamId the id of the team of the channel
     * @param displayName the name of the channel
     * @param description the description of the channel
     * @param lastModified the last modification time
     * @param unreadMentions the number of unread mentions of the current user
     * @param isDirectMessage true for a channel of direct messages
     * @param isEmpty true if the channel has no partner left
     * @param hasUnreadMessages true if the current user has unread messages in the channel
     * @param hasIcon true if the channel has an icon
     * @param properties the properties of the channel
     */
    public ChannelDescription( GUID id, GUID teamId, String displayName, String description, long lastModified, int unreadMentions,
                               boolean isDirectMessage, boolean isEmpty, boolean hasUnreadMessages, boolean hasIcon,
                               Map<String, String> properties ) {
        this.id = id;
        this.teamId = teamId;
        this.displayName = displayName;
        this.description = description;
        this.lastModified = lastModified;
        this.unreadMentions = unreadMentions;
        this.directMessage = isDirectMessage;
        // The client sees the field names, so isDirectMessage and isEmpty arrive as directMessage
        // and empty.
        this.empty = isEmpty;
        this.hasUnreadMessages = hasUnreadMessages;
        this.hasIcon = hasIcon;
        // Kept by reference, not copied.
        this.properties = properties;
    }
}
