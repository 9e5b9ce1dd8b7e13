package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Data transfer object for controlling the transcription state (start/stop).
 */
@JsonData
public class TranscriptionControlData
{

    /**
     * May be absent in the received JSON; the event handlers return early when it is null.
     */
    private GUID channelId;

    private TranscriptionControlData()
    {
        // json constructor
    }

    public GUID getChannelId()
    {
        return channelId;
    }
}
