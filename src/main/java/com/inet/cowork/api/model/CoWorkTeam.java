package com.inet.cowork.api.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * A team: a named set of member users and groups, administered by admin users and groups. A team holds channels. Predefined teams (e.g. the
 * direct messages) are made by plugins, are open to every user and are never stored.
 */
@JsonData
public class CoWorkTeam
{
    /**
     * Set once by create or createPredefinedTeam and never changed; equals and hashCode both rely
     * on it.
     */
    private GUID                       id;

    private String                     displayName;

    private long                       lastModified;

    /**
     * The four sets start empty here, so a predefined team, which create never fills, still has
     * non-null sets for isMember and equals.
     */
    private HashSet<GUID>              memberUserIds  = new HashSet<>();

    private HashSet<GUID>              memberGroupIds = new HashSet<>();

    private HashSet<GUID>              adminUserIds   = new HashSet<>();

    private HashSet<GUID>              adminGroupIds  = new HashSet<>();

    /**
     * Transient, so it is never written out; a non-null value marks the team as predefined and
     * replaces displayName in getDisplayName.
     */
    private transient Supplier<String> predefinedName;

    /**
     * for de-serialization
     */
    private CoWorkTeam()
    {
    }

    /**
     * Creates a team.
     * 
     * @param id the id, null to generate a new one
     * @param displayName the name
     * @param memberUserIds the member users, may be null
     * @param memberGroupIds the member groups, may be null
     * @param adminUserIds the admin users, may be null
     * @param adminGroupIds the admin groups, may be null
     * @return the new team
     */
    public static CoWorkTeam create( @Nullable GUID id, String displayName, @Nullable Set<GUID> memberUserIds, @Nullable Set<GUID> memberGroupIds,
                                     @Nullable Set<GUID> adminUserIds, @Nullable Set<GUID> adminGroupIds )
    {
        CoWorkTeam team = new CoWorkTeam();
        // A null id gets a fresh GUID, so callers pass an id only to keep the id of an existing
        // team.
        team.id = id != null ? id : GUID.generateNew();
        team.displayName = displayName;
        team.lastModified = System.currentTimeMillis();
        // Each set is copied, so later changes to the caller's sets do not reach the team; null
        // becomes an empty set.
        team.memberUserIds = copy( memberUserIds );
        team.memberGroupIds = copy( memberGroupIds );
        team.adminUserIds = copy( adminUserIds );
        team.adminGroupIds = copy( adminGroupIds );
        return team;
    }

    /**
     * Creates a team of a plugin, for example the team of the direct messages.
     * 
     * @param id the fixed id of the team
     * @param displayName gives the name in the language of the current user
     * @return the new team
     */
    public static CoWorkTeam createPredefinedTeam( GUID id, Supplier<String> displayName )
    {
        CoWorkTeam team = new CoWorkTeam();
        team.id = id;
        team.predefinedName = displayName;
        return team;
    }

    /**
     * @return a new HashSet with the given ids, empty for null
     */
    static HashSet<GUID> copy( @Nullable Set<GUID> ids )
    {
        return ids == null ? new HashSet<>() : new HashSet<>( ids );
    }

    /**
     * Checks whether a user is one of the given users or in one of the given groups.
     * 
     * @param userId the user, null never matches
     * @param userIds the user ids
     * @param groupIds the group ids; the group of all users matches every user
     * @return true if the user matches
     */
    static boolean isMember( @Nullable GUID userId, Set<GUID> userIds, Set<GUID> groupIds )
    {
        if( userId == null )
        {
            return false;
        }
        // The all-users group matches any non-null user without asking the group manager.
        if( userIds.contains( userId ) || groupIds.contains( UsersAndGroups.GROUPID_ALLUSERS ) )
        {
            return true;
        }
        // With no groups there is nothing to look up, so the call to the group manager is skipped.
        if( groupIds.isEmpty() )
        {
            return false;
        }
        List<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( userId );
        // A null group list counts as no groups, so the user is not a member by group.
        return groups != null && groups.stream().anyMatch( group -> groupIds.contains( group.getID() ) );
    }

    /**
     * @return the id of the team
     */
    public GUID getId()
    {
        return id;
    }

    /**
     * @return the name of the team
     */
    public String getDisplayName()
    {
        // The supplier is called on every call, so the name follows the language of whoever asks
        // at that moment.
        return predefinedName != null ? predefinedName.get() : displayName;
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
     * @return true if the team was made by a plugin and is not stored
     */
    public boolean isPredefined()
    {
        return predefinedName != null;
    }

    /**
     * @return a copy of the ids of the member users
     */
    public HashSet<GUID> getMemberUserIds()
    {
        // Returns a copy; changing the result leaves the team unchanged, so changes must go
        // through the setter.
        return copy( memberUserIds );
    }

    /**
     * @param memberUserIds the ids of the member users
     */
    public void setMemberUserIds( HashSet<GUID> memberUserIds )
    {
        this.memberUserIds = copy( memberUserIds );
    }

    /**
     * @return a copy of the ids of the member groups
     */
    public HashSet<GUID> getMemberGroupIds()
    {
        return copy( memberGroupIds );
    }

    /**
     * @param memberGroupIds the ids of the member groups
     */
    public void setMemberGroupIds( HashSet<GUID> memberGroupIds )
    {
        this.memberGroupIds = copy( memberGroupIds );
    }

    /**
     * @return a copy of the ids of the admin users
     */
    public HashSet<GUID> getAdminUserIds()
    {
        return copy( adminUserIds );
    }

    /**
     * @param adminUserIds the ids of the admin users
     */
    public void setAdminUserIds( HashSet<GUID> adminUserIds )
    {
        this.adminUserIds = copy( adminUserIds );
    }

    /**
     * @return a copy of the ids of the admin groups
     */
    public HashSet<GUID> getAdminGroupIds()
    {
        return copy( adminGroupIds );
    }

    /**
     * @param adminGroupIds the ids of the admin groups
     */
    public void setAdminGroupIds( HashSet<GUID> adminGroupIds )
    {
        this.adminGroupIds = copy( adminGroupIds );
    }

    /**
     * @return true if the current user may see the team
     */
    public boolean isAvailable()
    {
        return isAvailable( UserManager.getInstance().getCurrentUserAccountID() );
    }

    /**
     * @param userId the user
     * @return true if the user may see the team: a predefined team, or the user is a member directly or by a group
     */
    public boolean isAvailable( @Nullable GUID userId )
    {
        // A predefined team is available even for a null user, because isPredefined is checked
        // before the user.
        return isPredefined() || isMember( userId, memberUserIds, memberGroupIds );
    }

    /**
     * @return true if the current user administers the team
     */
    public boolean isAdmin()
    {
        return isAdmin( UserManager.getInstance().getCurrentUserAccountID() );
    }

    /**
     * @param userId the user
     * @return true if the user is an admin of the team directly or by a group
     */
    public boolean isAdmin( @Nullable GUID userId )
    {
        // A predefined team has empty admin sets, so no user administers it.
        return isMember( userId, adminUserIds, adminGroupIds );
    }

    /**
     * Teams are equal if their stored content is equal; the time of the last change does not count.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof CoWorkTeam) )
        {
            return false;
        }
        CoWorkTeam other = (CoWorkTeam)obj;
        // lastModified is left out, and the supplier of a predefined team counts only by being
        // present, not by the name it gives.
        return Objects.equals( id, other.id ) && Objects.equals( displayName, other.displayName ) && isPredefined() == other.isPredefined()
            && Objects.equals( memberUserIds, other.memberUserIds ) && Objects.equals( memberGroupIds, other.memberGroupIds )
            && Objects.equals( adminUserIds, other.adminUserIds ) && Objects.equals( adminGroupIds, other.adminGroupIds );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Uses only fields that equals also compares, so equal teams always get equal hashes.
        return Objects.hash( id, displayName );
    }
}
