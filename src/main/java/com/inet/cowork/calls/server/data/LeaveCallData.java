package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nullable;

/**
 * Data for the leave call message
 */
@JsonData
public class LeaveCallData {

    private GUID   channelId;

    /**
     * May be null, as the getter is marked nullable.
     */
    private String msid;


    /**
     * JSON can leave msid out, so readers must allow for null.
     */
    private LeaveCallData() {
        // JsonData-Supplier
    }

    /**
     * Create a new instance
     * 
     * @param channelId the id of the current channel
     * @param msid the mediastream id
     */
    public LeaveCallData( GUID channelId, String msid ) {
        this.channelId = channelId;
        this.msid = msid;
    }

    /**
     * @return the channel ID
     */
    public GUID getChannelId() {
        return channelId;
    }

    /**
     * @return the msid
     */
    @Nullable
    public String getMsid() {
        return msid;
    }

}
