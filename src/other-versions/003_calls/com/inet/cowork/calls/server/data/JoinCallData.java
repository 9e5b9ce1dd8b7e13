package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Data for the join call message
 */
@JsonData
public class JoinCallData {

    /**
     * Every field is filled only from JSON through the private constructor; the flags default to
     * false when absent.
     */
    private GUID    channelId;

    private boolean screen;

    private boolean muted;

    private boolean silent;

    private boolean video;

    /**
     * The getter is named getMSID, unlike getMsid in the other messages, so any code that maps
     * names needs care.
     */
    private String  msid;

    private JoinCallData() {
        // JsonData-Supplier
    }

    /**
     * @return the id of the current channel
     */
    public GUID getChannelId() {
        return channelId;
    }

    /**
     * @return the msid of the stream
     */
    public String getMSID() {
        return msid;
    }

    /**
     * @return true if this client should join as muted
     */
    public boolean isMuted() {
        return muted;
    }

    /**
     * @return true if this client requested to be silent
     */
    public boolean isSilent() {
        return silent;
    }

    /**
     * @return true if this client has a stream with video
     */
    public boolean isVideo() {
        return video;
    }

    /**
     * @return true if the video is a screen video
     */
    public boolean isScreen() {
        // A screen join arrives as its own message with its own msid.
        return screen;
    }

}
