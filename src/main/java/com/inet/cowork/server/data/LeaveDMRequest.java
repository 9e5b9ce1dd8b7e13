package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request to leave a DM channel.
 */
@JsonData
public class LeaveDMRequest {

    /**
     * The DM channel to leave; null if the client omits it.
     */
    private GUID channelId;

    private LeaveDMRequest() {
        // for de-serialization
    }

    /**
     * @return the channelId
     */
    public GUID getChannelId() {
        return channelId;
    }
}
