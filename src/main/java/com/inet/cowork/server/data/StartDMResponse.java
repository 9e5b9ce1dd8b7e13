package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The response to the {@link StartDMRequest}. Contains the id of the DM channel.
 */
@JsonData
public class StartDMResponse {

    /**
     * The id of the DM channel with the requested user, which the client then opens.
     */
    private GUID channelId;

    /**
     * Create a response for the given channel
     * 
     * @param channelId the id of the channel
     */
    public StartDMResponse( GUID channelId ) {
        this.channelId = channelId;
    }
}
