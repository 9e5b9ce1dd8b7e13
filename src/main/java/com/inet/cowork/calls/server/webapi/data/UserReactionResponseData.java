package com.inet.cowork.calls.server.webapi.data;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * The reactions that can be sent into a call.
 */
@JsonData
@Schema( description = "The reactions that can be sent into a call" )
public class UserReactionResponseData {

    /**
     * Each entry is one reaction string, written in the colon notation shown by the example.
     */
    @ArraySchema( schema = @Schema( implementation = String.class, example = ":thumbsup:" ) )
    private List<String> reactions;

    /**
     * Creates the answer.
     * @param reactions the configured reactions
     */
    public UserReactionResponseData( List<String> reactions ) {
        // The list is stored as given, so a null list is returned as null by the getter.
        this.reactions = reactions;
    }

    /**
     * Returns the reactions.
     * @return the reactions
     */
    public List<String> getReactions() {
        return reactions;
    }
}
