package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Data for the hand up state message
 */
@JsonData
public class HandUpStateData {

    /**
     * The only field, filled from JSON; the message names a channel and carries no flag.
     */
    private GUID channelId;

    private HandUpStateData() {
        //JsonData-Supplier
    }

    /**
     * The id of the current channel
     * 
     * @return the ID
     */
    public GUID getChannelId() {
        return channelId;
    }

}
