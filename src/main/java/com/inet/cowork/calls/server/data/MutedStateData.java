package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nullable;

/**
 * Data for the muted state message
 */
@JsonData
public class MutedStateData {

    private GUID    channelId;

    private String  msid;

    /**
     * Boxed Boolean on purpose: null means the value did not change, while false means it was
     * turned off.
     */
    private Boolean muted;

    private Boolean silent;

    private Boolean video;

    /**
     * Fields the incoming JSON leaves out stay null, which means the value did not change.
     */
    private MutedStateData() {
        // JsonData-Supplier
    }

    /**
     * Create a new instance
     * 
     * @param channelId the id of the current channel
     * @param msid the mediastream id
     * @param muted true if muted
     * @param silent true if silent
     * @param video true if has video
     */
    public MutedStateData( GUID channelId, String msid, @Nullable Boolean muted, @Nullable Boolean silent,
            @Nullable Boolean video ) {
        // Any of muted, silent or video may be null to send only part of an update; channelId and
        // msid are always given.
        this.channelId = channelId;
        this.msid = msid;
        this.muted = muted;
        this.silent = silent;
        this.video = video;
    }

    /**
     * @return the ID of the current channel
     */
    public GUID getChannelId() {
        return channelId;
    }

    /**
     * @return the stream-ID
     */
    public String getMsid() {
        return msid;
    }

    /**
     * @return if not null the muted state otherwise the muted state wasn't changed.
     */
    @Nullable
    public Boolean isMuted() {
        return muted;
    }

    /**
     * @return if not null the silent state otherwise the silent state wasn't changed.
     */
    @Nullable
    public Boolean isSilent() {
        return silent;
    }

    /**
     * @return if not null the video state otherwise the video state wasn't changed.
     */
    @Nullable
    public Boolean isVideo() {
        return video;
    }

}
