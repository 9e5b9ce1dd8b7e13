package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nullable;

/**
 * Data transfer object for call muted state updates.
 */
@JsonData
public class MutedStateData
{

    private GUID channelId;

    private String msid;

    /**
     * Boxed so that null can mean "not reported", distinct from false, for muted, silent and video
     * alike.
     */
    private Boolean muted;

    private Boolean silent;

    private Boolean video;

    /**
     * Used only by JSON deserialization.
     */
    private MutedStateData()
    {
        // json constructor
    }

    /**
     * @param channelId the channel ID
     * @param msid the MediaStream ID
     * @param muted true if the microphone is muted, may be null
     * @param silent true if the speaker is muted, may be null
     * @param video true if video is enabled, may be null
     */
    public MutedStateData( GUID channelId, String msid, @Nullable Boolean muted, @Nullable Boolean silent,
                           @Nullable Boolean video )
    {
        this.channelId = channelId;
        this.msid = msid;
        this.muted = muted;
        this.silent = silent;
        this.video = video;
    }

    public GUID getChannelId()
    {
        return channelId;
    }

    /**
     * Returned as stored; the constructor does not check it for null.
     */
    public String getMsid()
    {
        return msid;
    }

    @Nullable
    public Boolean isMuted()
    {
        return muted;
    }

    @Nullable
    public Boolean isSilent()
    {
        return silent;
    }

    @Nullable
    public Boolean isVideo()
    {
        return video;
    }
}
