package com.inet.cowork.server.persistence;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.server.eventlog.CoWorkEvent;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persistence for team data.
 */
public class TeamPersistence extends TaggedBinaryCodec {

    /**
     * Each team is stored as a single entry named by its id, directly below this root.
     */
    private final PersistenceEntry teamRoot;

    /**
     * In-memory copy of all teams, filled in the constructor; reads never touch storage.
     */
    private final Map<GUID, CoWorkTeam> teams = new ConcurrentHashMap<>();

    /**
     * Create and initialize the {@link TeamPersistence}. All team data were loaded
     * on start.
     */
    public TeamPersistence()
    {
        this( Persistence.getInstance().resolve( "cowork/team" ) );
    }

    /**
     * Create the {@link TeamPersistence}.
     *
     * @param teamRoot root path of team persistence
     */
    TeamPersistence( @Nonnull PersistenceEntry teamRoot )
    {
        // The superclass arguments are passed on as given by the codec.
        super( "MUT", 0 );
        this.teamRoot = teamRoot;

        // remove a persisted direct message team if it still exists
        teamRoot.resolve( CoWorkManager.DIRECTMESSAGE_TEAM_ID.toString() ).deleteValue();

        // read all teams
        teamRoot.getChildren().forEach( p -> {
            CoWorkTeam team = (CoWorkTeam)readObject( p, CoWorkTeam.class );
            if( team != null )
            {
                teams.put( team.getId(), team );
            }
        } );
    }

    /**
     * Reload all teams. All read teams will put into the cache.
     */
    public void reloadAllTeams()
    {
        teamRoot.getChildren().forEach( p -> {
            // Assumes that every child name is a valid team id.
            reloadTeam( GUID.valueOf( p.getName() ) );
        } );
    }

    /**
     * Reload a single team. The read team will put into the cache.
     * 
     * @param teamId the team to be reloaded.
     */
    public void reloadTeam( GUID teamId )
    {
        // The read lock keeps a concurrent save of the same team from being read half-written.
        try(ServerLock lock = ThreadUtils.getReadLock( teamId ))
        {
            CoWorkTeam team = (CoWorkTeam)readObject( teamRoot.resolve( teamId.toString() ), CoWorkTeam.class );
            if( team != null )
            {
                teams.put( teamId, team );
            }
            else
            {
                // A team whose entry can no longer be read is removed from the cache.
                teams.remove( teamId );
            }
        }
    }

    /**
     * Get the team object for a teamId.
     * 
     * @param teamId the team id
     * @return the Team or <code>null</code> if not found
     */
    public CoWorkTeam getTeam( GUID teamId )
    {
        return teams.get( teamId );
    }

    /**
     * Get all teams.
     * 
     * @return a list with all teams.
     */
    public List<CoWorkTeam> getTeams()
    {
        return new ArrayList<>( teams.values() );
    }

    /**
     * Save a team.
     * 
     * @param team the team to save
     */
    public void saveTeam( @Nonnull CoWorkTeam team )
    {
        GUID teamId = team.getId();
        // Reloads first so the change detection compares against the stored state, not a stale
        // cached copy.
        reloadTeam( teamId );
        try (ServerLock lock = ThreadUtils.getWriteLock( teamId ))
        {
            PersistenceEntry entry = teamRoot.resolve( teamId.toString() );

            CoWorkTeam oldTeam = teams.get( teamId );
            // Unchanged teams are neither written nor logged.
            if( oldTeam == null || !oldTeam.equals( team ) )
            {
                writeObject( entry, team );
                teams.put( teamId, team );
                if( oldTeam != null )
                {
                    for( String change : describeTeamChanges( oldTeam, team ) )
                    {
                        CoWorkEvent.TeamUpdated.log( teamId.toString(), team.getDisplayName(), change );
                    }
                }
                else
                {
                    CoWorkEvent.TeamCreated.log( teamId.toString(), team.getDisplayName(), null );
                }
            }
        }
    }

    /**
     * Create a list of detailed change descriptions while a team update
     * 
     * @param oldTeam Old model of the team
     * @param newTeam New model of the team
     * @return a list of change description.
     */
    @Nonnull
    private List<String> describeTeamChanges( @Nonnull CoWorkTeam oldTeam, @Nonnull CoWorkTeam newTeam )
    {
        List<String> changes = new ArrayList<>();

        // Team Name
        if( !Objects.equals( oldTeam.getDisplayName(), newTeam.getDisplayName() ) )
        {
            changes.add( "Name: " + oldTeam.getDisplayName() + " -> " + newTeam.getDisplayName() );
        }

        // Group and user lists
        addMembershipChanges( changes, oldTeam.getAdminGroupIds(), newTeam.getAdminGroupIds(), "Admin Group", true );
        addMembershipChanges( changes, oldTeam.getAdminUserIds(), newTeam.getAdminUserIds(), "Admin User", false );
        addMembershipChanges( changes, oldTeam.getMemberGroupIds(), newTeam.getMemberGroupIds(), "Member Group", true );
        addMembershipChanges( changes, oldTeam.getMemberUserIds(), newTeam.getMemberUserIds(), "Member User", false );

        return changes;
    }

    /**
     * Create a list of detailed change descriptions for a list part
     * 
     * @param changes on this list the changes are added
     * @param oldMemberIds The list of ids before the change
     * @param newMemberIds The list of ids after the change
     * @param typeName the name of the list used in the description
     * @param group true if the element is a group
     */
    private void addMembershipChanges( @Nonnull List<String> changes,
                                       @Nullable HashSet<GUID> oldMemberIds,
                                       @Nullable HashSet<GUID> newMemberIds,
                                       String typeName,
                                       boolean group )
    {
        // Copies are used so that null inputs count as empty sets and the team's own sets are not
        // modified.
        HashSet<GUID> oldIds = new HashSet<>();
        if( oldMemberIds != null )
        {
            oldIds.addAll( oldMemberIds );
        }

        HashSet<GUID> newIds = new HashSet<>();
        if( newMemberIds != null )
        {
            newIds.addAll( newMemberIds );
        }

        if( Objects.equals( oldIds, newIds ) )
        {
            return;
        }

        final HashSet<GUID> finalOldIds = new HashSet<>( oldIds );
        oldIds.removeIf( oldId -> newIds.contains( oldId ) );
        // finalOldIds holds the original old set, which was trimmed in the line before; this
        // leaves only true additions and removals.
        newIds.removeIf( newId -> finalOldIds.contains( newId ) );

        // oldIds are removed from the team
        for( GUID oldId : oldIds )
        {
            if( group )
            {
                // Users or groups that no longer exist produce no change line.
                UserGroupInfo oldGroup = UserGroupManager.getInstance().getGroup( oldId );
                if( oldGroup != null )
                {
                    changes.add( "Removed " + typeName + ": " + oldGroup.getDisplayName() );
                }
            }
            else
            {
                UserAccount oldUser = UserManager.getInstance().getUserAccount( oldId );
                if( oldUser != null )
                {
                    changes.add( "Removed " + typeName + ": " + oldUser.getDisplayName() );
                }
            }
        }

        // newIds are added
        for( GUID newId : newIds )
        {
            if( group )
            {
                UserGroupInfo newGroup = UserGroupManager.getInstance().getGroup( newId );
                if( newGroup != null )
                {
                    changes.add( "Added " + typeName + ": " + newGroup.getDisplayName() );
                }
            }
            else
            {
                UserAccount newUser = UserManager.getInstance().getUserAccount( newId );
                if( newUser != null )
                {
                    changes.add( "Added " + typeName + ": " + newUser.getDisplayName() );
                }
            }
        }

    }

    /**
     * Delete the team with the given id if no channels are left.
     * 
     * @param teamId the team id
     */
    public void deleteTeam( GUID teamId )
    {
        // The channel check runs outside the write lock.
        if( CoWorkManager.getInstance().getChannels( teamId ).isEmpty() )
        {
            try(ServerLock lock = ThreadUtils.getWriteLock( teamId ))
            {
                teamRoot.resolve( teamId.toString() ).deleteValue();
                CoWorkTeam team = teams.remove( teamId );
                if( team != null )
                {
                    CoWorkEvent.TeamDeleted.log( teamId.toString(), team.getDisplayName(), null );
                }
            }
        }
        else
        {
            // A team that still has channels is never deleted; the caller receives a localized
            // error.
            throw new ClientMessageException( CoWorkI18n.MSG_SERVER.getMsg( "error.team.delete.notempty" ) );
        }
    }

}
