package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Data for the reaction message
 */
@JsonData
public class CallReactionData {

    /**
     * Only ever filled from incoming JSON; there is no public constructor.
     */
    private GUID   channelId;

    /**
     * Passed on exactly as the client sent it.
     */
    private String reaction;

    private CallReactionData() {
        // JsonData-Supplier
    }

    /**
     * ID of the current channel
     * 
     * @return the ID
     */
    public GUID getChannelId() {
        return channelId;
    }

    /**
     * Reaction emoji
     * 
     * @return the reaction
     */
    public String getReaction() {
        return reaction;
    }

}
