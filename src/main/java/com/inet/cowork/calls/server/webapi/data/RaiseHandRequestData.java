package com.inet.cowork.calls.server.webapi.data;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.Nullable;

/**
 * Request data to raise or lower the hand in calls.
 */
@JsonData
@Schema( description = "Request data to raise or lower the hand in calls" )
public class RaiseHandRequestData extends CallsRequestDataWithClients {

    /**
     * Boxed, so a missing handUp reads as null rather than false and differs from lowering the
     * hand.
     */
    @Schema( description = "true to raise the hand, false to lower it" )
    private Boolean handUp;

    /**
     * Returns the new hand state.
     * @return true for a raised hand
     */
    @Nullable
    public Boolean isHandUp() {
        return handUp;
    }
}
