package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nullable;

/**
 * Data transfer object for leave call websocket message.
 */
@JsonData
public class LeaveCallData
{

    private GUID channelId;

    /**
     * Stays null when built through the JSON constructor without an msid, which is why the getter
     * is marked nullable.
     */
    private String msid;

    /**
     * Used only by JSON deserialization; fields are filled from the message.
     */
    private LeaveCallData()
    {
        // json constructor
    }

    /**
     * @param channelId the channel ID to leave.
     * @param msid the msid
     */
    public LeaveCallData( GUID channelId, String msid )
    {
        this.channelId = channelId;
        this.msid = msid;
    }

    public GUID getChannelId()
    {
        return channelId;
    }

    @Nullable
    public String getMsid()
    {
        return msid;
    }
}
