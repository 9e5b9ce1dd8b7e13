package com.inet.cowork.calls.server.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.cowork.calls.server.data.JoinCallFromServerData.JoinType;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.Nullable;

/**
 * Request data to let a connection of the current user join the call of a channel.
 */
@JsonData
@Schema( description = "Request data to let a connection of the user join a call" )
public class JoinCallsRequestData {

    /**
     * Null picks the user's latest connection.
     */
    @Schema( description = "The connection that should join; the user's latest connection if not given", nullable = true )
    private String clientId;

    /**
     * Unlike clientId this has no fallback; a request without it reads as null from getJoinType.
     */
    @Schema( description = "How to join: AUDIO, VIDEO or SCREEN" )
    private JoinType joinType;

    /**
     * Returns the connection that should join.
     * @return the client id or null
     */
    @Nullable
    public String getClientId() {
        return clientId;
    }

    /**
     * Returns how to join.
     * @return the join type
     */
    public JoinType getJoinType() {
        return joinType;
    }
}
