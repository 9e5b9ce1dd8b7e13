package com.inet.cowork.api.model;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.CoWorkManager;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import javax.annotation.Nullable;

/**
 * A channel of a team. Its members are either its own users and groups or, if inherited, the members of the team.
 */
@JsonData
public class CoWorkChannel
{
    private GUID                    id;

    private GUID                    teamId;

    private String                  displayName;

    private String                  description;

    private long                    lastModified;

    private byte[]                  icon;

    private boolean                 membersInherited;

    private HashSet<GUID>           memberUserIds  = new HashSet<>();

    private HashSet<GUID>           memberGroupIds = new HashSet<>();

    private HashMap<String, String> properties     = new HashMap<>();

    /**
     * for de-serialization
     */
    private CoWorkChannel()
    {
    }

    /**
     * Creates a channel whose members are the members of the team.
     * 
     * @param id the id, null to generate a new one
     * @param teamId the id of the team
     * @param displayName the name
     * @param description the description
     * @return the new channel
     */
    public static CoWorkChannel create( @Nullable GUID id, GUID teamId, @Nullable String displayName, @Nullable String description )
    {
        // The six-argument create passes the null sets on to CoWorkTeam.copy. Only the inherited
        // flag is set afterwards, so the team decides the members.
        CoWorkChannel channel = create( id, teamId, displayName, description, null, null );
        channel.membersInherited = true;
        return channel;
    }

    /**
     * Creates a channel with its own members.
     * 
     * @param id the id, null to generate a new one
     * @param teamId the id of the team
     * @param displayName the name
     * @param description the description
     * @param memberUserIds the member users, may be null
     * @param memberGroupIds the member groups, may be null
     * @return the new channel
     */
    public static CoWorkChannel create( @Nullable GUID id, GUID teamId, @Nullable String displayName, @Nullable String description,
                                        @Nullable Set<GUID> memberUserIds, @Nullable Set<GUID> memberGroupIds )
    {
        CoWorkChannel channel = new CoWorkChannel();
        channel.id = id != null ? id : GUID.generateNew();
        channel.teamId = teamId;
        channel.displayName = displayName;
        channel.description = description;
        // A new channel counts as changed now.
        channel.lastModified = System.currentTimeMillis();
        // All access to the member sets goes through CoWorkTeam.copy: here, in the getters and in
        // the setters.
        channel.memberUserIds = CoWorkTeam.copy( memberUserIds );
        channel.memberGroupIds = CoWorkTeam.copy( memberGroupIds );
        return channel;
    }

    /**
     * @return the id of the channel
     */
    public GUID getId()
    {
        return id;
    }

    /**
     * @return the id of the team
     */
    public GUID getTeamId()
    {
        return teamId;
    }

    /**
     * @param teamId the id of the team
     */
    public void setTeamId( GUID teamId )
    {
        this.teamId = teamId;
    }

    /**
     * @return the name; for a direct message channel the names of its members other than the current user
     */
    public String getDisplayName()
    {
        // Only a direct message channel without a stored name gets a computed one. Any other
        // channel returns the stored name, null included.
        if( displayName == null && CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals( teamId ) )
        {
            GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();
            // Example: members X, Y and the current user give "X, Y". The order follows the
            // HashSet, so the names are not sorted.
            StringJoiner names = new StringJoiner( ", " );
            for( GUID userId : memberUserIds )
            {
                // The current user is left out, so each member sees the names of the others. A
                // user whose account is not found is skipped. With no current user, every member
                // is listed.
                UserAccount account = userId.equals( currentUserId ) ? null : UserManager.getInstance().getUserAccount( userId );
                if( account != null )
                {
                    names.add( account.getDisplayName() );
                }
            }
            // A channel whose only member is the current user gets the empty string, not null.
            return names.toString();
        }
        return displayName;
    }

    /**
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * @return the time of the last change
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * @param lastModified the time of the last change
     */
    public void setLastModified( long lastModified )
    {
        this.lastModified = lastModified;
    }

    /**
     * @return the image data of the icon or null
     */
    @Nullable
    public byte[] getIcon()
    {
        return icon;
    }

    /**
     * @param icon the image data of the icon or null
     */
    public void setIcon( @Nullable byte[] icon )
    {
        this.icon = icon;
    }

    /**
     * @return true if the members of the team are the members of the channel
     */
    public boolean isMembersInherited()
    {
        return membersInherited;
    }

    /**
     * @param membersInherited true if the members of the team are the members of the channel
     */
    public void setMembersInherited( boolean membersInherited )
    {
        this.membersInherited = membersInherited;
    }

    /**
     * @return a copy of the ids of the own member users
     */
    public Set<GUID> getMemberUserIds()
    {
        return CoWorkTeam.copy( memberUserIds );
    }

    /**
     * @param memberUserIds the ids of the own member users
     */
    public void setMemberUserIds( Set<GUID> memberUserIds )
    {
        this.memberUserIds = CoWorkTeam.copy( memberUserIds );
    }

    /**
     * @return a copy of the ids of the own member groups
     */
    public Set<GUID> getMemberGroupIds()
    {
        return CoWorkTeam.copy( memberGroupIds );
    }

    /**
     * @param memberGroupIds the ids of the own member groups
     */
    public void setMemberGroupIds( Set<GUID> memberGroupIds )
    {
        this.memberGroupIds = CoWorkTeam.copy( memberGroupIds );
    }

    /**
     * @return the further properties of the channel, handed on to the client
     */
    public Map<String, String> getProperties()
    {
        // The map itself, not a copy, so changes go straight into the channel.
        return properties;
    }

    /**
     * Resolves the member users: the own users and the users of the own groups, or for an inherited channel those of the team, as far as the
     * current user may see the team.
     * 
     * @return a new set of the ids of all member users
     */
    public Set<GUID> getAllMemberIds()
    {
        // Taken through the getter, whose set is returned to the caller, because the group members
        // are added to this set below.
        Set<GUID> users = getMemberUserIds();
        // Only read, so the field is used as it is.
        Set<GUID> groups = memberGroupIds;
        if( membersInherited )
        {
            // Looked up without a user. If this gives null, the channel's own users and groups are
            // used instead.
            CoWorkTeam team = CoWorkManager.getInstance().getTeam( teamId );
            if( team != null )
            {
                users = team.getMemberUserIds();
                groups = team.getMemberGroupIds();
            }
        }
        // A group that is not found, or that has no member list, adds nothing. A user in several
        // groups is kept once.
        for( GUID groupId : groups )
        {
            UserGroupInfo group = UserGroupManager.getInstance().getGroup( groupId );
            if( group != null && group.getMemberIDs() != null )
            {
                users.addAll( group.getMemberIDs() );
            }
        }
        return users;
    }

    /**
     * @return true if the current user may read the channel
     */
    public boolean isAvailable()
    {
        return isAvailable( UserManager.getInstance().getCurrentUserAccountID() );
    }

    /**
     * Checks whether a user may read the channel: the user is an own member directly or by a group, or for an inherited channel a member of the
     * team.
     * 
     * @param userId the user
     * @return true if the user may read the channel
     */
    public boolean isAvailable( @Nullable GUID userId )
    {
        // Without a user id nobody may read the channel, so isAvailable() is false when there is
        // no current user.
        if( userId == null )
        {
            return false;
        }
        if( membersInherited )
        {
            // The team is looked up for this user. If it gives null, the channel's own members
            // decide.
            CoWorkTeam team = CoWorkManager.getInstance().getTeam( teamId, userId );
            if( team != null )
            {
                return team.isAvailable( userId );
            }
        }
        return CoWorkTeam.isMember( userId, memberUserIds, memberGroupIds );
    }

    /**
     * Channels are equal if their stored content is equal; the time of the last change does not count.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof CoWorkChannel) )
        {
            return false;
        }
        CoWorkChannel other = (CoWorkChannel)obj;
        // lastModified is left out, so a changed time alone does not make channels differ. The
        // icon is compared by content. Fields are compared instead of getDisplayName, so no user
        // lookups happen.
        return Objects.equals( id, other.id ) && Objects.equals( teamId, other.teamId ) && Objects.equals( displayName, other.displayName )
            && Objects.equals( description, other.description ) && Arrays.equals( icon, other.icon ) && membersInherited == other.membersInherited
            && Objects.equals( memberUserIds, other.memberUserIds ) && Objects.equals( memberGroupIds, other.memberGroupIds )
            && Objects.equals( properties, other.properties );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Uses only fields that equals also compares, so equal channels hash equally. The stored
        // name is used, not the computed one.
        return Objects.hash( id, teamId, displayName );
    }
}
