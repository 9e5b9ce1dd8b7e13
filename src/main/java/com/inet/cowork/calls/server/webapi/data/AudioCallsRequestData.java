package com.inet.cowork.calls.server.webapi.data;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.Nullable;

/**
 * Request data to change the audio state of calls.
 */
@JsonData
@Schema( description = "Request data to change the audio state of calls" )
public class AudioCallsRequestData extends CallsRequestDataWithClients {

    /**
     * Boxed so an absent field stays null and means unchanged; a primitive would default to false
     * and unmute.
     */
    @Schema( description = "Mute the microphone; unchanged if not given", nullable = true )
    private Boolean muted;

    /**
     * Null leaves the speaker state as it is.
     */
    @Schema( description = "Mute the speaker; unchanged if not given", nullable = true )
    private Boolean silent;

    /**
     * Returns the new muted state.
     * @return the state or null if unchanged
     */
    @Nullable
    public Boolean isMuted() {
        return muted;
    }

    /**
     * Returns the new silent state.
     * @return the state or null if unchanged
     */
    @Nullable
    public Boolean isSilent() {
        return silent;
    }
}
