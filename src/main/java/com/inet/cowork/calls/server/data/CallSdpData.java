package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Data for an SDP offer or answer message
 */
@JsonData
public class CallSdpData {

    /**
     * Set by the constructor or by JSON, and never changed afterwards.
     */
    private GUID   channelId;

    private String sdp;

    private CallSdpData() {
        // JsonData-Supplier
    }

    /**
     * Create a new instance
     * 
     * @param channelId the id of the current channel
     * @param answer true if it is an answer, false if it is an offer
     * @param sdp the session description protocol
     */
    public CallSdpData( @Nonnull GUID channelId, boolean answer, String sdp ) {
        this.channelId = channelId;

        // The sdp field holds a JSON text, not raw SDP, e.g. {"type":"offer","sdp":"v=0..."}, so
        // the receiver gets the type and the description together.
        Map<String, Object> json = new HashMap<>();
        json.put( "type", answer ? "answer" : "offer" );
        json.put( "sdp", sdp );

        // Built once here, so getSdp returns the wrapped JSON string and never the sdp argument
        // itself.
        this.sdp = new Json().toJson( json );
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
     * The SDP
     * 
     * @return the sdp
     */
    public String getSdp() {
        return sdp;
    }

}
