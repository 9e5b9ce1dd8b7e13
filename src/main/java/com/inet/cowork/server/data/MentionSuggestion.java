package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.model.OnlineStatus;

import java.util.Set;

/**
 * A user, group or channel keyword offered to the client while it types a mention.
 */
@JsonData
public class MentionSuggestion {

    /**
     * The GUID string of the user or group, or "all" or "online" for the channel.
     */
    private String id;

    private String displayName;

    /**
     * With type channel the id is "all" or "online", not a GUID, so check the type before parsing
     * the id.
     */
    private MentionType type;

    /**
     * Status, custom status and flags describe a user and stay null unless their setters are
     * called.
     */
    private OnlineStatus status;

    private String      customStatus;

    /**
     * The flag strings are not checked here.
     */
    private Set<String> flags;

    /**
     * Creates a new instance.
     *
     * @param id the id of the mentioned user or group, or the channel keyword
     * @param displayName the name to show
     * @param type what is mentioned
     */
    public MentionSuggestion( String id, String displayName, MentionType type ) {
        this.id = id;
        this.displayName = displayName;
        this.type = type;
    }

    /**
     * @return the id
     */
    public String getId() {
        // May be a GUID string or a channel keyword; see type.
        return id;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param status the online status of a mentioned user
     */
    public void setStatus( OnlineStatus status ) {
        this.status = status;
    }

    /**
     * @param customStatus the custom status of a mentioned user
     */
    public void setCustomStatus( String customStatus ) {
        this.customStatus = customStatus;
    }

    /**
     * @param flags the status flags of a mentioned user
     */
    public void setFlags( Set<String> flags ) {
        this.flags = flags;
    }

    /**
     * What a mention refers to.
     */
    public enum MentionType {
        /** a user */
        user,
        /** a group */
        group,
        /** the members of the channel */
        channel
    }
}
