package com.inet.cowork.calls.server.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.Nullable;

/**
 * Request data to let a connection of the current user join the call of a channel, given in the data.
 */
@JsonData
@Schema( description = "Request data to let a connection of the user join the call of a channel" )
public class UserJoinCallsRequestData extends JoinCallsRequestData {

    /**
     * The user endpoint has no channel in its path, so it comes from the data; null falls back to
     * the channel of the latest connection.
     */
    @Schema( description = "The channel of the call; the channel of the user's latest connection if not given", nullable = true )
    private GUID channelId;

    /**
     * Returns the channel of the call.
     * @return the channel id or null
     */
    @Nullable
    public GUID getChannelId() {
        return channelId;
    }
}
