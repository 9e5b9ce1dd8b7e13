package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request to toggle a reaction
 */
@JsonData
public class ToggleReactionRequest {

    private GUID channelId;

    private GUID messageId;

    /**
     * The short name of the reaction to toggle; calling twice with the same name undoes the first
     * toggle.
     */
    private String reactionShortName;

    /**
     * Id of the channel
     * 
     * @return id
     */
    public GUID getChannelId() {
        return channelId;
    }

    /**
     * Id of the message
     * 
     * @return id
     */
    public GUID getMessageId() {
        return messageId;
    }

    /**
     * Shortname of the reaction
     * 
     * @return shortname
     */
    public String getReactionShortName() {
        return reactionShortName;
    }

}
