package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The settings of a channel in the team settings, sent to the client and back.
 */
@JsonData
public class ChannelSettingsDescription {

    /**
     * A String, not a GUID, so a new channel can carry a client id until the server maps it in
     * SaveTeamSettingsResponse.
     */
    private String id;
    private String teamId;
    private String displayName;
    private String description;
    /**
     * A text form sent next to lastModifiedTimestamp; the numeric value is the one with a getter.
     */
    private String lastModified;
    private long lastModifiedTimestamp;
    private boolean membersInherited;
    /**
     * Keyed by group id. The map may be null, as its getter states.
     */
    private Map<GUID, MemberDescription> memberGroups;
    private Map<GUID, MemberDescription> memberUsers;
    /**
     * The icon as a "data:" URL, null if the channel has none.
     */
    private String iconData;
    /**
     * Only deserialization fills isNew and deleted; the public constructor leaves them false.
     */
    private boolean isNew;
    private boolean deleted;

    /** For deserialization only */
    private ChannelSettingsDescription() {
    }

    /**
     * Creates a new instance.
     *
     * @param id the id of the channel
     * @param teamId the id of the team
     * @param displayName the name of the channel
     * @param description the description of the channel
     * @param lastModifiedTimestamp the last modification time
     * @param lastModified the formatted last modification time, null if never modified
     * @param membersInherited true if the members are those of the team
     * @param memberGroups the member groups
     * @param memberUsers the member users
     */
    public ChannelSettingsDescription( String id, String teamId, String displayName, String description, long lastModifiedTimestamp,
                                       @Nullable String lastModified, boolean membersInherited,
                                       Map<GUID, MemberDescription> memberGroups, Map<GUID, MemberDescription> memberUsers ) {
        this.id = id;
        this.teamId = teamId;
        this.displayName = displayName;
        this.description = description;
        // The numeric time and its text form are set separately. The text may be null while the
        // timestamp is set.
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.lastModified = lastModified;
        this.membersInherited = membersInherited;
        this.memberGroups = memberGroups;
        this.memberUsers = memberUsers;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the lastmodified timestamp
     */
    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    /**
     * @return true if the members are inherited from the team
     */
    public boolean isMembersInherited() {
        return membersInherited;
    }

    /**
     * @return the memberGroups, can be null
     */
    @Nullable
    public Map<GUID, MemberDescription> getMemberGroups() {
        // Returns the stored map itself, so changes to it alter this description.
        return memberGroups;
    }

    /**
     * @return the memberUsers, can be null
     */
    @Nullable
    public Map<GUID, MemberDescription> getMemberUsers() {
        return memberUsers;
    }

    /**
     * @return the icon as "data:" URL, can be null
     */
    @Nullable
    public String getIconData() {
        return iconData;
    }

    /**
     * @param iconData the icon as "data:" URL
     */
    public void setIconData( @Nullable String iconData ) {
        this.iconData = iconData;
    }

    /**
     * @return true if the channel was created on the client and has only a client id
     */
    public boolean isNew() {
        // Only deserialization sets this; instances built with the public constructor always
        // return false.
        return isNew;
    }

    /**
     * When true, the other settings of the channel are of no further use.
     * @return true if the channel is to be deleted
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Channel settings are equal if they are for the same channel id.
     */
    @Override
    public boolean equals( Object obj ) {
        // Only the id counts, so two descriptions of the same channel with different settings are
        // equal, and a set keeps just one of them. Two descriptions with a null id are also equal.
        return obj instanceof ChannelSettingsDescription && Objects.equals( id, ((ChannelSettingsDescription)obj).id );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Matches equals by hashing only the id; a null id hashes to 0.
        return Objects.hashCode( id );
    }
}
