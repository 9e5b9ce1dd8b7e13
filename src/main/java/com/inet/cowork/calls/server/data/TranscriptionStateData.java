package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Data transfer object for the transcription active state broadcast.
 */
@JsonData
public class TranscriptionStateData
{

    /**
     * Paired with active; there is no public setter, so a state is immutable once built.
     */
    private GUID channelId;

    private boolean active;

    /**
     * Used only by JSON deserialization.
     */
    private TranscriptionStateData()
    {
        // json constructor
    }

    /**
     * @param channelId the channel ID
     * @param active true if the transcription is active
     */
    public TranscriptionStateData( GUID channelId, boolean active )
    {
        this.channelId = channelId;
        this.active = active;
    }

    public GUID getChannelId()
    {
        return channelId;
    }

    public boolean isActive()
    {
        return active;
    }
}
