/*
 * Keeps channels persisted as one entry per channel id in the tagged binary format and mirrors
 * them in two concurrent maps, one by channel id and one grouping channels by team. The
 * constructor loads every child entry, and reloadChannel or reloadAll resync the maps from disk,
 * dropping cached channels whose entry no longer decodes. saveChannel reloads first, then writes
 * and caches only a changed channel and logs a create event or one update event per described
 * change. deleteChannel removes the entry and both cache views and logs the deletion, with
 * per-channel locks from ThreadUtils around disk access.
 */
package com.inet.cowork.server.persistence;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.server.eventlog.CoWorkEvent;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class stores all channels on the disc.
 */
public class ChannelStore extends TaggedBinaryCodec
{

    /**
     * Cache of all known channels, kept in step with channelsByTeam so that both hold the same
     * instances.
     */
    private final Map<GUID, CoWorkChannel> channelsById;

    /**
     * Team id to that team's channels; a team key only exists while it has at least one cached
     * channel.
     */
    private final Map<GUID, Map<GUID, CoWorkChannel>> channelsByTeam;

    /**
     * Parent entry whose children are named by channel id, as written by saveChannel.
     */
    private final PersistenceEntry rootEntry;

    /**
     * Default constructor.
     */
    public ChannelStore()
    {
        this( Persistence.getInstance().resolve( "cowork/channel" ) );
    }

    /**
     * Create a store with an arbitrary root entry.
     * 
     * @param rootEntry not null
     */
    ChannelStore( @Nonnull PersistenceEntry rootEntry )
    {
        // Tag "MUC" with version 0; because readObject is always given a single type, only entries
        // whose version byte is 0 decode.
        super( "MUC", 0 );
        this.channelsById = new ConcurrentHashMap<>();
        this.channelsByTeam = new ConcurrentHashMap<>();
        this.rootEntry = rootEntry;
        // Entries that are missing, carry another tag or fail to decode yield null and are
        // skipped, so one bad entry does not stop loading.
        rootEntry.getChildren().forEach( entry -> {
            CoWorkChannel channel = readObject( entry, CoWorkChannel.class );
            if( channel != null )
            {
                cacheChannel( channel );
            }
        } );
    }

    /**
     * Reload all channels from their disc location.
     */
    public void reloadAll()
    {
        rootEntry.getChildren().forEach( entry -> {
            // The entry name is parsed as the channel id, which holds because saveChannel names
            // each entry by channelId.toString().
            reloadChannel( GUID.valueOf( entry.getName() ) );
        } );
    }

    /**
     * Reload a specific channel from its disc location.
     * 
     * @param channelId channel id of the channel to reload.
     */
    public void reloadChannel( GUID channelId )
    {
        try (ServerLock lock = ThreadUtils.getReadLock( channelId ))
        {
            CoWorkChannel channel = readObject( rootEntry.resolve( channelId.toString() ), CoWorkChannel.class );
            if( channel != null )
            {
                cacheChannel( channel );
            }
            else
            {
                // The entry is gone or unreadable, so the cached copy is removed from both maps to
                // match disk.
                CoWorkChannel existingChannel = channelsById.get( channelId );
                if( existingChannel != null )
                {
                    GUID teamId = existingChannel.getTeamId();
                    Map<GUID, CoWorkChannel> channelsOfTeam = channelsByTeam.get( teamId );
                    if( channelsOfTeam != null )
                    {
                        channelsOfTeam.remove( channelId );
                        // Dropping the empty team map keeps getAllChannelsInTeam on its empty-list
                        // path for teams without channels.
                        if( channelsOfTeam.isEmpty() )
                        {
                            channelsByTeam.remove( teamId );
                        }
                    }
                    channelsById.remove( channelId );
                }
            }
        }
    }

    /**
     * Creates the team's map on first use and stores the same channel object in both maps, so a
     * later put for the same id replaces it in both views.
     */
    private void cacheChannel( @Nonnull CoWorkChannel channel )
    {
        GUID teamId = channel.getTeamId();
        Map<GUID, CoWorkChannel> channelsOfTeam = this.channelsByTeam.get( teamId );
        if( channelsOfTeam == null )
        {
            channelsOfTeam = new ConcurrentHashMap<>();
            this.channelsByTeam.put( teamId, channelsOfTeam );
        }
        GUID channelId = channel.getId();
        channelsOfTeam.put( channelId, channel );
        this.channelsById.put( channelId, channel );
    }

    /**
     * Get a Channel from the storage.
     * 
     * @param channelId id of the channel to get.
     * @return CoWorkChannel
     */
    public CoWorkChannel getChannel( GUID channelId )
    {
        return channelsById.get( channelId );
    }

    /**
     * Get all existing channels from a team.
     * 
     * @param teamId id of the team to get the channels
     * @return {@code List<CoWorkChannel>}
     */
    public List<CoWorkChannel> getAllChannelsInTeam( GUID teamId )
    {
        Map<GUID, CoWorkChannel> channelsOfTeam = channelsByTeam.get( teamId );
        if( channelsOfTeam != null )
        {
            // Returns a copy, so callers cannot change the cached team map.
            return new ArrayList<>( channelsOfTeam.values() );
        }
        return Collections.emptyList();
    }

    /**
     * This adds or overrides an existing channel.
     * 
     * @param channel channel to add or override.
     */
    public void saveChannel( @Nonnull CoWorkChannel channel )
    {
        GUID channelId = channel.getId();
        // reload from disk first
        reloadChannel( channelId );
        try (ServerLock lock = ThreadUtils.getWriteLock( channelId ))
        {
            PersistenceEntry e = rootEntry.resolve( channelId.toString() );
            CoWorkChannel existingChannel = this.channelsById.get( channelId );
            // An equal channel is neither written nor logged, so saving the same channel twice
            // produces a single event.
            if( existingChannel == null || !existingChannel.equals( channel ) )
            {
                writeObject( e, channel );
                cacheChannel( channel );
                String channelDisplayName = channel.getDisplayName();
                GUID teamId = channel.getTeamId();
                CoWorkTeam team = CoWorkManager.getInstance().getTeam( teamId );
                if( team != null )
                {
                    // For example, team "Sales" and channel "News" are logged as "Sales - News";
                    // without a team only the channel name is used.
                    channelDisplayName = team.getDisplayName() + " - " + channelDisplayName;
                }
                if( existingChannel != null )
                { // this is an update channel call
                    // Each change string becomes its own ChannelUpdated event; if equals reports a
                    // difference that describeChanges does not cover, the channel is written but
                    // no update event is logged.
                    List<String> changes = describeChanges( existingChannel, channel );
                    for( String change : changes )
                    {
                        CoWorkEvent.ChannelUpdated.log( channelId.toString(), channelDisplayName, change );
                    }
                }
                else
                { // this is a create channel call
                    CoWorkEvent.ChannelCreated.log( channelId.toString(), channelDisplayName, null );
                }
            }
        }
    }

    /**
     * Compares name, description, member inheritance, icon bytes and both member sets; a null
     * description is shown as empty, so null to "Intro" gives "Description:  -> Intro".
     */
    private @Nonnull List<String> describeChanges( @Nonnull CoWorkChannel previousChannel, @Nonnull CoWorkChannel updatedChannel )
    {
        List<String> changeList = new ArrayList<>();
        if( !Objects.equals( previousChannel.getDisplayName(), updatedChannel.getDisplayName() ) )
        {
            changeList.add( "Name: " + previousChannel.getDisplayName() + " -> " + updatedChannel.getDisplayName() );
        }
        if( !Objects.equals( previousChannel.getDescription(), updatedChannel.getDescription() ) )
        {
            changeList.add( "Description: " + (previousChannel.getDescription() == null ? "" : previousChannel.getDescription())
                    + " -> " + (updatedChannel.getDescription() == null ? "" : updatedChannel.getDescription()) );
        }
        if( previousChannel.isMembersInherited() != updatedChannel.isMembersInherited() )
        {
            changeList.add( "Member Inheritance: " + previousChannel.isMembersInherited() + " -> " + updatedChannel.isMembersInherited() );
        }
        if( !Arrays.equals( previousChannel.getIcon(), updatedChannel.getIcon() ) )
        {
            changeList.add( "Icon changed" );
        }
        describeMemberChanges( changeList, previousChannel.getMemberGroupIds(), updatedChannel.getMemberGroupIds(), "Member Group", true );
        describeMemberChanges( changeList, previousChannel.getMemberUserIds(), updatedChannel.getMemberUserIds(), "Member User", false );
        return changeList;
    }

    /**
     * Null member sets are treated as empty, and only the difference between the two sets is
     * described.
     */
    private void describeMemberChanges( @Nonnull List<String> changeList, @Nullable Set<GUID> previousMembers, @Nullable Set<GUID> updatedMembers, String memberType,
                                        boolean isGroup )
    {
        Set<GUID> previousSet = new HashSet<>();
        if( previousMembers != null )
        {
            previousSet.addAll( previousMembers );
        }
        Set<GUID> updatedSet = new HashSet<>();
        if( updatedMembers != null )
        {
            updatedSet.addAll( updatedMembers );
        }

        if( Objects.equals( previousSet, updatedSet ) )
        {
            return;
        }

        // The copy is needed because previousSet is reduced on the next line before updatedSet is
        // filtered against it; for example {A,B} to {B,C} leaves A as removed and C as added.
        Set<GUID> previousSetBackup = new HashSet<>( previousSet );
        previousSet.removeIf( guid -> updatedSet.contains( guid ) );
        updatedSet.removeIf( guid -> previousSetBackup.contains( guid ) );

        previousSet.forEach( guid -> {
            if( isGroup )
            {
                // Ids whose group or user no longer resolves add no line, so a change may go
                // unlogged.
                UserGroupInfo groupInfo = UserGroupManager.getInstance().getGroup( guid );
                if( groupInfo != null )
                {
                    changeList.add( "Removed " + memberType + ": " + groupInfo.getDisplayName() );
                }
            }
            else
            {
                UserAccount userAccount = UserManager.getInstance().getUserAccount( guid );
                if( userAccount != null )
                {
                    changeList.add( "Removed " + memberType + ": " + userAccount.getDisplayName() );
                }
            }
        } );
        updatedSet.forEach( guid -> {
            if( isGroup )
            {
                UserGroupInfo groupInfo = UserGroupManager.getInstance().getGroup( guid );
                if( groupInfo != null )
                {
                    changeList.add( "Added " + memberType + ": " + groupInfo.getDisplayName() );
                }
            }
            else
            {
                UserAccount userAccount = UserManager.getInstance().getUserAccount( guid );
                if( userAccount != null )
                {
                    changeList.add( "Added " + memberType + ": " + userAccount.getDisplayName() );
                }
            }
        } );
    }

    /**
     * Deletes a channel from the storage.
     * 
     * @param teamId team id of the channel.
     * @param channelId channel id  of the channel to delete.
     */
    public void deleteChannel( GUID teamId, GUID channelId )
    {
        try (ServerLock lock = ThreadUtils.getWriteLock( channelId ))
        {
            // The disk entry is deleted first, even when the channel is not cached for the given
            // team.
            rootEntry.resolve( channelId.toString() ).deleteValue();
            Map<GUID, CoWorkChannel> channelsOfTeam = this.channelsByTeam.get( teamId );
            if( channelsOfTeam != null )
            {
                channelsOfTeam.remove( channelId );
                // The deletion is logged only if the channel was cached, and the team's display
                // name is prefixed as in saveChannel.
                CoWorkChannel channel = channelsById.remove( channelId );
                if( channel != null )
                {
                    String channelDisplayName = channel.getDisplayName();
                    CoWorkTeam team = CoWorkManager.getInstance().getTeam( teamId );
                    if( team != null )
                    {
                        channelDisplayName = team.getDisplayName() + " - " + channelDisplayName;
                    }
                    CoWorkEvent.ChannelDeleted.log( channelId.toString(), channelDisplayName, null );
                }
                // Removing the emptied team map keeps the rule that a team key exists only while
                // it has channels.
                if( channelsOfTeam.isEmpty() )
                {
                    this.channelsByTeam.remove( teamId );
                }
            }
        }
    }
}
