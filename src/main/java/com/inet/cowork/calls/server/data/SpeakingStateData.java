package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Data for the speaking state message
 */
@JsonData
public class SpeakingStateData {

    /**
     * Filled only from JSON; speaking defaults to false when absent.
     */
    private GUID    channelId;

    private boolean speaking;


    private SpeakingStateData() {
        // JsonData-Supplier
    }


    /**
     * @return the id of the current channel
     */
    public GUID getChannelId() {
        return channelId;
    }

    /**
     * @return true if speaking
     */
    public boolean isSpeaking() {
        return speaking;
    }

}
