package com.inet.cowork.api.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * What the server keeps per user about the channels: scroll position, last seen and last blurred time, and the drafts.
 */
@JsonData
public class UserMetaData
{
    /**
     * A channel with no entry means the user is at the end of that channel.
     */
    private HashMap<GUID, GUID>           channelTargetMessages = new HashMap<>();

    private HashMap<GUID, Long>           channelLastSeen       = new HashMap<>();

    private HashMap<GUID, Long>           channelLastBlurred    = new HashMap<>();

    /**
     * The stored form of the drafts: channel id string to the plain text. UserMetaDataPersistence rebuilds the Draft objects from it.
     */
    private HashMap<String, String>       drafts                = new HashMap<>();

    /**
     * Not stored; stays null after de-serialization until getDrafts first creates it.
     */
    private transient Map<GUID, Draft>    draftObjects;

    /**
     * Creates empty meta data; also used for de-serialization.
     */
    public UserMetaData()
    {
    }

    /**
     * @param channelId the id of the channel
     * @return the message the user has scrolled to in the channel, null for the end
     */
    @Nullable
    public GUID getChannelTargetMessageID( GUID channelId )
    {
        // Null when no entry exists, which means the end of the channel.
        return channelTargetMessages.get( channelId );
    }

    /**
     * @param channelId the id of the channel
     * @param messageId the message the user has scrolled to in the channel, null for the end
     */
    public synchronized void saveChannelTargetMessage( GUID channelId, @Nullable GUID messageId )
    {
        if( messageId == null )
        {
            channelTargetMessages.remove( channelId );
        }
        else
        {
            channelTargetMessages.put( channelId, messageId );
        }
    }

    /**
     * @return the live map channel id to the creation time of the last message the user has seen
     */
    public Map<GUID, Long> getChannelLastSeen()
    {
        // The map itself, not a copy; changes made through it are kept in this object.
        return channelLastSeen;
    }

    /**
     * @param channelId the id of the channel
     * @param created the creation time of the last message the user has seen
     */
    public synchronized void putChannelLastSeen( GUID channelId, long created )
    {
        channelLastSeen.put( channelId, created );
    }

    /**
     * @return the live map channel id to the time the user has left the channel unfocused
     */
    public Map<GUID, Long> getChannelLastBlurred()
    {
        return channelLastBlurred;
    }

    /**
     * @param channelId the id of the channel
     * @param time the time the user has left the channel unfocused, null to remove it
     */
    public synchronized void putChannelLastBlurred( GUID channelId, @Nullable Long time )
    {
        if( time == null )
        {
            channelLastBlurred.remove( channelId );
        }
        else
        {
            channelLastBlurred.put( channelId, time );
        }
    }

    /**
     * @return the live map channel id to the draft in it
     */
    public synchronized Map<GUID, Draft> getDrafts()
    {
        if( draftObjects == null )
        {
            // Created on first use, because a de-serialized object has no value in this transient
            // field.
            draftObjects = new ConcurrentHashMap<>();
        }
        return draftObjects;
    }

    /**
     * @param channelId the id of the channel
     * @param draft the draft, null to remove it
     */
    public synchronized void saveDraft( GUID channelId, @Nullable Draft draft )
    {
        if( draft == null )
        {
            getDrafts().remove( channelId );
            // The stored form is keyed by the channel id string, so both maps must be changed
            // together to stay in step.
            drafts.remove( channelId.toString() );
        }
        else
        {
            getDrafts().put( channelId, draft );
            // Only the text reaches the stored form; parentId and attachments live only in the
            // transient map.
            drafts.put( channelId.toString(), draft.getText() );
        }
    }
}
