package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Data for the video state message
 */
@JsonData
public class VideoStateData {

    private GUID    channelId;

    private String  msid;

    /**
     * Primitive boolean, so unlike MutedStateData there is no unchanged state and every message
     * sets video.
     */
    private boolean video;

    /**
     * needed for JsonData
     */
    @SuppressWarnings("unused")
    private VideoStateData() {
        // JsonData-Supplier
    }

    /**
     * Create a new instance.
     * 
     * @param channelId the id of the current channel
     * @param msid the mediastream id
     * @param video true if has video
     */
    public VideoStateData( GUID channelId, String msid, boolean video ) {
        this.channelId = channelId;
        this.msid = msid;
        this.video = video;
    }

    /**
     * Returns the channel of the call.
     * @return the channel id
     */
    public GUID getChannelId() {
        return channelId;
    }

    /**
     * Returns the media stream.
     * @return the media stream id
     */
    public String getMsid() {
        return msid;
    }

    /**
     * Returns whether the video is on.
     * @return the video state
     */
    public boolean isVideo() {
        return video;
    }

}
