package com.inet.cowork.calls.server.webapi.data;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Request data to switch the video of calls on or off.
 */
@JsonData
@Schema( description = "Request data to switch the video of calls on or off" )
public class VideoCallsRequestData extends CallsRequestDataWithClients {

    /**
     * A primitive, so a body that leaves this field out keeps the default false and switches the
     * video off.
     */
    @Schema( description = "true to switch the video on" )
    private boolean video;

    /**
     * Returns whether the video should be on.
     * @return the video state
     */
    public boolean hasVideo() {
        return video;
    }
}
