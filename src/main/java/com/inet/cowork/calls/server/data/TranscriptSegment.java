package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.id.GUID;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A single transcribed speech segment.
 */
@JsonData
public class TranscriptSegment
{

    private String speakerName;

    private GUID speakerUserId;

    /**
     * Same unit as endTime; system segments set both to one instant.
     */
    private long startTime;

    private long endTime;

    private String text;

    /**
     * Non-null only for system event segments; isSystem() depends on it.
     */
    private String systemMessageKey;

    private String[] systemMessageParams;

    /**
     * Used only by JSON deserialization.
     */
    private TranscriptSegment()
    {
        // json constructor
    }

    /**
     * @param speakerName display name of the speaker
     * @param speakerUserId the GUID of the speaker
     * @param startTime start time of the speech segment
     * @param endTime end time of the speech segment
     * @param text the recognized text
     */
    public TranscriptSegment( @Nullable String speakerName, @Nonnull GUID speakerUserId, long startTime, long endTime,
                              @Nonnull String text )
    {
        this.speakerName = speakerName;
        this.speakerUserId = speakerUserId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }

    /**
     * @param time start time of the event
     * @param systemMessageKey the i18n message key for the system event
     * @param systemMessageParams optional parameters for the i18n message
     */
    public TranscriptSegment( long time, @Nonnull String systemMessageKey, @Nullable String... systemMessageParams )
    {
        // A system event has no duration, so start and end are equal.
        this.startTime = time;
        this.endTime = time;
        this.systemMessageKey = systemMessageKey;
        // An empty varargs array is stored as null so that "no parameters" has one form;
        // getDisplayText turns it back into an empty array.
        this.systemMessageParams = systemMessageParams == null || systemMessageParams.length == 0 ? null
            : systemMessageParams;
    }

    @Nullable
    public String getSpeakerName()
    {
        return speakerName;
    }

    /**
     * Null for system segments, which are built without a speaker.
     */
    @Nullable
    public GUID getSpeakerUserId()
    {
        return speakerUserId;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    @Nullable
    public String getText()
    {
        return text;
    }

    @Nullable
    public String getSystemMessageKey()
    {
        return systemMessageKey;
    }

    @Nullable
    public String[] getSystemMessageParams()
    {
        return systemMessageParams;
    }

    public boolean isSystem()
    {
        return systemMessageKey != null;
    }

    /**
     * Get the display text for this segment, resolving system messages.
     *
     * @param locale the locale for message resolution
     * @return the display text
     */
    @Nonnull
    public String getDisplayText( @Nonnull Locale locale )
    {
        // System segments are resolved through i18n with the caller's locale; speech segments
        // return their recognized text as is.
        if( isSystem() )
        {
            // The cast passes the array as the varargs array itself rather than as one single
            // argument.
            return CoWorkCallsServerPlugin.MSG.getMsg( locale, systemMessageKey,
                                                       (Object[])(systemMessageParams != null ? systemMessageParams
                                                           : new String[0]) );
        }
        // Never returns null, even for a segment deserialized without text.
        return text != null ? text : "";
    }
}
