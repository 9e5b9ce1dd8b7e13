package com.inet.cowork.calls.server.webapi.data;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.Nullable;

/**
 * Request data to send a reaction into calls.
 */
@JsonData
@Schema( description = "Request data to send a reaction into calls" )
public class ReactionRequestData {

    /**
     * This class does not extend CallsRequestDataWithClients, so a reaction cannot be limited to
     * some connections.
     */
    @Schema( description = "One of the configured call reactions", example = ":thumbsup:" )
    private String reaction;

    /**
     * Returns the reaction.
     * @return the reaction or null
     */
    @Nullable
    public String getReaction() {
        return reaction;
    }
}
