package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Data for the ice candidate message
 */
@JsonData
public class CallIceCandidateData {

    /**
     * Only this constructor sets the channel; the private no-arg constructor leaves both fields
     * null until JSON fills them.
     */
    private GUID   channelId;

    /**
     * The lower-case field name is kept as is because it is the key the JSON reader and writer
     * use.
     */
    private String icecandidate;


    private CallIceCandidateData() {
        // JsonData-Supplier
    }

    /**
     * Create a new instance
     * 
     * @param channelId the id of the current channel
     * @param iceCandidate the ice candidate
     */
    public CallIceCandidateData( @Nonnull GUID channelId, String iceCandidate ) {
        this.channelId = channelId;
        this.icecandidate = iceCandidate;
    }

    /**
     * Get the channel ID
     * 
     * @return the ID
     */
    public GUID getChannelId() {
        return channelId;
    }

    /**
     * The ice candidate
     * 
     * @return the ice candidate
     */
    public String getIceCandidate() {
        return icecandidate;
    }
}
