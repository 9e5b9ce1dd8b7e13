/*
 * Settings of one team as exchanged with the client: id, name, last-modified time, admin and
 * member groups and users keyed by GUID, and its channel settings. Server code builds it through
 * the public constructor and then adds channels one at a time with addChannel. The edited copies
 * that arrive inside SaveTeamSettingsRequest are built through the private constructor, and only
 * those can have isNew or deleted set to true, because nothing else assigns them.
 */
package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@JsonData
public class TeamSettingsDescription
{
    private String id;
    private String displayName;
    /**
     * The last-modified time is kept twice, as a string and as a long timestamp; only the
     * timestamp has a getter.
     */
    private String lastModified;
    private long lastModifiedTimestamp;
    private Map<GUID, MemberDescription> adminGroups;
    private Map<GUID, MemberDescription> adminUsers;
    private Map<GUID, MemberDescription> memberGroups;
    private Map<GUID, MemberDescription> memberUsers;
    /**
     * Initialized here so addChannel works after either constructor; being a HashSet, it keeps one
     * copy of channel entries that are equal by their equals method and does not preserve
     * insertion order.
     */
    private Set<ChannelSettingsDescription> channels = new HashSet<>();
    private boolean isNew;
    private boolean deleted;

    /** For deserialization only */
    private TeamSettingsDescription()
    {
    }

    /**
     * Leaves isNew and deleted false and channels empty; callers add channels afterwards through
     * addChannel.
     */
    public TeamSettingsDescription( String id,
                                    String displayName,
                                    long lastModifiedTimestamp,
                                    String lastModified,
                                    Map<GUID, MemberDescription> adminGroups,
                                    Map<GUID, MemberDescription> adminUsers,
                                    Map<GUID, MemberDescription> memberGroups,
                                    Map<GUID, MemberDescription> memberUsers )
    {
        this.id = id;
        this.displayName = displayName;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.lastModified = lastModified;
        this.adminGroups = adminGroups;
        this.adminUsers = adminUsers;
        this.memberGroups = memberGroups;
        this.memberUsers = memberUsers;
    }

    /**
     * Adds to the same set that getChannels returns, so earlier holders of that set see channels
     * added later.
     */
    public void addChannel( ChannelSettingsDescription channelSettingsDescription )
    {
        channels.add( channelSettingsDescription );
    }

    /**
     * @return the id
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @return the lastmodified timestamp
     */
    public long getLastModifiedTimestamp()
    {
        return lastModifiedTimestamp;
    }

    /**
     * @return the adminGroups
     */
    public Map<GUID, MemberDescription> getAdminGroups()
    {
        return adminGroups;
    }

    /**
     * @return the adminUsers
     */
    public Map<GUID, MemberDescription> getAdminUsers()
    {
        return adminUsers;
    }

    /**
     * @return the memberGroups
     */
    public Map<GUID, MemberDescription> getMemberGroups()
    {
        return memberGroups;
    }

    /**
     * @return the memberUsers
     */
    public Map<GUID, MemberDescription> getMemberUsers()
    {
        return memberUsers;
    }

    /**
     * @return the channels
     */
    public Set<ChannelSettingsDescription> getChannels()
    {
        return channels;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public boolean isNew()
    {
        return isNew;
    }
}
