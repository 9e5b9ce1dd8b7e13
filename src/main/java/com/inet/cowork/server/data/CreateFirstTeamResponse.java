package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The response after the first team was created. Contains the id of its channel.
 */
@JsonData
public class CreateFirstTeamResponse {

    /**
     * The id of the new team's channel, not of the team itself.
     */
    private GUID channelId;

    /**
     * Creates a new instance.
     *
     * @param channelId the id of the created channel
     */
    public CreateFirstTeamResponse( GUID channelId ) {
        this.channelId = channelId;
    }
}
