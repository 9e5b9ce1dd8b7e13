package com.inet.cowork.api;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.cowork.api.attachments.CoWorkAttachmentUtils;
import com.inet.cowork.api.grouping.MembersGrouping;
import com.inet.cowork.api.model.ClientInChannelState;
import com.inet.cowork.api.model.ClientTreeState;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.api.model.Draft;
import com.inet.cowork.api.model.MemberStatus;
import com.inet.cowork.api.model.MemberStatusGroup;
import com.inet.cowork.api.model.MessageId;
import com.inet.cowork.api.model.OnlineStatus;
import com.inet.cowork.api.model.UISettings;
import com.inet.cowork.api.model.UserMetaData;
import com.inet.cowork.api.model.UserStatus;
import com.inet.cowork.server.CoWorkMarkDownHelper;
import com.inet.cowork.server.persistence.AttachmentStore;
import com.inet.cowork.server.persistence.ChannelStore;
import com.inet.cowork.server.persistence.MessagePersistence;
import com.inet.cowork.server.persistence.TeamPersistence;
import com.inet.cowork.server.persistence.UISettingsPersistence;
import com.inet.cowork.server.persistence.UserMetaDataPersistence;
import com.inet.cowork.server.persistence.UserStatusPersistence;
import com.inet.cowork.server.search.CoWorkSearch;
import com.inet.cowork.server.search.MessageSearchUpdater;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.emoji.EmojiData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the central singleton to manage all content of CoWork.
 * <p>
 * Note, the returned data of various methods is provided in the context that the 'current request' operates and returns only data in this context. In
 * case of a call is executed outside a request, e.g. a reminder for yet unknown messages, the user must use the <code>UserAccountScope with the
 * context of the
 * user</code>.
 */
@InternalApi
public class CoWorkManager
{

    /**
     * The GUID of the pseudo 'direct message' team used for unique chat between 2 users.
     */
    public static final GUID DIRECTMESSAGE_TEAM_ID = GUID.valueOf("coworkdirectmessages");

    /**
     * Lazily created by getInstance(); every read and write of this field goes through that
     * method.
     */
    private static CoWorkManager sharedInstance;

    /**
     * Logger for CoWork
     */
    public static final Logger LOGGER = LogManager.getLogger("CoWork");

    private TeamPersistence teamStore = new TeamPersistence();

    private ChannelStore channelStore = new ChannelStore();

    private MessagePersistence messageStore = new MessagePersistence();

    private UserStatusPersistence userStatusStore = new UserStatusPersistence();

    private AttachmentStore attachmentStore = new AttachmentStore();

    private UISettingsPersistence uiSettingsStore = new UISettingsPersistence();

    private UserMetaDataPersistence userMetaDataStore = new UserMetaDataPersistence();

    private Map<GUID, CoWorkTeam> pluginTeamsById;

    /**
     * Remember all connections of the {@link #getUserStatus(GUID) current user} to the CoWorkManager. The key is the user id, the value
     * the set with all the client id tha have currently opened CoWorkTree instances.
     */
    private Map<GUID, Set<String>> connectedClientsByUser = new ConcurrentHashMap<>();

    /** Remember all client ids that have currently an opened CoWorkTree instance. */
    private Map<String, ClientTreeState> clientTreeStates = new ConcurrentHashMap<>();

    /**
     * Remember all clients that has opened a channel.
     */
    private Map<String, ClientInChannelState> clientsInChannel = new ConcurrentHashMap<>();

    private MessageSearchUpdater searchIndexer = new MessageSearchUpdater();

    private List<CoWorkMessageListener> messageListeners;

    private List<CoWorkChannelListener> channelListeners;

    private List<CoWorkConnectedListener> connectedListeners;

    private final List<MembersGrouping> membersGroupings;

    private CoWorkManager()
    {
        // This listener is registered once, because the constructor runs only once per
        // getInstance() singleton. A closing websocket removes the client's channel state and its
        // tree registration.
        WebSocketEventHandler.getInstance().addConnectionListener( new WebSocketConnectionListener()
        {
            @Override
            public void connectionOpened( String clientID )
            {
            }

            @Override
            public void connectionClosed( String clientID )
            {
                // This read must happen before leaveChannel(), because leaveChannel() removes the
                // entry. The captured channel id is needed afterwards to refresh the typing
                // indicator of that channel.
                ClientInChannelState clientPresence = clientsInChannel.get( clientID );
                leaveChannel( clientID );
                unregisterFromChannelTreeUpdates( clientID );
                if( clientPresence != null )
                {
                    notifyWritingUsers( clientPresence.getChannelId() );
                }
            }
        } );
        // Receives the PersistenceEvent objects sent by sendEvent() and replays them against the
        // local state in PersistenceEventHandler.
        Persistence.getInstance().registerListener( new PersistenceEventHandler() );
        membersGroupings = ServerPluginManager.getInstance().get( MembersGrouping.class );
        // Sorts the groupings by descending priority. getUsersInChannel() puts each member into
        // the first grouping that matches, so a higher priority grouping wins over any lower one
        // that would also match. The same order decides which groups are listed first and which
        // are cut by the member limit.
        membersGroupings.sort( new Comparator<MembersGrouping>()
        {
            private int compareByPriority( MembersGrouping e1, MembersGrouping e2 )
            {
                return Integer.compare( e2.getPriority(), e1.getPriority() );
            }

            public int compare( MembersGrouping a, MembersGrouping b )
            {
                return compareByPriority( a, b );
            }
        } );
        // Announces this node asynchronously with a NEW_NODE event. The handler answers it by
        // re-sending USER_CONNECTED for all locally connected clients. It runs on the common pool
        // so the constructor does not block on sending the event.
        ForkJoinPool.commonPool().execute( () -> PersistenceEvent.sendNewNode() );
    }

    /**
     * Get the singleton instance of this implementation.
     * 
     * @return the singleton instance.
     */
    public static @Nonnull CoWorkManager getInstance()
    {
        // Double-checked creation: the unsynchronized read is the fast path, and the check is
        // repeated under the class lock so that only one instance is ever constructed.
        CoWorkManager result = sharedInstance;
        if( result == null )
        {
            synchronized( CoWorkManager.class )
            {
                if( sharedInstance == null )
                {
                    sharedInstance = new CoWorkManager();
                }
                result = sharedInstance;
            }
        }
        return result;
    }

    /**
     * Plugin-provided teams are resolved once on first use and cached for the lifetime of the
     * manager. They are kept apart from teamStore and are never written to it.
     */
    private Map<GUID, CoWorkTeam> getPluginTeams()
    {
        if( pluginTeamsById == null )
        {
            synchronized( this )
            {
                if( pluginTeamsById == null )
                {
                    // Collectors.toMap throws IllegalStateException if two plugin teams report the
                    // same id.
                    pluginTeamsById = ServerPluginManager.getInstance().get( CoWorkTeam.class ).stream().collect( Collectors.toMap( CoWorkTeam::getId,
                                                                                                                                    t -> t ) );
                }
            }
        }
        return pluginTeamsById;
    }

    // different methods to achieve stored information //

    /**
     * Check if sync was done at least one time and therefore if there is at least one team available. If no team is available, the initial teams are
     * not synced yet.
     * 
     * @return false if no team is available or initial sync was not performed, otherwise true.
     */
    public boolean hasAtLeastOneTeam()
    {
        // Looks only at stored teams, not at plugin teams, so plugin teams alone still yield
        // false.
        return !teamStore.getTeams().isEmpty();
    }

    /**
     * Get a list of all teams, independent of any user related settings.
     * 
     * @return unsorted list of all teams.
     */
    public List<CoWorkTeam> getTeams()
    {
        // The list from the store is extended and filtered in place. This assumes
        // teamStore.getTeams() returns a list that may be modified.
        List<CoWorkTeam> result = teamStore.getTeams();
        result.addAll( getPluginTeams().values() );
        // A team that is not available is kept only if the current user is its admin.
        result.removeIf( t -> !t.isAvailable() && !t.isAdmin() );
        return result;
    }

    /**
     * Get a team by id. If the team is not visible for the current user {@code null} is returned.
     * 
     * @param teamId the id of the team
     * @return the team with the given id, visible for the current user.
     */
    public CoWorkTeam getTeam( GUID teamId )
    {
        // Resolves visibility for the user of the current request or user scope.
        return getTeam( teamId, UserManager.getInstance().getCurrentUserAccountID() );
    }

    /**
     * Get a team by id. If the team is not visible for the given user {@code null} is returned.
     * 
     * @param teamId the id of the team
     * @param userAccountID the user that requests the team.
     * @return the team with the given id, visible for the user.
     */
    public CoWorkTeam getTeam( GUID teamId, GUID userAccountID )
    {
        if( teamId == null )
            return null;
        // Stored teams take precedence over a plugin team with the same id.
        CoWorkTeam result = teamStore.getTeam( teamId );
        if( result == null )
        {
            result = getPluginTeams().get( teamId );
        }
        // A team that exists but is neither available nor administered by the user is reported as
        // null, exactly like a team that does not exist.
        if( result != null && (result.isAvailable( userAccountID ) || result.isAdmin( userAccountID )) )
        {
            // if user has admin rights he can see and edit even a deactivated team
            return result;
        }
        return null;
    }

    /**
     * Get a list of all channel in the given team. The result ignore if the user has the right to see all this channels or not. If the team is deleted,
     * a empty list is returned.
     * 
     * @param teamID the ID of the team
     * @return a list of all channels in the team.
     */
    public List<CoWorkChannel> getAllChannelsInTeam( GUID teamID )
    {
        return channelStore.getAllChannelsInTeam( teamID );
    }

    /**
     * Get a list of all channels, the current user is allowed to know existing.
     * 
     * @param teamID the team for that the channels should be listed.
     * @return a list of all channels for the current user.
     */
    public List<CoWorkChannel> getChannels( GUID teamID )
    {
        // Filtering removes the channels the current user may not know about.
        // getAllChannelsInTeam() returns them unfiltered.
        List<CoWorkChannel> result = channelStore.getAllChannelsInTeam( teamID );
        result.removeIf( c -> !c.isAvailable() );
        return result;
    }

    /**
     * Get a channel by id. If the channel is not visible for the current user {@code null} is returned.
     * 
     * @param channelId the id of the channel
     * @return the channel with the given id, visible for the current user.
     */
    public CoWorkChannel getChannel( GUID channelId )
    {
        if( channelId == null )
            return null;
        // No visibility check is done here, despite the name of the public contract. Callers that
        // need access control check isAvailable() themselves.
        return channelStore.getChannel( channelId );
    }

    /**
     * Get a map of users and its clients that are connected to this server.
     * 
     * @return the map of connected clients, key is UserId, the value is a Set of connected clients.
     */
    public Map<GUID, Set<String>> getConnectedUsers()
    {
        // A read-only view, not a copy. It reflects later connects and disconnects, and the inner
        // client sets can still be modified.
        return Collections.unmodifiableMap( connectedClientsByUser );
    }

    /**
     * Get a list of all members of a channel.
     * 
     * @param channelId the id of the channel.
     * @return list of members and there current status.
     */
    public List<MemberStatusGroup> getUsersInChannel( GUID channelId )
    {
        // Returns an empty list when the channel does not exist.
        CoWorkChannel channel = getChannel( channelId );
        if( channel != null )
        {
            List<MemberStatusGroup> result;

            // The status of every member is normalised before grouping, so the groupings see a
            // consistent online state.
            Set<GUID> memberResolvedIds = channel.getAllMemberIds();
            List<MembersGrouping> groupings = membersGroupings;
            Map<String, List<MemberStatus>> membersByGroup = new HashMap<>();
            memberResolvedIds.stream().map( id -> {
                UserStatus memberStatus = userStatusStore.getUserStatus( id );
                // If no status has ever been stored, it is derived from whether the user has at
                // least one connected tree client.
                if( memberStatus == null )
                {
                    if( connectedClientsByUser.containsKey( id ) )
                    {
                        memberStatus = new UserStatus( id, OnlineStatus.online, null, null );
                    }
                    else
                    {
                        memberStatus = new UserStatus( id, OnlineStatus.offline, null, null );
                    }
                }
                // UserStatus does not change to 'away' or 'offline' if client disconnect - but if no client is connected, then this user must be offline
                else if( !connectedClientsByUser.containsKey( id ) )
                {
                    memberStatus = new UserStatus( id, OnlineStatus.offline, memberStatus.getCustomStatus(), memberStatus.getFlags() );
                }

                // Invisible users are shown to others as offline, with their custom status and
                // flags kept.
                if( memberStatus.getStatus() == OnlineStatus.invisible )
                {
                    memberStatus = new UserStatus( id, OnlineStatus.offline, memberStatus.getCustomStatus(), memberStatus.getFlags() );
                }

                return memberStatus;
            } ).forEach( ( status ) -> {
                if( status == null )
                    return;

                // Only the first matching grouping in priority order receives the member. A member
                // that matches no grouping is left out of the result.
                List<MemberStatus> members = null;
                for( MembersGrouping testGroup : groupings )
                {
                    if( testGroup.matchesGrouping( status, channelId ) )
                    {
                        // Groups are keyed by display name. Two groupings with the same display
                        // name therefore share one list, and that list is emitted under the first
                        // of them.
                        members = membersByGroup.computeIfAbsent( testGroup.getDisplayName(), group -> {
                            return new ArrayList<>();
                        } );
                        break;
                    }
                }

                if( members != null )
                {
                    UserAccount userAccount = UserManager.getInstance().getUserAccount( status.getId() );
                    // A user id without an account is shown by its id string.
                    String userName = userAccount == null ? status.getId().toString() : userAccount.getDisplayName();
                    members.add( new MemberStatus( status.getId(), userName, status.getStatus(), status.getCustomStatus(), status.isIdle(),
                                                   status.getFlags() ) );
                }
                // if there is no members list, this user is filtered out
            } );

            // At most 1000 members are returned over all groups together, filled in grouping
            // priority order. Example: groups of 600 and 700 members give 600 plus the first 400
            // of the second group, and the loop stops there.
            int max = 1000;
            result = new ArrayList<>();
            for( MembersGrouping testGroup : groupings )
            {
                if( membersByGroup.containsKey( testGroup.getDisplayName() ) )
                {
                    List<MemberStatus> members = membersByGroup.get( testGroup.getDisplayName() );
                    // Members within one group are sorted by display name, ignoring case.
                    members.sort( new Comparator<MemberStatus>()
                    {
                        private int compareByDisplayName( MemberStatus e1, MemberStatus e2 )
                        {
                            return e1.getDisplayName().compareToIgnoreCase( e2.getDisplayName() );
                        }

                        public int compare( MemberStatus a, MemberStatus b )
                        {
                            return compareByDisplayName( a, b );
                        }
                    } );
                    // The strict comparison means a group that exactly fills the remaining
                    // capacity goes to the else branch. That branch takes the full list and sets
                    // max to 0.
                    if( members.size() < max )
                    {
                        max -= members.size();
                    }
                    else
                    {
                        // subList is a view on the sorted list, and the result keeps that view.
                        members = members.subList( 0, max );
                        max = 0;
                    }
                    result.add(
                                new MemberStatusGroup( testGroup.getExtensionName(), testGroup.getDisplayName(), testGroup.getShortDisplayName(), members ) );
                }
                // Stops as soon as the cap is used up, so later groups are not listed even as
                // empty groups.
                if( max <= 0 )
                {
                    break;
                }
            }
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * Register for updates in the tree view. The client can open a tree view and several channel in parallel. After switch to another tab, it can be in
     * a different channel again. To get always latest data, the update is send with a client id and the channel id.
     * <p>
     * After registration, the listener is immediately called to initialize the state.
     * 
     * @param clientID the correlated client ID.
     * @param userAccountID the id of the user.
     * @param channelsTreeUpdateListener the listener used for tree-updates.
     */
    public void registerForChannelTreeUpdates( String clientID, GUID userAccountID, ChannelsTreeUpdateListener channelsTreeUpdateListener )
    {
        // Registering again with the same client id replaces the earlier tree state.
        ClientTreeState result = new ClientTreeState( clientID, userAccountID, channelsTreeUpdateListener );
        clientTreeStates.put( clientID, result );

        // The first tree update is sent right away, inside the scope of this client. The listener
        // can then resolve the per-client context it needs.
        try( ClientTreeStateScope scope = new ClientTreeStateScope( result ) )
        {
            channelsTreeUpdateListener.onChannelsTreeChanged();
        }

        // compute() makes creating the set and adding to it atomic per user. This matters when two
        // clients of the same user connect at the same time.
        connectedClientsByUser.compute( userAccountID, ( userId, clientIds ) -> {
            if( clientIds == null )
            {
                clientIds = ConcurrentHashMap.newKeySet();
            }
            clientIds.add( clientID );

            return clientIds;
        } );
        // A default online status is stored only the first time the user connects. An existing
        // status such as dnd is left unchanged.
        if( userStatusStore.getUserStatus( userAccountID ) == null )
        {
            userStatusStore.saveUserStatus( new UserStatus( userAccountID, OnlineStatus.online, null, null ) );
        }

        this.notifyConnectedListeners( l -> l.userConnected( result ) );

        // Members lists of all open channels in which this user is a member are refreshed, so the
        // user appears online.
        refreshMemberState( userAccountID );
        // Other cluster nodes mirror the connection through the USER_CONNECTED event.
        Persistence.getInstance().sendEvent( PersistenceEvent.forChangedUserConnection( PersistenceEventType.USER_CONNECTED, clientID,
                                                                                        userAccountID ) );
    }

    /**
     * Unregister the client for tree updates.
     * 
     * @param clientID the ID of the client to unregister.
     */
    public void unregisterFromChannelTreeUpdates( String clientID )
    {
        ClientTreeState clientData = clientTreeStates.remove( clientID );
        if( clientData != null )
        {
            // Returning null from computeIfPresent removes the user entry once the last client is
            // gone. Other code uses the presence of that key to mean the user is connected.
            connectedClientsByUser.computeIfPresent( clientData.getUserId(), ( userId, clientIds ) -> {
                clientIds.remove( clientID );
                if( clientIds.isEmpty() )
                {
                    clientIds = null;
                }
                return clientIds;
            } );
            // Runs after the client id has been removed, so refreshed member lists can already
            // show the user as offline.
            refreshMemberState( clientData.getUserId() );
            this.notifyConnectedListeners( l -> l.userDisconnected( clientData ) );
            Persistence.getInstance().sendEvent( PersistenceEvent.forChangedUserConnection( PersistenceEventType.USER_DISCONNECTED, clientID,
                                                                                            clientData.getUserId() ) );
        }
    }

    /**
     * Enter a channel by a client, if the current user is allowed to see and join this channel. This method guarantees to also call the
     * {@link ChannelListener#onMembersChanged(GUID)} and
     * {@link ChannelListener#onMessageListChanged(GUID, List, Set, GUID, boolean, boolean, boolean)} for this channel of the provided listener.
     * 
     * @param channelId the id of the channel to join.
     * @param targetMessageId if not null, set the view to show this message. otherwise the client will view will jump to the last seen message.
     * @param clientId the ID of the client to join the channel.
     * @param userId the ID of the {@link #getUserStatus(GUID) current user}.
     * @param focused if true, immediately set the focus state to true.
     * @param channelListener the listener to use to send events.
     * @throws ClientMessageException if current user is not allowed to join this channel or if the channel is deleted/deactivated.
     */
    public void joinChannel( GUID channelId, GUID targetMessageId, String clientId, GUID userId, boolean focused, ChannelListener channelListener )
    {
        // Access is decided by channel.isAvailable(). A missing or unavailable channel raises
        // ClientMessageException.
        CoWorkChannel channel = getChannel( channelId );
        if( channel != null && channel.isAvailable() )
        {
            ClientInChannelState newChannel = new ClientInChannelState( clientId, channelId, userId, channelListener );
            // A client views only one channel at a time. put() returns the state of the channel it
            // was in before, if any.
            ClientInChannelState oldChannel = clientsInChannel.put( clientId, newChannel );

            // Must follow put(), because setClientFocused() looks the client up in
            // clientsInChannel.
            setClientFocused( clientId, focused );

            if( oldChannel != null )
            {
                // The client no longer counts for the old channel's typing indicator, so that
                // indicator is recalculated.
                notifyWritingUsers( oldChannel.getChannelId() );

                // The blur time of the channel being left is recorded when it was never recorded
                // before, or when the client had that channel in focus.
                if( getChannelLastBlurred( newChannel.getUserId(), oldChannel.getChannelId() ) == null || oldChannel.isFocused() )
                {
                    recordBlurTime( clientId, oldChannel.getUserId(), oldChannel.getChannelId() );
                }
            }
            // Without an explicit target, the client resumes at the target message stored in the
            // user's metadata, or at the newest messages if none is stored.
            if( targetMessageId == null )
            {
                UserMetaData metaData = userMetaDataStore.getUserMetaData( newChannel.getUserId() );
                if( metaData == null )
                {
                    metaData = new UserMetaData();
                }
                targetMessageId = metaData.getChannelTargetMessageID( channelId );
            }
            // updateListOnlyOnChange is false here, so the joining client always receives a full
            // message list.
            applyTargetMessage( targetMessageId, newChannel, false, targetMessageId );

            // The members update and the typing update are sent after the message list, which
            // keeps the documented guarantee for the listener.
            channelListener.onMembersChanged( channelId );
            notifyWritingUsers( channelId );
            notifyChannelListeners( l -> l.channelJoined( newChannel ) );
            Persistence.getInstance().sendEvent( PersistenceEvent.forChangedClientInChannelState( PersistenceEventType.CHANGED_CLIENTINCHANNELSTATE,
                                                                                                  channelId, newChannel ) );
        }
        else
        {
            throw new ClientMessageException( CoWorkI18n.MSG_SERVER.getMsg( "error.channel.notavailable" ) );
        }

    }

    /**
     * Set the inChannelState and all clients of this user also to unfocused, remember the current time
     *
     * @param clientId the ID of the client to unfocus.
     * @param userId the user id.
     * @param channelId the channel to unfocus.
     */
    private void recordBlurTime( String clientId, GUID userId, GUID channelId )
    {
        Long previous;
        UserMetaData metaData = userMetaDataStore.getUserMetaData( userId );
        if( metaData == null )
        {
            metaData = new UserMetaData();
        }
        previous = metaData.getChannelLastSeen().get( channelId );
        if( previous == null )
        {
            previous = System.currentTimeMillis();
        }
        this.updateChannelLastBlurred( userId, channelId, previous );
    }

    /**
     * Get the current channel state of all client of the given user. The result is immutable, changes to the data has no effect to this instance.
     * 
     * @param userId the ID of the user to query.
     * @return the current channel states of the user.
     */
    public Set<ClientInChannelState> getClientsOfUser( @Nonnull GUID userId )
    {
        // Builds a new set on every call. Changing it has no effect on clientsInChannel.
        return clientsInChannel.values().stream().filter( s -> s.getUserId().equals( userId ) ).collect( Collectors.toSet() );
    }

    public ClientInChannelState getClientInChannelState( String clientID )
    {
        return clientsInChannel.get( clientID );
    }

    /**
     * Request to set the new target messageId for this client. The target message will define what messages are shown in the channel. If no target is
     * defined, the newest messages are shown.
     * 
     * @param targetMessageId the id of the (currently known) message that should be at center of reading. Use {@code null} for the newest messages.
     * @param clientId the client related to the client.
     */
    public void setClientTargetMessage( GUID targetMessageId, String clientId )
    {
        // A client that is not in any channel gives null, and applyTargetMessage() ignores it.
        applyTargetMessage( targetMessageId, clientsInChannel.get( clientId ), true, null );
    }

    /**
     * Set the target message for the channel, show added properties , is the list is changed/updated if needed and will set this message as
     * "last unread" message.
     * 
     * @param targetMessageId the new target message.
     * @param clientChannel the channel to set the message for.
     * @param updateListOnlyOnChange if true, the update is sent only to the channels viewer if the list changes or the channel has changed to
     *            unread/updated status.
     */
    private void applyTargetMessage( GUID targetMessageId, ClientInChannelState clientChannel, boolean updateListOnlyOnChange, GUID lastScrolledPosition )
    {
        // Null when the client id is not in any channel; in that case nothing is done.
        if( clientChannel != null )
        {
            UserMetaData metaData = userMetaDataStore.getUserMetaData( clientChannel.getUserId() );
            if( metaData == null )
            {
                metaData = new UserMetaData();
            }
            // The list is pushed on a target change only when updateListOnlyOnChange is set. When
            // it is not set, the block below sends it in any case.
            if( !Objects.equals( targetMessageId, clientChannel.getTargetMessageId() ) )
            {
                clientChannel.setTargetMessageId( targetMessageId );
                if( updateListOnlyOnChange )
                {
                    // send an always update for the one that have requested this (this update contains also the followed messages)
                    updateVisibleMessages( clientChannel, targetMessageId == null, lastScrolledPosition );
                }
            }

            if( !updateListOnlyOnChange )
            {
                // send an update at least to the one that has initiated this
                updateVisibleMessages( clientChannel, targetMessageId == null, lastScrolledPosition );
            }

            Long lastSeen = metaData.getChannelLastSeen().get( clientChannel.getChannelId() );
            CoWorkMessage targetMessage = null;
            // With a length of 1 at offset 0, this presumably resolves the message at the target,
            // or the newest message for a null target.
            List<GUID> targetIds = messageStore.getMessageIdRange( clientChannel.getChannelId(), targetMessageId, 0, 1 );
            if( !targetIds.isEmpty() )
            {
                targetMessage = messageStore.getMessage( clientChannel.getChannelId(), targetIds.get( 0 ) );
            }
            // If nothing resolves, the stored target is cleared, and last-seen and read state are
            // left unchanged.
            if( targetMessage == null )
            {
                saveChannelTargetMessage( clientChannel, metaData, null );
                return;
            }
            // Last-seen only moves forward. Scrolling back to an older message never lowers it.
            if( lastSeen == null || targetMessage.getCreated() > lastSeen )
            {
                metaData.putChannelLastSeen( clientChannel.getChannelId(), targetMessage.getCreated() );
                userMetaDataStore.saveUserMetaData( clientChannel.getUserId(), metaData );
                Persistence.getInstance().sendEvent( PersistenceEvent.forChangedUserMetaData( PersistenceEventType.USER_METADATA, clientChannel.getUserId() ) );
            }

            // Finds the newest message id, which is compared with the resolved target to detect
            // that the client has reached the end.
            List<GUID> lastIds = messageStore.getMessageIdRange( clientChannel.getChannelId(), null, 0, 1 );
            if( lastIds.isEmpty() )
            {
                saveChannelTargetMessage( clientChannel, metaData, null );
                return;
            }
            // At the newest message the stored target is cleared, so the next join opens at the
            // end instead of at a fixed message.
            if( lastIds.get( 0 ).equals( targetMessage.getId() ) )
            {
                saveChannelTargetMessage( clientChannel, metaData, null );

                // Only a focused client reading the end clears the blur marker and marks the
                // channel read. An unfocused client at the end does not.
                if( clientChannel.isFocused() )
                {
                    // mark the channel as read on other clients of this user

                    if( metaData.getChannelLastBlurred().containsKey( clientChannel.getChannelId() ) )
                    {
                        updateChannelLastBlurred( clientChannel.getUserId(), clientChannel.getChannelId(), null );
                    }
                    // Every open client of the same user is told that the channel is read,
                    // including clients that are currently in another channel.
                    for( ClientInChannelState context : clientsInChannel.values() )
                    {
                        if( context.getUserId().equals( clientChannel.getUserId() ) )
                        {
                            try( ClientInChannelStateScope scope = new ClientInChannelStateScope( context ) )
                            {
                                context.getChannelListener().channelSetUnread( clientChannel.getChannelId(), false, 0 );
                            }
                        }
                    }

                    // Other nodes repeat the channelSetUnread(false) for their local clients of
                    // this user.
                    Persistence.getInstance().sendEvent( PersistenceEvent.forChannelReadForUserId( PersistenceEventType.USER_SET_CHANNEL_READ,
                                                                                                   clientChannel.getUserId(), clientChannel.getChannelId() ) );
                }

            }
            else
            {
                // A client that has not reached the end keeps its position as the stored target
                // message for the next join.
                saveChannelTargetMessage( clientChannel, metaData, targetMessage.getId() );
            }
        }
    }

    /**
     * Store the current target message ( and save in metadata if it has changed).
     * 
     * @param clientChannel the current channel for this client.
     * @param metaData the meta data.
     * @param targetMessageId the new target message. Use null for the newest message.
     */
    private void saveChannelTargetMessage( ClientInChannelState clientChannel, UserMetaData metaData, GUID targetMessageId )
    {
        // Writes and broadcasts only when the stored target actually differs. This avoids a
        // metadata save on every scroll event.
        if( !Objects.equals( metaData.getChannelTargetMessageID( clientChannel.getChannelId() ), targetMessageId ) )
        {
            metaData.saveChannelTargetMessage( clientChannel.getChannelId(), targetMessageId );
            userMetaDataStore.saveUserMetaData( clientChannel.getUserId(), metaData );
            Persistence.getInstance().sendEvent( PersistenceEvent.forChangedUserMetaData( PersistenceEventType.USER_METADATA, clientChannel.getUserId() ) );
        }
    }

    /**
     * Make sure the client has the correct update list set.
     * 
     * @param clientChannel the channel to send the the update to.
     * @param forceUpdate If true, ensure that the client has the newest list of the client.
     */
    private void updateVisibleMessages( ClientInChannelState clientChannel, boolean forceUpdate, GUID lastScrolledPosition )
    {
        GUID targetId = clientChannel.getTargetMessageId();
        GUID channelId = clientChannel.getChannelId();
        // The window requested is 100 messages before the target and 102 ids in total from there.
        // The surplus tells whether the list reaches the first or last message, and is trimmed
        // before sending.
        List<GUID> visibleMessages = messageStore.getMessageIdRange( channelId, targetId, -100, 102 );
        if( !visibleMessages.isEmpty() )
        {
            boolean returnedLastMessage;
            boolean returnedFirstMessage;
            List<GUID> oldVisibleMessages = clientChannel.getVisibleMessageIds();
            // The untrimmed list is stored as the client's visible ids, before entries are removed
            // below.
            clientChannel.setVisibleMessageIds( visibleMessages );
            // With a null target the window is anchored at the newest message, so there can be no
            // newer messages.
            if( targetId == null )
            {
                returnedLastMessage = true;
                // These two flags become the listener's returnedFirstMessage and
                // returnedLastMessage. Fewer than 100 ids means the start of the channel was
                // reached; otherwise the extra oldest id is dropped.
                returnedFirstMessage = visibleMessages.size() < 100;
                if( !returnedFirstMessage )
                {
                    visibleMessages.remove( 0 );
                }
            }
            else
            {
                // Example: with the target at index 100 in 202 ids, 100 older ids were found, so
                // the extra oldest one is dropped. There are also 102 ids from the target onward,
                // so the extra newest one is dropped and 200 ids remain.
                int targetPos = visibleMessages.indexOf( targetId );
                returnedLastMessage = visibleMessages.size() - targetPos != 102;
                returnedFirstMessage = targetPos < 100;
                if( !returnedFirstMessage )
                {
                    visibleMessages.remove( 0 );
                }
                if( !returnedLastMessage )
                {
                    visibleMessages.remove( visibleMessages.size() - 1 );
                }
            }

            // do not send the following messages, it is identically to the previous one
            if( !forceUpdate )
            {
                // Nothing is sent when an unforced update would give the client the same list and
                // the client already holds every message in it.
                if( oldVisibleMessages != null && oldVisibleMessages.equals( visibleMessages ) )
                {
                    Set<GUID> knownMessages = clientChannel.getKnownMessages();
                    if( knownMessages != null && knownMessages.containsAll( visibleMessages ) )
                    {
                        return;
                    }
                }
            }

            // A scroll position that is no longer in the list is dropped, and the client is forced
            // to redraw.
            if( lastScrolledPosition != null && !visibleMessages.contains( lastScrolledPosition ) )
            {
                lastScrolledPosition = null;
                forceUpdate = true;
            }

            // Full message objects are sent only for ids that are new in the list or that the
            // client no longer has. For example, refreshUnreadState() removes edited ids from
            // knownMessages so that they are sent again.
            Set<CoWorkMessage> followingMessages = visibleMessages.stream().filter( id -> {
                return oldVisibleMessages == null || !oldVisibleMessages.contains( id ) || !clientChannel.getKnownMessages().contains( id );
            } ).map( id -> {
                return getMessage( channelId, id );
            } ).collect( Collectors.toSet() );
            // Messages that no longer resolve are skipped, so a deleted id is never recorded as
            // known.
            followingMessages.forEach( m -> {
                if( m != null )
                {
                    clientChannel.getKnownMessages().add( m.getId() );
                }
            } );

            // The listener is called inside the scope of the target client, so per-client code
            // resolves that client.
            try( ClientInChannelStateScope scope = new ClientInChannelStateScope( clientChannel ) )
            {
                clientChannel.getChannelListener().onMessageListChanged( clientChannel.getChannelId(), visibleMessages, followingMessages,
                                                                         lastScrolledPosition, returnedFirstMessage, returnedLastMessage, forceUpdate );
            }
        }
        else
        {
            // send a update anyway, that there are no messages
            try( ClientInChannelStateScope scope = new ClientInChannelStateScope( clientChannel ) )
            {
                // An empty channel still produces an event, with both ends reached and a forced
                // redraw.
                clientChannel.getChannelListener().onMessageListChanged( clientChannel.getChannelId(), Collections.emptyList(), Collections.emptySet(),
                                                                         null, true, true, true );
            }
        }
    }

    /**
     * Get a list of messages that are related to the provided message. The list is limited in size.
     * 
     * @param channelId the const id of the channel that contains the mssages.
     * @param targetMessageId the center message of the result.
     * @return list of the visible messages for the given target.
     * @see ChannelListener#onMessageListChanged(GUID, List, Set, GUID, boolean, boolean, boolean) the current message list is send to the listener.
     */
    public List<CoWorkMessage> getMessagesInChannel( GUID channelId, GUID targetMessageId )
    {
        // The window requested here (-99, 101) differs from the one updateVisibleMessages() uses
        // and is returned untrimmed. Messages that no longer exist appear as null entries.
        List<GUID> visibleMessages = messageStore.getMessageIdRange( channelId, targetMessageId, -99, 101 );
        if( !visibleMessages.isEmpty() )
        {
            return visibleMessages.stream().map( m -> getMessage( channelId, m ) ).collect( Collectors.toList() );
        }
        return Collections.emptyList();
    }

    /**
     * Leave a channel by a client.
     * 
     * @param clientId the client related to the client.
     */
    public void leaveChannel( String clientId )
    {
        // Leaving when the client is in no channel does nothing.
        ClientInChannelState clientChannel = clientsInChannel.remove( clientId );
        if( clientChannel != null )
        {
            notifyWritingUsers( clientChannel.getChannelId() );
            // The same rule as in joinChannel(): a blur time is recorded if none exists or if the
            // client had the channel in focus.
            if( getChannelLastBlurred( clientChannel.getUserId(), clientChannel.getChannelId() ) == null || clientChannel.isFocused() )
            {
                recordBlurTime( clientId, clientChannel.getUserId(), clientChannel.getChannelId() );
            }
            notifyChannelListeners( l -> l.channelLeft( clientChannel ) );
            notifyWritingUsers( clientChannel.getChannelId() );
            Persistence.getInstance().sendEvent( PersistenceEvent.forChangedClientInChannelState( PersistenceEventType.DELETE_CLIENTINCHANNELSTATE,
                                                                                                  clientChannel.getChannelId(), clientChannel ) );
        }

    }

    /**
     * Save the state of a user and broadcast it to all clients of this user.
     * 
     * @param userStatus the new state of the user.
     */
    public void saveUserStatus( UserStatus userStatus )
    {
        // Flags stored before are added to the flags of the new status, so saving a status never
        // drops a flag. Flags can only be added here, not removed.
        UserStatus old = CoWorkManager.getInstance().getUserStatus( userStatus.getId() );
        if( old != null )
            userStatus.getFlags().addAll( old.getFlags() );
        userStatusStore.saveUserStatus( userStatus );
        // Member lists are refreshed before the own-status broadcast, on this node and, through
        // the event, on the others.
        refreshMemberState( userStatus.getId() );
        broadcastUserStatus( userStatus.getId() );
        Persistence.getInstance().sendEvent( PersistenceEvent.forChangedUserState( PersistenceEventType.SAVE_USERSTATUS, userStatus.getId() ) );
    }

    /**
     * Sends the effective status to all connected clients of that user. A user without stored
     * status is treated as online.
     */
    private void broadcastUserStatus( GUID userId )
    {
        UserStatus userStatus = getUserStatus( userId );
        if( userStatus == null )
        {
            userStatus = new UserStatus( userId, OnlineStatus.online, null, null );
        }
        // A copy is sent, so the idle adjustment below never changes the stored status.
        final UserStatus sendStatus = new UserStatus( userId, userStatus.getStatus(), userStatus.getCustomStatus(), userStatus.getFlags() );
        // While idle, online is shown as away. Away, dnd and the other states are kept, and only
        // the idle flag is set.
        if( userStatus.isIdle() )
        {
            // force idle always bring the online state to 'away'
            sendStatus.setIdle( true );
            if( sendStatus.getStatus() == OnlineStatus.online )
            {
                sendStatus.setStatus( OnlineStatus.away );
            }
        }
        Set<String> clientIds = connectedClientsByUser.get( userId );
        if( clientIds != null )
        {
            clientIds.forEach( clientId -> {
                WebSocketEventHandler.getInstance().sendEvent( clientId, () -> {
                    return new WebSocketEventData( "cowork.currentuserstatus", sendStatus );
                } );
            } );
        }
    }

    /**
     * Calls isMemberOfChannel() once for every open client, which reads channel and group data
     * each time.
     */
    private void refreshMemberState( GUID userId )
    {
        for( ClientInChannelState value : clientsInChannel.values() )
        {
            GUID channelId = value.getChannelId();
            if( isMemberOfChannel( channelId, userId ) )
            {
                try( ClientInChannelStateScope scope = new ClientInChannelStateScope( value ) )
                {
                    value.getChannelListener().onMembersChanged( channelId );
                }
            }
        }
    }

    /**
     * Notify all clients listing on this channel, that some status of members has changed.
     * 
     * @param channelId the channel that contain the changes.
     */
    public void sendMembersChangedInChannel( GUID channelId )
    {
        for( ClientInChannelState value : clientsInChannel.values() )
        {
            if( channelId.equals( value.getChannelId() ) )
            {
                try( ClientInChannelStateScope scope = new ClientInChannelStateScope( value ) )
                {
                    value.getChannelListener().onMembersChanged( channelId );
                }
            }
        }
    }

    /**
     * Check if a user is a member of a channel, if not member it is not allowed for the user to join this channel. The user can have the access right if
     * - the channel is set to inherit the team membership, and the user if (in)direct member of the team - the user is a direct member of the channel -
     * the user is in a group that is (in)direct member of the team and indirect of the channel. An indirect membership is defined by: users in the group
     * see that group directly as member.
     * 
     * @param channelID the id of the channel to check.
     * @param userAccountID the id of the user.
     * @return false if the user is not allowed to see that channel.
     */
    public boolean isMemberOfChannel( GUID channelID, GUID userAccountID )
    {
        CoWorkChannel channel = getChannel( channelID );
        if( channel != null )
        {
            // The member sets are narrowed with retainAll below. This relies on the getters
            // returning copies; otherwise the stored channel or team membership would be modified.
            Set<GUID> channelGroups = channel.getMemberGroupIds();
            Set<GUID> channelUsers = channel.getMemberUserIds();

            boolean useTeamMembers = channel.isMembersInherited();
            // Inherited membership is taken from the team, and only if the team is visible to this
            // user. If it is not, the channel's own lists are used.
            if( useTeamMembers )
            {
                CoWorkTeam team = getTeam( channel.getTeamId(), userAccountID );
                if( team != null )
                {
                    channelGroups = team.getMemberGroupIds();
                    channelUsers = team.getMemberUserIds();
                }
            }
            if( channelUsers.contains( userAccountID ) )
                return true;
            // Group membership counts when the user is in at least one member group. The group
            // lookup is made with the flags passed here (false, true).
            channelGroups.retainAll( UserGroupManager.getInstance().getGroupsForUser( userAccountID, false, true ).stream().map( UserGroupInfo::getID ).collect( Collectors.toSet() ) );
            if( !channelGroups.isEmpty() )
                return true;
        }
        return false;
    }

    /**
     * Get the current status of a user, which is saved on server side.
     * <p>
     * This method ignores if the current user is online or not.
     * 
     * @param userAccountID getting the status of this user.
     * @return the stored user status or null, the provided used did never save something.
     */
    public UserStatus getUserStatus( @Nonnull GUID userAccountID )
    {
        return userStatusStore.getUserStatus( userAccountID );
    }

    /**
     * Change the text of the provided message (not further content is changed!)
     * 
     * @param channelID the id of the channel.
     * @param messageID the id of the message to change.
     * @param updatedText the new text of the message.
     */
    public void updateMessage( GUID channelID, GUID messageID, String updatedText )
    {
        CoWorkMessage oldMessage = messageStore.getMessage( channelID, messageID );
        if( oldMessage != null )
        {
            // Only the text is replaced. Author, parent, creation time, attachments and reactions
            // are carried over from the stored message.
            CoWorkMessage newMessage = new CoWorkMessage( messageID, oldMessage.getUserId(), oldMessage.getParentId(), updatedText, oldMessage.getCreated(),
                                                          oldMessage.getAttachmentsIds(), oldMessage.getReactions() );

            // The before-listeners see the change before it is stored, and the after-listeners
            // only once it has been stored and indexed.
            notifyMessageListeners( l -> l.beforeMessageChanged( channelID, newMessage, oldMessage ) );
            messageStore.updateMessage( channelID, newMessage );
            searchIndexer.messageChanged( channelID, newMessage, oldMessage );
            refreshUnreadState( channelID, messageID );
            // With the old message passed in, only users newly mentioned by the edit are notified.
            sendMentionNotifications( channelID, newMessage, oldMessage );
            notifyMessageListeners( l -> l.messageChanged( channelID, newMessage, oldMessage ) );
            Persistence.getInstance().sendEvent( PersistenceEvent.forChangedMessage( PersistenceEventType.UPDATE_MSG, channelID, oldMessage.getUserId(),
                                                                                     oldMessage.getId() ) );
        }
    }

    /**
     * Change the provided message. Currently only the message text is allowed to change. Changing lists of attachments must use
     * {@link #deleteAttachment(GUID, GUID, GUID)}.
     * 
     * @param channelID the id of the channel.
     * @param newMessage the new message settings to store.
     */
    public void updateMessage( GUID channelID, CoWorkMessage newMessage )
    {
        if( newMessage != null )
        {
            // An unknown message id is ignored without an error.
            CoWorkMessage oldMessage = messageStore.getMessage( channelID, newMessage.getId() );
            if( oldMessage != null )
            {
                notifyMessageListeners( l -> l.beforeMessageChanged( channelID, newMessage, oldMessage ) );
                messageStore.updateMessage( channelID, newMessage );
                searchIndexer.messageChanged( channelID, newMessage, oldMessage );
                refreshUnreadState( channelID, newMessage.getId() );
                sendMentionNotifications( channelID, newMessage, oldMessage );
                notifyMessageListeners( l -> l.messageChanged( channelID, newMessage, oldMessage ) );
                Persistence.getInstance().sendEvent( PersistenceEvent.forChangedMessage( PersistenceEventType.UPDATE_MSG, channelID, newMessage.getUserId(),
                                                                                         newMessage.getId() ) );
            }
        }
    }

    /**
     * Delete the given message.
     * 
     * @param channelId the id of the channel.
     * @param messageID the id of the message to delete.
     * @see #deleteAttachment(GUID, GUID, GUID) to delete a single attachment from a message, which is can the case converting a attachment-message to a
     *      pure text message.
     */
    public void deleteMessage( GUID channelId, GUID messageID )
    {
        CoWorkMessage oldMessage = messageStore.getMessage( channelId, messageID );
        if( oldMessage != null )
        {
            notifyMessageListeners( l -> l.beforeMessageDeleted( channelId, oldMessage ) );
            // The search entry is removed while the message still exists, and the attachments are
            // removed before the message itself.
            searchIndexer.beforeMessageDeleted( channelId, oldMessage );
            List<GUID> attachmentsIds = oldMessage.getAttachmentsIds();
            // A message without attachments has a null list.
            if( attachmentsIds != null )
            {
                attachmentsIds.forEach( id -> {
                    attachmentStore.deleteAttachment( channelId, id );
                } );
            }
            messageStore.deleteMessage( channelId, messageID );
            // Run after the delete, so clients in the channel drop the id and the unread state is
            // recalculated without it.
            refreshUnreadState( channelId, messageID );
            notifyMessageListeners( l -> l.messageDeleted( channelId, oldMessage ) );
            Persistence.getInstance().sendEvent( PersistenceEvent.forChangedMessage( PersistenceEventType.DELETE_MSG, channelId, oldMessage.getUserId(),
                                                                                     messageID ) );
        }
    }

    /**
     * Delete an attachment from a message. If this was the only content of the message, the whole message is deleted.
     * 
     * @param channelId the id of the channel.
     * @param messageID the id of the message that contain the attachment to delete.
     * @param attachmentID the ID of the attachment to delete.
     * @see #deleteMessage(GUID, GUID) to delete a complete message.
     */
    public void deleteAttachment( GUID channelId, GUID messageID, GUID attachmentID )
    {
        CoWorkMessage oldMessage = messageStore.getMessage( channelId, messageID );
        if( oldMessage != null )
        {
            List<GUID> attachmentsIds = oldMessage.getAttachmentsIds();
            if( attachmentsIds != null )
            {
                // A copy is taken, so the stored message keeps its list until it is updated.
                List<GUID> changedIds = new ArrayList<GUID>( attachmentsIds );
                // Nothing happens if the attachment is not part of this message.
                if( changedIds.remove( attachmentID ) )
                {

                    // The message survives only if it keeps another attachment or has text.
                    // Removing the last attachment of a message without text deletes the whole
                    // message.
                    if( !changedIds.isEmpty() || !StringFunctions.isEmpty( oldMessage.getText() ) )
                    {
                        CoWorkMessage changedMessage = new CoWorkMessage( oldMessage.getId(), oldMessage.getUserId(), oldMessage.getParentId(),
                                                                          oldMessage.getText(), oldMessage.getCreated(), changedIds,
                                                                          oldMessage.getReactions() );
                        notifyMessageListeners( l -> l.beforeMessageChanged( channelId, changedMessage, oldMessage ) );
                        // The attachment data is deleted before the message is updated, and after
                        // the before-change listeners have run.
                        attachmentStore.deleteAttachment( channelId, attachmentID );

                        messageStore.updateMessage( channelId, changedMessage );
                        searchIndexer.messageChanged( channelId, changedMessage, oldMessage );
                        refreshUnreadState( channelId, changedMessage.getId() );
                        notifyMessageListeners( l -> l.messageChanged( channelId, changedMessage, oldMessage ) );
                        Persistence.getInstance().sendEvent( PersistenceEvent.forChangedMessage( PersistenceEventType.UPDATE_MSG, channelId,
                                                                                                 changedMessage.getUserId(), changedMessage.getId() ) );
                    }
                    else
                    {
                        notifyMessageListeners( l -> l.beforeMessageDeleted( channelId, oldMessage ) );
                        searchIndexer.beforeMessageDeleted( channelId, oldMessage );
                        attachmentStore.deleteAttachment( channelId, attachmentID );
                        messageStore.deleteMessage( channelId, messageID );
                        refreshUnreadState( channelId, messageID );
                        notifyMessageListeners( l -> l.messageDeleted( channelId, oldMessage ) );
                        Persistence.getInstance().sendEvent( PersistenceEvent.forChangedMessage( PersistenceEventType.DELETE_MSG, channelId,
                                                                                                 oldMessage.getUserId(), messageID ) );
                    }
                }
            }
        }
    }

    /**
     * Add content to a channel as current user.
     * 
     * @param clientId the ID (SessionId) of the client that should not be changed before setting to the new state.
     * @param channelId the ID of the channel to modify.
     * @param senderId the ID of the user that sends the message.
     * @param parentMessageId if not null, the new message is a reply to this message.
     * @param textContent the text of the message.
     * @param attachmentIds list of attachments of the message.
     * @return the saved message
     */
    public CoWorkMessage addMessage( String clientId, GUID channelId, GUID senderId, @Nullable GUID parentMessageId, String textContent,
                                     List<GUID> attachmentIds )
    {
        // A message needs text or at least one attachment.
        if( StringFunctions.isEmpty( textContent ) && (attachmentIds == null || attachmentIds.isEmpty()) )
            throw new ClientMessageException( CoWorkI18n.MSG_SERVER.getMsg( "error.message.nocontent" ) );
        // The id and creation time come from this constructor. The message stored and returned is
        // this same instance.
        CoWorkMessage newMessage = new CoWorkMessage( senderId, textContent );
        // An empty attachment list is not stored, so the message keeps the attachment value of a
        // message without attachments.
        if( attachmentIds != null && !attachmentIds.isEmpty() )
        {
            newMessage.setAttachmentsIds( attachmentIds );
        }
        newMessage.setParentId( parentMessageId );
        // Listeners may veto or adjust the message before it is saved, depending on their
        // implementation.
        notifyMessageListeners( l -> l.beforeMessageAdded( channelId, newMessage ) );
        messageStore.saveMessage( channelId, newMessage );
        searchIndexer.messageAdded( channelId, newMessage );

        if( clientId != null )
        {
            // with a new message, the target need to be reset
            ClientInChannelState clientData = clientsInChannel.get( clientId );
            // The sending client jumps to the newest message, which includes its own message.
            if( clientData != null )
            {
                clientData.setTargetMessageId( null );
            }
        }

        // This has to run after the target is reset, so the sender's list is anchored at the end
        // and the sender is not marked unread.
        notifyUnreadChannel( channelId, senderId, clientId );
        sendMentionNotifications( channelId, newMessage, null );
        notifyMessageListeners( l -> l.messageAdded( channelId, newMessage ) );
        Persistence.getInstance().sendEvent( PersistenceEvent.forChangedMessage( PersistenceEventType.ADD_MSG, channelId, senderId, newMessage.getId() ) );
        // Link previews are created last, after the message has been stored and broadcast.
        CoWorkAttachmentUtils.createLinkPreviews( clientId, channelId, newMessage );
        return newMessage;
    }

    /**
     * Add a system message to the chat. User information is not set. The date is the date on CoWork-Server side.
     * 
     * @param channelId the ID of the channel to modify.
     * @param textContent the text of the message.
     * @return the saved message
     */
    public CoWorkMessage addSystemMessage( GUID channelId, String textContent )
    {
        // A system message has no author and no parent. Its id comes from generateSortableGuid()
        // and its created and modified times are taken from the server clock.
        CoWorkMessage newMessage = new CoWorkMessage( CoWorkMessage.generateSortableGuid(), null, CoWorkMessage.MessageType.SYSTEM, null, textContent,
                                                      System.currentTimeMillis(), System.currentTimeMillis(), null, null );
        notifyMessageListeners( l -> l.beforeMessageAdded( channelId, newMessage ) );
        messageStore.saveMessage( channelId, newMessage );
        searchIndexer.messageAdded( channelId, newMessage );

        // With both sender and client null, notifyUnreadChannel() never marks the channel unread
        // for a system message. The message lists are still updated.
        notifyUnreadChannel( channelId, (GUID)null, (String)null );
        notifyMessageListeners( l -> l.messageAdded( channelId, newMessage ) );
        Persistence.getInstance().sendEvent( PersistenceEvent.forChangedMessage( PersistenceEventType.ADD_MSG, channelId, null, newMessage.getId() ) );
        return newMessage;
    }

    /**
     * This method provide thread save access to some message. The method will call {@link CoWorkMessage#toggleReaction(String, GUID)} with the
     * provided value.
     * <p>
     * If a reaction is added and the username of the message do not match the {@code reactingUserId}, then a notification is added for the other
     * user.
     * 
     * @param channelId the channel that cotains the message.
     * @param messageId the id of the message.
     * @param reactingUserId the current user, or {@code null} for the bot.
     * @param reaction the reaction (the short name od the reaction) to toggle.
     * @return true if the result is that a reaction is added, false if a reaction is removed.
     */
    public boolean toggleReaction( GUID channelId, GUID messageId, GUID reactingUserId, String reaction )
    {
        boolean added = false;
        // Locks on the given GUID instance. Only callers that pass the same instance are
        // serialised by this block.
        synchronized( messageId )
        {
            CoWorkMessage message = getMessage( channelId, messageId );
            if( message != null )
            {
                // Toggles this user's reaction in place on the message that getMessage() returned.
                // The message is then stored again.
                added = message.toggleReaction( reaction, reactingUserId );
                messageStore.updateMessage( channelId, message );
                refreshUnreadState( channelId, messageId );
                Persistence.getInstance().sendEvent( PersistenceEvent.forChangedMessage( PersistenceEventType.UPDATE_MSG, channelId, message.getUserId(),
                                                                                         message.getId() ) );
                // Only adding a reaction notifies the author. Removing one does not.
                if( added )
                    notifyReaction( reactingUserId, reaction, channelId, message );
            }
        }
        return added;
    }

    private void notifyMessageListeners( Consumer<CoWorkMessageListener> eventSender )
    {
        // The listener list is resolved once and cached. Extensions that appear later are not
        // seen.
        List<CoWorkMessageListener> listener = messageListeners;
        if( listener == null )
        {
            listener = DynamicExtensionManager.getInstance().get( CoWorkMessageListener.class );
            messageListeners = listener;
        }
        // Listener calls are serialised on the manager instance. A listener that blocks here
        // delays every other event dispatch.
        synchronized( this )
        {
            listener.forEach( eventSender::accept );
        }
    }

    private void notifyChannelListeners( Consumer<CoWorkChannelListener> eventSender )
    {
        List<CoWorkChannelListener> listener = channelListeners;
        if( listener == null )
        {
            listener = DynamicExtensionManager.getInstance().get( CoWorkChannelListener.class );
            channelListeners = listener;
        }
        synchronized( this )
        {
            listener.forEach( eventSender::accept );
        }
    }

    private void notifyConnectedListeners( Consumer<CoWorkConnectedListener> eventSender )
    {
        List<CoWorkConnectedListener> listener = connectedListeners;
        if( listener == null )
        {
            listener = DynamicExtensionManager.getInstance().get( CoWorkConnectedListener.class );
            connectedListeners = listener;
        }
        synchronized( this )
        {
            listener.forEach( eventSender::accept );
        }
    }

    private void notifyReaction( @Nullable GUID reactingUserId, @Nonnull String reaction, @Nonnull GUID channelId, @Nonnull CoWorkMessage message )
    {
        // if message have no userId or the message user (=receiver) has done the reaction -> do not send a noitification
        if( message.getUserId() == null || Objects.equals( message.getUserId(), reactingUserId ) )
            return;
        UserStatus status = getUserStatus( message.getUserId() );
        // Users with dnd status get no reaction notifications.
        if( status != null && status.getStatus().equals( OnlineStatus.dnd ) )
            return;

        boolean inCowork = false;
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        if( request != null )
        {
            PluginServlet servlet = PluginDispatcherServlet.getRootServlet( request );
            if( servlet != null )
            {
                // Links are relative to /cowork when the current request already runs inside it;
                // otherwise the cowork/ prefix is added.
                inCowork = "/cowork".equals( servlet.getPathSpec() );
            }
        }

        // The text is built in the receiver's user scope, so the messages come in the receiver's
        // language.
        try( UserAccountScope scope = UserAccountScope.create( message.getUserId() ) )
        {
            String username = null;
            // A null reacting user is the bot. An account that no longer exists gives a null name
            // in the text.
            if( reactingUserId != null )
            {
                UserAccount account = UserManager.getInstance().getUserAccount( reactingUserId );
                if( account != null )
                {
                    username = account.getDisplayName();
                }
            }
            else
            {
                username = CoWorkI18n.MSG_CLIENT.getMsg( "cowork.username.bot" );
            }
            Notification notification = new Notification( CoWorkI18n.MSG_SERVER.getMsg( "cowork.reaction.notification.title", username ),
                                                          CoWorkI18n.MSG_SERVER.getMsg( "cowork.reaction.notification.message", username,
                                                                                        EmojiData.getCharacterForShortName( reaction ) ) );
            // The message id is used as the notification id, so further reactions to the same
            // message share one id.
            notification.setId( message.getId() );
            String targetUrl = "channel/" + channelId.toString() + "/message/" + message.getId();
            if( !inCowork )
                targetUrl = "cowork/" + targetUrl;
            notification.setTargetUrl( targetUrl );
            notification.setGroupingKey( "cowork.reactions" );
            notification.setCritical( true );
            NotificationManager.getInstance().sendNotification( message.getUserId(), notification );
        }
    }

    private Set<GUID> collectNotifiedUsers( @Nonnull CoWorkChannel channel, @Nonnull CoWorkMessage message )
    {
        Set<GUID> addressees = new HashSet<>();
        GUID channelID = channel.getId();

        // The author of the parent message is notified of a reply, unless the replier is that
        // author.
        GUID parentMessage = message.getParentId();
        if( parentMessage != null )
        {
            CoWorkMessage parentMSG = getMessage( channelID, parentMessage );
            if( parentMSG != null )
            {
                GUID parentUserID = parentMSG.getUserId();
                if( parentUserID != null && !parentUserID.equals( message.getUserId() ) )
                {
                    addressees.add( parentUserID );
                }
            }
        }

        String messageText = message.getText();
        if( !StringFunctions.isEmpty( messageText ) )
        {
            Set<GUID> members = null;
            // In a direct message every text message notifies all other members, and mention
            // tokens are not looked at.
            if( channel.getTeamId().equals( DIRECTMESSAGE_TEAM_ID ) )
            {
                members = channel.getAllMemberIds();
                // Removing the author from this set relies on getAllMemberIds() returning a copy.
                members.remove( message.getUserId() );
                addressees.addAll( members );
            }
            else
            {
                Map<String, String> tokens = null;
                try
                {
                    tokens = CoWorkMarkDownHelper.extractMentionTokens( messageText );
                }
                catch( Throwable th )
                {
                    LOGGER.error( "Error formatting message for sending notifications: '" + messageText + "'" );
                    LOGGER.error( th );
                }
                if( tokens != null && !tokens.isEmpty() )
                {
                    // @channel:all takes precedence over @channel:online. Only one of them is
                    // applied.
                    if( tokens.containsKey( "@channel:all" ) )
                    {
                        members = channel.getAllMemberIds();
                        addressees.addAll( members );
                    }
                    else if( tokens.containsKey( "@channel:online" ) )
                    {
                        List<MemberStatusGroup> users = getUsersInChannel( channelID );
                        for( MemberStatusGroup group : users )
                        {
                            // Relies on the grouping whose key is "online". Members in other
                            // groups, such as away, are not notified. The online list is also
                            // subject to the 1000 member cap of getUsersInChannel().
                            if( "online".equals( group.getKey() ) )
                            {
                                for( MemberStatus userStatus : group.getMembers() )
                                {
                                    addressees.add( userStatus.getId() );
                                }
                            }
                        }
                    }
                    for( String token : tokens.keySet() )
                    {
                        if( token.startsWith( "@user:" ) )
                        {
                            // 6 is the length of "@user:". An id that GUID.valueOf cannot parse
                            // throws here and ends the collection.
                            GUID userID = GUID.valueOf( token.substring( 6 ) );
                            if( members == null )
                            {
                                members = channel.getAllMemberIds();
                            }
                            // A mentioned user who is not a member of the channel is not notified.
                            if( members.contains( userID ) )
                            {
                                addressees.add( userID );
                            }
                        }
                        if( token.startsWith( "@group:" ) )
                        {
                            // 7 is the length of "@group:". A group id that no longer resolves is
                            // skipped.
                            UserGroupInfo group = UserGroupManager.getInstance().getGroup( GUID.valueOf( token.substring( 7 ) ) );
                            if( group != null )
                            {
                                if( members == null )
                                {
                                    members = channel.getAllMemberIds();
                                }
                                // only group members that are also channel members are allowed to be noticed for this channel
                                Set<GUID> filteredMembers = new HashSet<>( group.getMemberIDs() );
                                filteredMembers.retainAll( members );
                                addressees.addAll( filteredMembers );
                            }
                        }
                    }
                }
            }
        }
        return addressees;
    }

    /**
     * Sends mention and reply notifications for a new or edited message. Recipients who are
     * looking at the channel, the sender and dnd users are left out.
     */
    private void sendMentionNotifications( @Nonnull GUID channelId, @Nonnull CoWorkMessage message, @Nullable CoWorkMessage previousMessage )
    {
        CoWorkChannel channel = getChannel( channelId );
        if( channel == null )
            return;

        boolean inCowork = false;
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        if( request != null )
        {
            PluginServlet servlet = PluginDispatcherServlet.getRootServlet( request );
            if( servlet != null )
            {
                inCowork = "/cowork".equals( servlet.getPathSpec() );
            }
        }

        // send notifications to users than miss this mention
        GUID senderUserAccount = message.getUserId();
        Set<GUID> addressees = collectNotifiedUsers( channel, message );
        if( previousMessage != null )
        {
            Set<GUID> addresseesPrevious = collectNotifiedUsers( channel, previousMessage );
            // For an edit, only users who were not addressed before are notified. This avoids a
            // second notification for a mention that did not change.
            addressees.removeAll( addresseesPrevious );
        }

        if( !addressees.isEmpty() )
        {
            for( GUID user : addressees )
            {
                if( user.equals( senderUserAccount ) )
                    continue; // the current user has done the mention -> no send a notification to this user
                Set<ClientInChannelState> clientsInChannels = getClientsOfUser( user );
                if( clientsInChannels != null && !clientsInChannels.isEmpty() )
                {
                    boolean channelFocused = false;
                    for( ClientInChannelState client : clientsInChannels )
                    {
                        // A recipient who has the channel focused and not idle on any client sees
                        // the message directly and is skipped.
                        if( channelId.equals( client.getChannelId() ) && client.isFocused() && !client.isIdle() )
                        {
                            channelFocused = true;
                            break;
                        }
                    }
                    if( channelFocused )
                    {
                        // the user has the channel in focus -> do not send a notification
                        continue;
                    }
                }
                try( UserAccountScope scope = UserAccountScope.create( user ) )
                {
                    String title = channel.getDisplayName();
                    String senderName = null;
                    if( senderUserAccount != null )
                    {
                        UserAccount userAccount = UserManager.getInstance().getUserAccount( senderUserAccount );
                        if( userAccount != null )
                        {
                            senderName = userAccount.getDisplayName();
                        }
                    }
                    else
                    {
                        senderName = CoWorkI18n.MSG_CLIENT.getMsg( "cowork.username.bot" );
                    }
                    // In a direct message the title gets the sender only if the sender name
                    // differs from the channel display name, so the name is not shown twice.
                    if( channel.getTeamId().equals( DIRECTMESSAGE_TEAM_ID ) )
                    {
                        if( senderName != null && !senderName.trim().isEmpty() && !senderName.equals( title ) )
                        {
                            title = senderName + " (" + title + ")";
                        }
                    }
                    else
                    {
                        if( !StringFunctions.isEmpty( senderName ) )
                        {
                            title = senderName + " (" + title + ")";
                        }
                    }
                    Notification notification = new Notification( title, message.getPlainText() );
                    notification.setId( message.getId() );
                    String targetUrl = "channel/" + channelId.toString() + "/message/" + message.getId();
                    if( !inCowork )
                        targetUrl = "cowork/" + targetUrl;
                    notification.setTargetUrl( targetUrl );
                    notification.setGroupingKey( "cowork.mentions" );
                    notification.setCritical( true );
                    // dnd is checked only after the notification has been built, and then nothing
                    // is sent.
                    UserStatus status = getUserStatus( user );
                    if( status != null && status.getStatus().equals( OnlineStatus.dnd ) )
                        continue;
                    NotificationManager.getInstance().sendNotification( user, notification );
                }
            }
        }
    }

    /**
     * Get a message of a channel from cache or from persistence layer.
     * 
     * @param channelId the ID of the channel to get the message.
     * @param messageId the ID of the message to get.
     * @return the message or null if the channel or the message is not found.
     */
    public CoWorkMessage getMessage( @Nonnull GUID channelId, @Nonnull GUID messageId )
    {
        return messageStore.getMessage( channelId, messageId );
    }

    /**
     * Get a message of a channel from cache or from persistence layer.
     * 
     * @param channelId the ID of the channel to get the message.
     * @param messageId the ID of the message to get.
     * @param putToCache if true, a message loaded from the store is put to the cache
     * @return the message or null if the channel or the message is not found.
     */
    public CoWorkMessage getMessage( @Nonnull GUID channelId, @Nonnull GUID messageId, boolean putToCache )
    {
        return messageStore.getMessage( channelId, messageId, putToCache );
    }

    /**
     * @param newTeamData the new / updated team settings
     */
    public void saveTeam( CoWorkTeam newTeamData )
    {
        // Predefined teams are never persisted by this method.
        if( newTeamData.isPredefined() )
            return;

        teamStore.reloadTeam( newTeamData.getId() ); // compare with the stored team, not a changed cached instance
        CoWorkTeam oldTeamData = teamStore.getTeam( newTeamData.getId() );
        // Saving unchanged content neither updates the modification time nor notifies anyone.
        if( oldTeamData != null && oldTeamData.equals( newTeamData ) )
        {
            // if content did not change, then do not write changes
            return;
        }

        newTeamData.setLastModified( System.currentTimeMillis() );
        teamStore.saveTeam( newTeamData );
        onTeamChanged( newTeamData.getId() );
        Persistence.getInstance().sendEvent( PersistenceEvent.forChangedTeam( PersistenceEventType.SAVE_TEAM, newTeamData.getId() ) );
    }

    /**
     * if you delete a team, then all existing channels need to be deleted.
     * 
     * @param teamID the team to delete.
     */
    public void deleteTeam( GUID teamID )
    {
        // Plugin teams cannot be deleted and are left untouched.
        if( getPluginTeams().containsKey( teamID ) )
        {
            return;
        }
        // All channels are deleted before the team, so each one sends its own delete events and
        // cleans up its attachments.
        List<CoWorkChannel> channels = getAllChannelsInTeam( teamID );
        if( channels != null )
        {
            for( CoWorkChannel channel : channels )
            {
                deleteChannel( teamID, channel.getId() );
            }
        }
        teamStore.deleteTeam( teamID );
        notifyTeamTreeListeners();
        Persistence.getInstance().sendEvent( PersistenceEvent.forChangedTeam( PersistenceEventType.DELETE_TEAM, teamID ) );
    }

    /**
     * The the provided content of the channel. Use {@link #getChannel(GUID)} with channel id set and make changes or use {@link CoWorkChannel#create(GUID,
     * GUID, GUID, String, Set, Set)} for a new channel.
     * 
     * @param newChannelData the new channel settings.
     */
    public void saveChannel( CoWorkChannel newChannelData )
    {
        channelStore.reloadChannel( newChannelData.getId() ); // compare with the stored channel, not a changed cached instance
        CoWorkChannel oldChannelData = channelStore.getChannel( newChannelData.getId() );
        // Saving an unchanged channel is a no-op, which also means no system messages are
        // produced.
        if( oldChannelData != null && oldChannelData.equals( newChannelData ) )
        {
            // if content did not change, then do not write the modification date
            return;
        }

        newChannelData.setLastModified( System.currentTimeMillis() );

        channelStore.saveChannel( newChannelData );
        notifyChannelListeners( l -> l.channelCreatedOrUpdated( newChannelData ) );
        onChannelChanged( newChannelData.getId() );
        // The system messages are added after the channel has been stored and the listeners told.
        // This compares the members before and after the save.
        sendMembershipChangeMessages( oldChannelData, newChannelData );
        Persistence.getInstance().sendEvent( PersistenceEvent.forChangedChannel( PersistenceEventType.SAVE_CHANNEL, newChannelData.getId() ) );
    }

    /**
     * Create system messages for changes of name, description and membership.
     *
     * @param oldChannelData the previous channel data, may be {@code null} if the channel did not exist
     * @param newChannelData the new channel data
     */
    private void sendMembershipChangeMessages( @Nullable CoWorkChannel oldChannelData,
                                               @Nonnull CoWorkChannel newChannelData )
    {
        GUID channelId = newChannelData.getId();
        GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();

        // A newly created channel gets no system messages.
        if( oldChannelData == null )
        {
            return;
        }
        String oldName = oldChannelData.getDisplayName();
        String newName = newChannelData.getDisplayName();
        if( !Objects.equals( oldName, newName ) )
        {
            addSystemMessage( channelId, CoWorkI18n.MSG_SERVER.getMsg( "cowork.system.channelRenamed", newName ) );
        }
        if( !Objects.equals( oldChannelData.getDescription(), newChannelData.getDescription() ) )
        {
            addSystemMessage( channelId,
                              CoWorkI18n.MSG_SERVER.getMsg( "cowork.system.channelDescriptionChanged" ) );
        }
        Set<GUID> oldUsers = oldChannelData.getMemberUserIds();
        Set<GUID> newUsers = newChannelData.getMemberUserIds();
        if( oldUsers == null )
        {
            oldUsers = Collections.emptySet();
        }
        if( newUsers == null )
        {
            newUsers = Collections.emptySet();
        }
        Set<GUID> added = new HashSet<>( newUsers );
        added.removeAll( oldUsers );
        Set<GUID> removed = new HashSet<>( oldUsers );
        removed.removeAll( newUsers );

        // Without a current user, membership changes are reported as joined or left instead of as
        // added or removed by someone.
        String actorName = (currentUserId != null)
                                                   ? getUserDisplayName( currentUserId )
                                                   : null;
        for( GUID userId : added )
        {
            String name = getUserDisplayName( userId );
            // A user who adds themselves is reported as joined.
            if( actorName != null && !Objects.equals( currentUserId, userId ) )
            {
                addSystemMessage( channelId, CoWorkI18n.MSG_SERVER.getMsg( "cowork.system.userAdded", name, actorName ) );
            }
            else
            {
                addSystemMessage( channelId, CoWorkI18n.MSG_SERVER.getMsg( "cowork.system.userJoined", name ) );
            }
        }
        for( GUID userId : removed )
        {
            String name = getUserDisplayName( userId );
            if( actorName != null )
            {
                addSystemMessage( channelId, CoWorkI18n.MSG_SERVER.getMsg( "cowork.system.userRemoved", name, actorName ) );
            }
            else
            {
                addSystemMessage( channelId, CoWorkI18n.MSG_SERVER.getMsg( "cowork.system.userLeft", name ) );
            }
        }

        Set<GUID> oldGroups = oldChannelData.getMemberGroupIds();
        Set<GUID> newGroups = newChannelData.getMemberGroupIds();
        if( oldGroups == null )
        {
            oldGroups = Collections.emptySet();
        }
        if( newGroups == null )
        {
            newGroups = Collections.emptySet();
        }
        Set<GUID> addedGroups = new HashSet<>( newGroups );
        addedGroups.removeAll( oldGroups );
        Set<GUID> removedGroups = new HashSet<>( oldGroups );
        removedGroups.removeAll( newGroups );

        for( GUID groupId : addedGroups )
        {
            String groupName = getGroupDisplayName( groupId );
            // Group messages always receive an actor argument, which is empty when there is no
            // current user.
            addSystemMessage( channelId,
                              CoWorkI18n.MSG_SERVER.getMsg( "cowork.system.groupAdded", groupName, actorName != null
                                                                                                                      ? actorName
                                                                                                                      : "" ) );
        }
        for( GUID groupId : removedGroups )
        {
            String groupName = getGroupDisplayName( groupId );
            addSystemMessage( channelId,
                              CoWorkI18n.MSG_SERVER.getMsg( "cowork.system.groupRemoved", groupName, actorName != null
                                                                                                                       ? actorName
                                                                                                                       : "" ) );
        }
    }

    /**
     * Get the display name of a user.
     *
     * @param userId the user id
     * @return the display name or a fallback
     */
    private String getUserDisplayName( @Nonnull GUID userId )
    {
        UserAccount userAccount = UserManager.getInstance().getUserAccount( userId );
        return userAccount != null
                                  ? userAccount.getDisplayName()
                                  : CoWorkI18n.MSG_SERVER.getMsg( "cowork.mention.user.deleted" );
    }

    /**
     * Get the display name of a user group.
     *
     * @param groupId the group id
     * @return the display name or a fallback
     */
    private String getGroupDisplayName( @Nonnull GUID groupId )
    {
        UserGroupInfo group = UserGroupManager.getInstance().getGroup( groupId );
        return group != null
                           ? group.getDisplayName()
                           : CoWorkI18n.MSG_SERVER.getMsg( "cowork.mention.group.deleted" );
    }

    /**
     * Delete a channel.
     * 
     * @param teamId the id of the team that contains the channel.
     * @param channelID the id of the channel to delete.
     */
    public void deleteChannel( GUID teamId, GUID channelID )
    {
        // The finally block makes sure that tree listeners and the other nodes learn about the
        // delete even if a store step fails halfway.
        try
        {
            notifyChannelListeners( l -> l.channelBeforeRemove( channelID ) );
            attachmentStore.deleteChannelAttachments( channelID );
            messageStore.deleteChannel( channelID );
            channelStore.deleteChannel( teamId, channelID );
            notifyChannelListeners( l -> l.channelRemoved( channelID ) );
        }
        finally
        {
            notifyChannelTreeListeners();
            Persistence.getInstance().sendEvent( PersistenceEvent.forChangedChannel( PersistenceEventType.DELETE_CHANNEL, channelID ) );
        }
        // Skipped if one of the steps above throws, because it follows the try block.
        CoWorkSearch.getInstance().removeEntryCompletely( channelID );
    }

    /**
     * Get the direct message channel for the provided user.
     * 
     * @param otherUserAccount the other user that from directly message.
     * @param createIfNotExisting if true, then create channel if they do not exist, otherwise returns null.
     * @return a channel for direct message
     */
    public CoWorkChannel getDirectMessageChannel( GUID otherUserAccount, boolean createIfNotExisting )
    {
        // Direct messages need a logged-in user, and the current user is always one of the two
        // members.
        GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();
        if( currentUserId == null )
        {
            throw new AccessDeniedException();
        }
        for( CoWorkChannel channel : getChannels( DIRECTMESSAGE_TEAM_ID ) )
        {
            Set<GUID> memberUserIds = channel.getMemberUserIds();
            // Only channels with exactly two members count. A channel that one side has left no
            // longer matches, and a new one is created.
            if( memberUserIds.size() == 2 )
            {
                if( memberUserIds.contains( currentUserId ) && memberUserIds.contains( otherUserAccount ) )
                {
                    return channel; // channel found
                }
            }
        }
        if( !createIfNotExisting )
            return null;
        Set<GUID> memberUserIds = new HashSet<>();
        memberUserIds.add( currentUserId );
        memberUserIds.add( otherUserAccount );
        // The new channel is saved right away, so a second call finds it instead of creating a
        // duplicate.
        CoWorkChannel newChannel = CoWorkChannel.create( GUID.generateNew(), DIRECTMESSAGE_TEAM_ID, null, null, memberUserIds, null );
        saveChannel( newChannel );
        return newChannel;
    }

    /**
     * Removes the current user from the direct message channel for the provided other user.
     *
     * @param channelId the direct message having both users
     * @param currentUser the user to remove
     */
    public void leaveDirectMessageChannel( GUID channelId, GUID currentUser )
    {
        CoWorkChannel channel = getChannel( channelId );
        // Does nothing for channels outside the direct message team.
        if( channel == null || !DIRECTMESSAGE_TEAM_ID.equals( channel.getTeamId() ) )
        {
            return;
        }
        Set<GUID> memberUserIds = channel.getMemberUserIds();
        // Relies on getMemberUserIds() returning a copy. The change takes effect only through
        // setMemberUserIds().
        memberUserIds.remove( currentUser );
        channel.setMemberUserIds( memberUserIds );

        String name = getUserDisplayName( currentUser );
        // The system message is written before the channel may be deleted. If the channel is
        // deleted, the message goes with it.
        addSystemMessage( channelId, CoWorkI18n.MSG_SERVER.getMsg( "cowork.system.userLeft", name ) );
        // The channel is dropped once nobody is left or it holds no messages.
        // hasMessagesInChannel() is called after the system message was added above.
        if( memberUserIds.isEmpty() || !hasMessagesInChannel( channelId ) )
        {
            deleteChannel( DIRECTMESSAGE_TEAM_ID, channelId );
        }
        else
        {
            // saveChannel() is bypassed here, so no join or leave messages are produced a second
            // time.
            channel.setLastModified( System.currentTimeMillis() );
            channelStore.saveChannel( channel );
            notifyChannelListeners( l -> l.channelCreatedOrUpdated( channel ) );
            onChannelChanged( channel.getId() );
            Persistence.getInstance().sendEvent( PersistenceEvent.forChangedChannel( PersistenceEventType.SAVE_CHANNEL, channel.getId() ) );
        }
    }

    /**
     * Store the given attachment and assign it to the given channel. After storing, the preview metadata of the attachment is updated.
     *
     * @param channelId the id of the channel.
     * @param attachment the attachment metadata.
     * @param attachmentData the attachment content.
     */
    public void saveAttachment( GUID channelId, CoWorkAttachment attachment, InputStream attachmentData )
    {
        attachmentStore.saveAttachment( channelId, attachment, attachmentData );
        // A failure while preparing the preview is logged. The stored attachment is kept.
        try
        {
            CoWorkAttachmentUtils.updateMetaDataForPreview( channelId, attachment );
        }
        catch( IOException e )
        {
            LOGGER.error( e );
        }
    }

    /**
     * Update the metadata information of an existing attachment.
     *
     * <p>
     * This method <b>does not affect</b> the actual content stored within the value: if the caller means to update the content, this needs to be
     * stored first, using {@link #saveAttachment(GUID, CoWorkAttachment, InputStream)}.
     *
     * @param channelId the channel where the file was added (or previously it was set)
     * @param attachment the metadata information to store, especially the {@link CoWorkAttachment#getId() id} is used to find the attachment to update
     */
    public void updateAttachmentMetaData( GUID channelId, CoWorkAttachment attachment )
    {
        attachmentStore.updateAttachmentMetaData( channelId, attachment );
    }

    /**
     * Save the provided preview.
     *
     * @param channelId the id of the channel.
     * @param attachment the attachment metadata.
     * @param preview the preview to save or {@code null} if there is no preview.
     */
    public void saveAttachmentPreview( GUID channelId, CoWorkAttachment attachment, InputStream preview )
    {
        attachmentStore.saveAttachmentPreview( channelId, attachment, preview );
    }

    /**
     * Return the attachment that is saved for the given id.
     *
     * @param channelId the id of the channel.
     * @param attachmentId id of the attachment to resolve.
     * @return found metadata, or {@code null} if the attachment is not found in the provided channel.
     */
    public CoWorkAttachment getAttachmentMetaData( GUID channelId, GUID attachmentId )
    {
        return attachmentStore.getAttachmentMetaData( channelId, attachmentId );
    }

    /**
     * Get an input stream to read an attachment.
     *
     * @param channelId the id of the channel.
     * @param attachmentId id of the attachment to resolve.
     * @param isPreview request of the preview (otherwise the main content)
     * @return a stream to read the attachment, or {@code null} if there is no value.
     */
    public InputStream getAttachmentStream( GUID channelId, GUID attachmentId, boolean isPreview )
    {
        return attachmentStore.getAttachmentStream( channelId, attachmentId, isPreview );
    }

    /**
     * Get the UI Settings for the given user.
     * 
     * @param userId the id of the user to get the settings for.
     * @return the settings.
     */
    public UISettings getUISettings( GUID userId )
    {
        return uiSettingsStore.getUISettings( userId );
    }

    /**
     * Save some UI settings for the current user.
     * 
     * @param userId the id of the user to save the settings for.
     * @param settings the settings to save.
     */
    public void saveUISettings( GUID userId, UISettings settings )
    {
        uiSettingsStore.saveUISettings( userId, settings );
    }

    /**
     * Check if there are messages in this channel that have not been read by the provided user (the current user).
     * 
     * @param channelId the id of the channel to check.
     * @param userId the user that should be used to check.
     * @return true if the user miss some message.
     */
    public boolean hasUnreadMessageInChannel( GUID channelId, GUID userId )
    {
        List<GUID> lastIds = messageStore.getMessageIdRange( channelId, null, 0, 1 );
        if( lastIds.isEmpty() )
        {
            return false;
        }
        // The channel is unread if the newest message is newer than the last-seen time, or newer
        // than a recorded blur time. Example: newest 500, last-seen 500 and blurred 400 gives
        // unread; with blurred 0 it gives read.
        long newest = 0;
        GUID newestMsgId = lastIds.get( 0 );
        if( newestMsgId != null )
        {
            CoWorkMessage newestMsg = getMessage( channelId, newestMsgId );
            if( newestMsg != null )
            {
                newest = newestMsg.getCreated();
                UserMetaData metaData = userMetaDataStore.getUserMetaData( userId );
                long lastSeen = 0;
                long lastBlurred = 0;
                if( metaData != null )
                {
                    Long previous = metaData.getChannelLastBlurred().get( channelId );
                    if( previous != null )
                    {
                        lastBlurred = previous.longValue();
                    }
                    Map<GUID, Long> lastSeens = metaData.getChannelLastSeen();
                    if( lastSeens != null )
                    {
                        previous = lastSeens.get( channelId );
                        if( previous != null )
                        {
                            lastSeen = previous.longValue();
                        }
                    }
                }
                // A missing blur time counts as 0 and is then ignored.
                if( newest <= lastSeen && (lastBlurred <= 0 || newest <= lastBlurred) )
                {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Check for new messages in a Channel a given user has subscribed to.
     * 
     * @param channelId the id of the channel
     * @param userId the id of the user.
     * @return the number of unread mentions.
     */
    public int getUnreadMentionsInChannel( GUID channelId, GUID userId )
    {
        UserMetaData metaData = userMetaDataStore.getUserMetaData( userId );
        long lastSeen = 0;
        long lastBlurred = 0;
        if( metaData != null )
        {
            Long previous = metaData.getChannelLastBlurred().get( channelId );
            if( previous != null )
            {
                lastBlurred = previous.longValue();
            }
            Map<GUID, Long> lastSeens = metaData.getChannelLastSeen();
            if( lastSeens != null )
            {
                previous = lastSeens.get( channelId );
                if( previous != null )
                {
                    lastSeen = previous.longValue();
                }
            }
        }
        // Mentions are counted from the later of last-seen and blur time, and at most 100 are
        // looked up, so the count never exceeds 100.
        int mentionsInChannel = CoWorkSearch.getInstance().findMentionedMessages( channelId, userId, Math.max( lastSeen, lastBlurred ), 100 ).size();
        return mentionsInChannel;

    }

    /**
     * Does the channel contain any element.
     * 
     * @param channelId the id of the channel
     * @return true if there is at least one message.
     */
    public boolean hasMessagesInChannel( GUID channelId )
    {
        List<GUID> lastIds = messageStore.getMessageIdRange( channelId, null, 0, 1 );
        if( lastIds.isEmpty() )
        {
            return false;
        }
        return true;
    }

    /**
     * Set for the given client of the current, the that it is currently viewed by the user. If a message or channel is loaded and visible, then this
     * status update is sent. This status is save for all channel that are opened by the same user. If there are some notifications for hidden channels
     * or unloaded message, then this message are not counted as 'read'.
     * 
     * @param clientId the client id that fetches the info.
     */
    public void setClientBackToVisible( final String clientId )
    {
        ClientInChannelState inChannel = clientsInChannel.get( clientId );
        if( inChannel != null )
        {
            // Leaving the idle state also stamps the time at which the client was last visible.
            inChannel.setLastVisible( System.currentTimeMillis() );
            inChannel.setIdle( false );
            Persistence.getInstance().sendEvent( PersistenceEvent.forChangedClientInChannelState( PersistenceEventType.CHANGED_CLIENTINCHANNELSTATE,
                                                                                                  inChannel.getChannelId(), inChannel ) );
        }
    }

    /**
     * Set if the client show 'currently views latest messages', the current state should have no effect in targeting the notification messages.
     * 
     * @param clientId the ID of the client. Ignore idle state if the channelID do not match.
     * @param idle set to true to set client to be idle.
     */
    public void setClientIdle( final String clientId, final boolean idle )
    {
        ClientInChannelState inChannel = clientsInChannel.get( clientId );
        if( inChannel != null )
        {

            inChannel.setIdle( idle );
            Persistence.getInstance().sendEvent( PersistenceEvent.forChangedClientInChannelState( PersistenceEventType.CHANGED_CLIENTINCHANNELSTATE,
                                                                                                  inChannel.getChannelId(), inChannel ) );
        }
    }

    /**
     * Set if the client show the current bookmarked channel.
     * <p>
     * Set the channel to unfocused will record the 'unread' start time (or after viewing some message, it will set this to the current time, which will
     * cause that no 'unread' marker is shown after the next blur).
     * 
     * @param clientId the ID of the client. Ignore idle state if the channelID do not match.
     * @param focused set to true to set client back to visible.
     */
    public void setClientFocused( final String clientId, final boolean focused )
    {
        ClientInChannelState inChannel = clientsInChannel.get( clientId );
        // Repeating the same focus state does nothing, so no blur time is recorded twice.
        if( inChannel != null && inChannel.isFocused() != focused )
        {
            inChannel.setFocused( focused );
            Persistence.getInstance().sendEvent( PersistenceEvent.forChangedClientInChannelState( PersistenceEventType.CHANGED_CLIENTINCHANNELSTATE,
                                                                                                  inChannel.getChannelId(), inChannel ) );

            if( !focused )
            {
                // user lose focus of the current channel
                recordBlurTime( clientId, inChannel.getUserId(), inChannel.getChannelId() );
            }
            else
            {
                // on gain focus and blurred is set, check if sent message are read
                Long blurredTime = getChannelLastBlurred( inChannel.getUserId(), inChannel.getChannelId() );
                // On regaining focus the blur marker is cleared once the client's current position
                // is at or before the blur time. A client with no messages in range also clears
                // it.
                if( blurredTime != null )
                {
                    GUID targetMessageId = inChannel.getTargetMessageId();
                    List<GUID> targetIds = messageStore.getMessageIdRange( inChannel.getChannelId(), targetMessageId, 0, 1 );
                    if( targetIds.isEmpty() )
                    {
                        updateChannelLastBlurred( inChannel.getUserId(), inChannel.getChannelId(), null );
                    }
                    else
                    {
                        CoWorkMessage targetMessage = getMessage( inChannel.getChannelId(), targetIds.get( 0 ) );
                        if( targetMessage != null && targetMessage.getCreated() <= blurredTime.longValue() )
                        {
                            updateChannelLastBlurred( inChannel.getUserId(), inChannel.getChannelId(), null );
                        }
                    }
                }
            }
        }
    }

    /**
     * Save a draft object for a user with a specific key, could be chat or reply to a specific message.
     * 
     * @param clientId the id of the client, that has send the draft.
     * @param userId the id the user related to the draft.
     * @param channelId the channel related to the draft.
     * @param draft the draft to save or {@code null} to delete an stored draft.
     */
    public void saveDraft( String clientId, GUID userId, GUID channelId, Draft draft )
    {
        UserMetaData metaData = userMetaDataStore.getUserMetaData( userId );
        if( metaData == null )
        {
            metaData = new UserMetaData();
        }
        // A null draft removes the stored draft for that channel.
        metaData.saveDraft( channelId, draft );
        userMetaDataStore.saveUserMetaData( userId, metaData );
        notifyDraftsChanged( userId, clientId );
        Persistence.getInstance().sendEvent( PersistenceEvent.forChangedUserDrafts( PersistenceEventType.USER_DRAFTS, userId ) );
    }

    /**
     * Get the drafts (as saved in {@link #saveDraft(String, GUID, GUID, Draft)}. The returned map contains all draft in all channels.
     * 
     * @param userId the user related to the drafts. If {@code null}, the drafts of an empty meta data are returned.
     * @return map of all drafts, the key describe the channel related to the draft.
     */
    public Map<GUID, Draft> getDrafts( GUID userId )
    {
        // A null user gets the drafts of an empty metadata object instead of an error.
        UserMetaData metaData = userId == null ? null : userMetaDataStore.getUserMetaData( userId );
        if( metaData == null )
        {
            metaData = new UserMetaData();
        }
        return metaData.getDrafts();
    }

    /**
     * Notify all clients of a draft data.
     * 
     * @param userId related user of the drafts.
     * @param originClientId the sending client of all updates. it is possible that other clients do not have received the
     *            {@link #saveDraft(String, GUID, GUID, Draft)}.
     */
    private void notifyDraftsChanged( GUID userId, String originClientId )
    {
        Set<String> clientIds = connectedClientsByUser.get( userId );
        if( clientIds != null )
        {
            Map<GUID, Draft> userDrafts = getDrafts( userId );
            clientIds.forEach( clientId -> {
                // The origin client already has its own change and is skipped. A null origin, as
                // used by the cluster event, sends to all clients of the user.
                if( originClientId != null && originClientId.equals( clientId ) )
                {
                    // the current client directly has received the modification -> do not send redundant message again
                    return;
                }
                WebSocketEventHandler.getInstance().sendEvent( clientId, () -> {
                    return new WebSocketEventData( "cowork.drafts", userDrafts );
                } );
            } );
        }
    }

    /**
     * Update the last blurred value for the user and send notification to all clients of this user.
     * <p>
     * Note: the channelLastBlurred is automatically set by {@link #setClientFocused(String, boolean)} - from focused to blurred state, and reset
     * when a focused client has read the newest messages.
     * 
     * @param userId the user related to the {@link #getChannelLastBlurred(GUID, GUID)}'s channel.
     * @param channelId the id of the channel.
     * @param lastBlurred the data to store, or null if there is no last blurred data.
     */
    public void updateChannelLastBlurred( @Nonnull GUID userId, @Nonnull GUID channelId, Long lastBlurred )
    {
        UserMetaData metaData = userMetaDataStore.getUserMetaData( userId );
        if( metaData == null )
        {
            metaData = new UserMetaData();
        }
        // A null value removes the blur time, which hasUnreadMessageInChannel() then treats as 0.
        metaData.putChannelLastBlurred( channelId, lastBlurred );
        userMetaDataStore.saveUserMetaData( userId, metaData );
        notifyChannelBlurChanged( userId, channelId );
        Persistence.getInstance().sendEvent( PersistenceEvent.forChangedUserMetaDataLastBlurred( PersistenceEventType.USER_METADATA_LAST_BLURRED, userId,
                                                                                                 channelId ) );
    }

    /**
     * Get the last blurred time of a channel for a user.
     * 
     * @param userId the id of the user
     * @param channelId the id of the channel
     * @return the last blurred time or null if not set
     */
    public Long getChannelLastBlurred( GUID userId, GUID channelId )
    {
        UserMetaData metaData = userMetaDataStore.getUserMetaData( userId );
        if( metaData == null )
        {
            metaData = new UserMetaData();
        }
        return metaData.getChannelLastBlurred().get( channelId );
    }

    private void notifyChannelBlurChanged( GUID userId, GUID channelId )
    {
        final Long blurredTime = getChannelLastBlurred( userId, channelId );

        // Only clients of this user that currently have this channel open get the new blur time.
        this.forEachClientInChannel( channelId, c -> {
            if( c.getUserId().equals( userId ) )
            {
                WebSocketEventHandler.getInstance().sendEvent( c.getClientId(), () -> {
                    return new WebSocketEventData( "cowork.channellastblurred", blurredTime );
                } );
            }
        } );
    }

    /**
     * Set the room that the client writes a message.
     * 
     * @param clientId the ID of the client that writes a message.
     * @param writing true if the client is currently writing a message.
     */
    public void setClientWritingInChannel( String clientId, boolean writing )
    {
        ClientInChannelState context = clientsInChannel.get( clientId );
        if( context != null )
        {
            // Typing is hidden for users who appear offline or invisible. Stopping typing is
            // always passed on.
            if( writing )
            {
                UserStatus userStatus = getUserStatus( context.getUserId() );
                if( userStatus != null && (userStatus.getStatus() == OnlineStatus.offline || userStatus.getStatus() == OnlineStatus.invisible) )
                {
                    // if user should be displayed as offline or invisible, then ignore typing indicator
                    return;
                }
            }

            context.setWriting( writing );
            notifyWritingUsers( context.getChannelId() );
            Persistence.getInstance().sendEvent( PersistenceEvent.forChangedClientInChannelState( PersistenceEventType.CHANGED_CLIENTINCHANNELSTATE,
                                                                                                  context.getChannelId(), context ) );
        }
    }

    /**
     * Recalculates which users are typing in the channel and sends the set to every client in it.
     * The writing users are collected first, so every client gets the same snapshot.
     */
    private void notifyWritingUsers( GUID channelId )
    {
        // first get the list
        Set<GUID> users = new HashSet<>();
        for( ClientInChannelState context : clientsInChannel.values() )
        {
            if( channelId.equals( context.getChannelId() ) && context.isWriting() )
            {
                users.add( context.getUserId() );
            }
        }
        // than notify the user
        for( ClientInChannelState context : clientsInChannel.values() )
        {
            if( channelId.equals( context.getChannelId() ) )
            {
                try( ClientInChannelStateScope scope = new ClientInChannelStateScope( context ) )
                {
                    // separate list for each event
                    context.getChannelListener().onUsersWriting( new HashSet<>( users ) );
                }
            }
        }
    }

    /**
     * Perform some action on all clients that have opened the given channel.
     * 
     * @param channelId the channel to get or update the channel clients.
     * @param handler the handler to execute for each client in this channel.
     */
    public void forEachClientInChannel( GUID channelId, Consumer<ClientInChannelState> handler )
    {
        for( ClientInChannelState client : clientsInChannel.values() )
        {
            if( channelId.equals( client.getChannelId() ) )
            {
                try( ClientInChannelStateScope scope = new ClientInChannelStateScope( client ) )
                {
                    handler.accept( client );
                }
            }
        }
    }

    /**
     * Force update of visible messages for all channel that has a message changed. The user that is currently watching this channel need to be updated
     * about this.
     */
    private void notifyUnreadChannel( GUID channelId, GUID senderId, String originClientId )
    {
        /*
         * on each change of a channel, it could be that a change in the list of following messages is required
         */
        clientsInChannel.values().stream().filter( t -> t.getChannelId().equals( channelId ) ).forEach( t -> {
            // The sending client gets a forced refresh. Other clients in the channel get an update
            // only if their visible list changes.
            updateVisibleMessages( t, originClientId != null && t.getClientId().equals( originClientId ), null );
        } );

        // than check for new unread channel marker
        clientsInChannel.values().stream().forEach( t -> {
            // for the one that are currently in that channel the channel is red and this user has not seen the message
            // and this user is not the sender: do not send a channel unread, there is always a dropped message indictor

            if( t.getChannelId().equals( channelId ) )
            {
                GUID targetMessage = t.getTargetMessageId();
                if( t.isFocused() )
                {
                    if( targetMessage == null )
                    {
                        return;
                    }
                    // Fetches the last two message ids. A focused client whose target is one of
                    // them is treated as reading the end and is not marked unread.
                    List<GUID> lastIds = messageStore.getMessageIdRange( channelId, null, -2, 0 );
                    if( lastIds.isEmpty() )
                    {
                        return;
                    }
                    if( lastIds.get( 0 ).equals( targetMessage ) )
                    {
                        return;
                    }
                    if( lastIds.size() > 1 && lastIds.get( 1 ).equals( targetMessage ) )
                    {
                        return;
                    }
                }
            }
            // Every client, in any channel, whose user can see this channel gets the unread state.
            CoWorkChannel channel = getChannel( channelId );
            if( channel != null && channel.isAvailable( t.getUserId() ) )
            {
                try( ClientInChannelStateScope scope = new ClientInChannelStateScope( t ) )
                {
                    boolean hasUnread = true;

                    // A system message (no sender and no client) never marks the channel unread.
                    // The same is true for the sending client and the sender's other clients.
                    if( senderId == null && originClientId == null )
                    {
                        hasUnread = false;
                    }
                    else if( originClientId != null && t.getClientId().equals( originClientId ) )
                    {
                        hasUnread = false;
                    }
                    else if( t.getUserId().equals( senderId ) && originClientId != null )
                    {
                        // same user that has sent the message from another client: not unread
                        hasUnread = false;
                    }
                    int mentionCount = 0;
                    if( hasUnread )
                    {
                        mentionCount = getUnreadMentionsInChannel( channelId, t.getUserId() );
                    }

                    t.getChannelListener().channelSetUnread( channelId, hasUnread, mentionCount );
                }
            }
        } );
    }

    /**
     * Refresh the list of known messages and broadcast unread state for the given channel when a message changes.
     */
    private void refreshUnreadState( GUID channelId, GUID messageId )
    {
        // The changed message is removed from the known messages of each client in the channel, so
        // it is sent again in full the next time.
        clientsInChannel.values().stream().filter( t -> t.getChannelId().equals( channelId ) ).forEach( t -> {
            Set<GUID> knownMessages = t.getKnownMessages();
            if( knownMessages != null )
            {
                knownMessages.remove( messageId );
            }
            List<GUID> visibleMessageIds = t.getVisibleMessageIds();
            if( visibleMessageIds != null && visibleMessageIds.contains( messageId ) )
            {
                updateVisibleMessages( t, false, null );
            }
        } );
        // The unread state is recalculated from stored metadata for every open client, whichever
        // channel it has open.
        clientsInChannel.values().stream().forEach( t -> {
            try( ClientInChannelStateScope scope = new ClientInChannelStateScope( t ) )
            {
                boolean hasUnread = hasUnreadMessageInChannel( channelId, t.getUserId() );
                int mentionCount = 0;
                if( hasUnread )
                {
                    mentionCount = getUnreadMentionsInChannel( channelId, t.getUserId() );
                }

                t.getChannelListener().channelSetUnread( channelId, hasUnread, mentionCount );
            }
        } );
    }

    private void onTeamChanged( GUID teamId )
    {
        // Every tree client is refreshed, and members are refreshed only for clients whose open
        // channel belongs to this team.
        clientTreeStates.forEach( ( k, v ) -> v.getChannelsTreeUpdateListener().onChannelsTreeChanged() );

        for( ClientInChannelState value : clientsInChannel.values() )
        {
            CoWorkChannel channel = getChannel( value.getChannelId() );
            if( channel != null && channel.getTeamId().equals( teamId ) )
            {
                try( ClientInChannelStateScope scope = new ClientInChannelStateScope( value ) )
                {
                    value.getChannelListener().onMembersChanged( value.getChannelId() );
                }
            }
        }
    }

    private void notifyTeamTreeListeners()
    {
        clientTreeStates.forEach( ( k, v ) -> v.getChannelsTreeUpdateListener().onChannelsTreeChanged() );
    }

    private void onChannelChanged( GUID channelId )
    {
        clientTreeStates.forEach( ( k, v ) -> {
            v.getChannelsTreeUpdateListener().onChannelsTreeChanged();
        } );
        for( ClientInChannelState value : clientsInChannel.values() )
        {
            if( channelId.equals( value.getChannelId() ) )
            {
                try( ClientInChannelStateScope scope = new ClientInChannelStateScope( value ) )
                {
                    value.getChannelListener().onMembersChanged( channelId );
                }
            }
        }
    }

    private void notifyChannelTreeListeners()
    {
        clientTreeStates.forEach( ( k, v ) -> {
            v.getChannelsTreeUpdateListener().onChannelsTreeChanged();
        } );
    }

    /**
     * The given useraccount is deleted. All traces of this user on this server should be deleted.
     * 
     * @param userAccount the user account that get deleted form server.
     */
    public void cleanUpDeletedUser( UserAccount userAccount )
    {
        GUID userAccountID = userAccount.getID();

        // first remove any active client for that user
        for( ClientInChannelState clientState : getClientsOfUser( userAccountID ) )
        {
            leaveChannel( clientState.getClientId() );
            unregisterFromChannelTreeUpdates( clientState.getClientId() );
            notifyWritingUsers( clientState.getChannelId() );
        }

        // now check teams and channels
        List<CoWorkTeam> teams = teamStore.getTeams();
        // Plugin teams are included, so saveTeam() is called for them as well, where it returns
        // early for predefined teams.
        teams.addAll( getPluginTeams().values() );
        for( CoWorkTeam team : teams )
        {
            boolean changed = false;
            // first remove from admins
            HashSet<GUID> admins = team.getAdminUserIds();
            if( admins.remove( userAccountID ) )
            {
                team.setAdminUserIds( admins );
                changed = true;
            }
            HashSet<GUID> members = team.getMemberUserIds();
            if( members.remove( userAccountID ) )
            {
                team.setMemberUserIds( members );
                changed = true;
            }
            if( changed )
            {
                // save changes if happen
                saveTeam( team );
            }

            // for the team
            for( CoWorkChannel channel : channelStore.getAllChannelsInTeam( team.getId() ) )
            {
                Set<GUID> channelMembers = channel.getMemberUserIds();
                // Direct message channels are left through leaveDirectMessageChannel(), so empty
                // channels get deleted. Other channels just lose the member.
                if( DIRECTMESSAGE_TEAM_ID.equals( channel.getTeamId() ) )
                {
                    if( channelMembers.contains( userAccountID ) )
                    {
                        leaveDirectMessageChannel( channel.getId(), userAccountID );
                    }
                }
                else
                {
                    if( channelMembers.remove( userAccountID ) )
                    {
                        channel.setMemberUserIds( channelMembers );
                        saveChannel( channel );
                    }
                }
            }
        }
        // Per-user state is deleted after all teams and channels have been processed.
        userStatusStore.deleteUserStatus( userAccountID );
        userMetaDataStore.deleteUserMetaData( userAccountID );
        uiSettingsStore.deleteUISettings( userAccountID );
    }

    /**
     * Remove all missing users and user groups from existing channels.
     */
    public void cleanUpMembers()
    {
        //every Team and Channel needs to be checked again
        teamStore.reloadAllTeams();
        channelStore.reloadAll();

        List<CoWorkTeam> teams = teamStore.getTeams();
        teams.addAll( getPluginTeams().values() );
        for( CoWorkTeam team : teams )
        {
            boolean teamChanged = false;

            Set<GUID> userIds = team.getMemberUserIds();
            // The loop iterates the set returned earlier while a fresh copy is modified. This
            // works only if each getter returns its own copy.
            for( GUID userId : userIds )
            {
                if( !isUserExisting( userId ) )
                {
                    HashSet<GUID> memberUserIds = team.getMemberUserIds();
                    memberUserIds.remove( userId );
                    team.setMemberUserIds( memberUserIds );
                    teamChanged = true;
                    userStatusStore.deleteUserStatus( userId );
                    userMetaDataStore.deleteUserMetaData( userId );
                    uiSettingsStore.deleteUISettings( userId );
                }
            }

            Set<GUID> groupIds = team.getMemberGroupIds();
            for( GUID groupId : groupIds )
            {
                if( !isGroupExisting( groupId ) )
                {
                    HashSet<GUID> groupIdsToChange = team.getMemberGroupIds();
                    groupIdsToChange.remove( groupId );
                    team.setMemberGroupIds( groupIdsToChange );
                    teamChanged = true;
                }
            }

            userIds = team.getAdminUserIds();
            for( GUID userId : userIds )
            {
                if( !isUserExisting( userId ) )
                {
                    HashSet<GUID> userIdsTochange = team.getAdminUserIds();
                    userIdsTochange.remove( userId );
                    team.setAdminUserIds( userIdsTochange );
                    teamChanged = true;
                    userStatusStore.deleteUserStatus( userId );
                    userMetaDataStore.deleteUserMetaData( userId );
                    uiSettingsStore.deleteUISettings( userId );
                }
            }

            groupIds = team.getAdminGroupIds();
            for( GUID groupId : groupIds )
            {
                if( !isGroupExisting( groupId ) )
                {
                    HashSet<GUID> groupIdsToChange = team.getAdminGroupIds();
                    groupIdsToChange.remove( groupId );
                    team.setAdminGroupIds( groupIdsToChange );
                    teamChanged = true;
                }
            }

            if( teamChanged )
            {
                saveTeam( team );
            }
            for( CoWorkChannel channel : channelStore.getAllChannelsInTeam( team.getId() ) )
            {
                boolean channelChanged = false;
                userIds = channel.getMemberUserIds();
                for( GUID userId : userIds )
                {
                    if( !isUserExisting( userId ) )
                    {
                        // A missing user in a direct message channel leaves through
                        // leaveDirectMessageChannel(), so the channel is not saved again here.
                        if( DIRECTMESSAGE_TEAM_ID.equals( channel.getTeamId() ) )
                        {
                            if( userIds.contains( userId ) )
                            {
                                leaveDirectMessageChannel( channel.getId(), userId );
                                userStatusStore.deleteUserStatus( userId );
                                userMetaDataStore.deleteUserMetaData( userId );
                                uiSettingsStore.deleteUISettings( userId );
                            }
                        }
                        else
                        {
                            Set<GUID> userIdsToChange = channel.getMemberUserIds();
                            userIdsToChange.remove( userId );
                            channel.setMemberUserIds( userIdsToChange );
                            channelChanged = true;
                            userStatusStore.deleteUserStatus( userId );
                            userMetaDataStore.deleteUserMetaData( userId );
                            uiSettingsStore.deleteUISettings( userId );
                        }
                    }
                }

                groupIds = channel.getMemberGroupIds();
                for( GUID groupId : groupIds )
                {
                    if( !isGroupExisting( groupId ) )
                    {
                        Set<GUID> groupIdsToChange = channel.getMemberGroupIds();
                        groupIdsToChange.remove( groupId );
                        channel.setMemberGroupIds( groupIdsToChange );
                        channelChanged = true;
                    }
                }

                if( channelChanged )
                {
                    saveChannel( channel );
                }
            }
        }
    }

    /**
     * Method to check if the usergroup is still existing
     * 
     * @param groupId the Id of the Group to check
     * @return true if the usergroup is still existing
     */
    private boolean isGroupExisting( GUID groupId )
    {
        return UserGroupManager.getInstance().getGroup( groupId ) != null;
    }

    /**
     * Method to check if the user is still existing
     * 
     * @param userId the Id of the user to check.
     * @return true if the user is still existing.
     */
    private boolean isUserExisting( GUID userId )
    {
        return UserManager.getInstance().getUserAccount( userId ) != null;
    }

    public @Nonnull Iterator<MessageId> getAllMessageIDs()
    {
        return messageStore.getAllMessageIDs();
    }

    public @Nonnull Set<GUID> getChildMessageIds( @Nonnull GUID parentId )
    {
        return CoWorkSearch.getInstance().findChildMessages( parentId );
    }

    /**
     * Serialised as part of PersistenceEvent when it is sent to other nodes.
     */
    @JsonData
    private static enum PersistenceEventType
    {
        ADD_MSG, UPDATE_MSG, DELETE_MSG, SAVE_TEAM, DELETE_TEAM, SAVE_CHANNEL, DELETE_CHANNEL, CHANGED_CLIENTINCHANNELSTATE, DELETE_CLIENTINCHANNELSTATE, USER_SET_CHANNEL_READ, USER_CONNECTED, USER_DISCONNECTED, USER_METADATA, USER_METADATA_LAST_BLURRED, USER_DRAFTS, SAVE_USERSTATUS, NEW_NODE
    }

    /**
     * Carries cluster events between nodes. Only the fields relevant to a type are set, and the
     * rest stay null.
     */
    @JsonData
    private static class PersistenceEvent
    {
        PersistenceEvent()
        {

        }

        public static PersistenceEvent forChangedUserState( PersistenceEventType type, GUID changedUser )
        {
            PersistenceEvent event = new PersistenceEvent();
            event.type = type;
            event.userId = changedUser;
            return event;
        }

        public static PersistenceEvent forChangedUserMetaData( PersistenceEventType type, GUID changedUser )
        {
            PersistenceEvent event = new PersistenceEvent();
            event.type = type;
            event.userId = changedUser;
            return event;
        }

        public static PersistenceEvent forChangedUserMetaDataLastBlurred( PersistenceEventType type, GUID changedUser, GUID channelId )
        {
            PersistenceEvent event = new PersistenceEvent();
            event.type = type;
            event.userId = changedUser;
            event.channelId = channelId;
            return event;
        }

        public static PersistenceEvent forChannelReadForUserId( PersistenceEventType type, GUID changedUser, GUID channelId )
        {
            PersistenceEvent event = new PersistenceEvent();
            event.type = type;
            event.userId = changedUser;
            event.channelId = channelId;
            return event;
        }

        public static PersistenceEvent forChangedUserDrafts( PersistenceEventType type, GUID changedUser )
        {
            PersistenceEvent event = new PersistenceEvent();
            event.type = type;
            event.userId = changedUser;
            return event;
        }

        public static PersistenceEvent forChangedUserConnection( PersistenceEventType type, String changedClientId, GUID changedUser )
        {
            PersistenceEvent event = new PersistenceEvent();
            event.type = type;
            event.clientId = changedClientId;
            event.userId = changedUser;
            return event;
        }

        public static PersistenceEvent forChangedClientInChannelState( PersistenceEventType type, GUID channelId,
                                                                       ClientInChannelState context )
        {
            PersistenceEvent event = new PersistenceEvent();
            event.type = type;
            event.channelId = channelId;

            event.clientInChannelState = context;
            return event;
        }

        private static PersistenceEvent forChangedMessage( PersistenceEventType type, GUID channelId, GUID userId, GUID messageId )
        {
            PersistenceEvent event = new PersistenceEvent();
            event.type = type;
            event.channelId = channelId;
            event.userId = userId;
            event.messageId = messageId;
            return event;
        }

        private static PersistenceEvent forChangedTeam( PersistenceEventType type, GUID teamId )
        {
            PersistenceEvent event = new PersistenceEvent();
            event.type = type;
            event.teamId = teamId;
            return event;
        }

        private static PersistenceEvent forChangedChannel( PersistenceEventType type, GUID channelId )
        {
            PersistenceEvent event = new PersistenceEvent();
            event.type = type;
            event.channelId = channelId;
            return event;
        }

        private static void sendNewNode()
        {
            PersistenceEvent event = new PersistenceEvent();
            event.type = PersistenceEventType.NEW_NODE;
            Persistence.getInstance().sendEvent( event );
        }

        private PersistenceEventType type;

        private String clientId;

        private GUID channelId;

        private GUID teamId;

        private GUID userId;

        private GUID messageId;

        private ClientInChannelState clientInChannelState;
    }

    /**
     * Applies events from the persistence layer to the local caches and client state. Most cases
     * evict or reload cached data and then notify the local clients.
     */
    private class PersistenceEventHandler implements PersistenceListener<PersistenceEvent>
    {

        public void handleEvent( @Nonnull PersistenceEvent event )
        {
            String clientId = event.clientId;
            GUID userId = event.userId;
            GUID teamId = event.teamId;
            GUID channelId = event.channelId;
            GUID messageId = event.messageId;
            ClientInChannelState clientInChannelState = event.clientInChannelState;
            switch( event.type )
            {
                case ADD_MSG:
                {
                    // Loads the new message into the local cache before the unread and list
                    // updates read it.
                    messageStore.getMessage( channelId, messageId );
                    // The client id is null here, so remote messages mark local clients unread
                    // unless they belong to the sender.
                    notifyUnreadChannel( channelId, userId, null );
                    break;
                }
                case UPDATE_MSG:
                {
                    messageStore.evictMessage( channelId, messageId );
                    refreshUnreadState( channelId, messageId );
                    break;
                }
                case DELETE_MSG:
                {
                    messageStore.evictMessage( channelId, messageId );
                    refreshUnreadState( channelId, messageId );
                    break;
                }
                case SAVE_TEAM:
                {
                    teamStore.reloadTeam( teamId );
                    onTeamChanged( teamId );
                    break;
                }
                case DELETE_TEAM:
                {
                    teamStore.deleteTeam( teamId );
                    notifyTeamTreeListeners();
                    break;
                }
                case SAVE_CHANNEL:
                {
                    channelStore.reloadChannel( channelId );
                    onChannelChanged( channelId );
                    break;
                }
                case DELETE_CHANNEL:
                {
                    // The channel is reloaded instead of removed, so the cache reflects its
                    // deletion.
                    channelStore.reloadChannel( channelId );
                    notifyChannelTreeListeners();
                    break;
                }
                case CHANGED_CLIENTINCHANNELSTATE:
                {
                    // set dummy
                    clientInChannelState.setChannelListener( new ChannelListener()
                    {
                        @Override
                        public void onMessageListChanged( GUID channelId, List<GUID> visibleMessageIds, Set<CoWorkMessage> changedMessages,
                                                          GUID targetMessageId, boolean returnedFirstMessage, boolean returnedLastMessage,
                                                          boolean scrollToEnd )
                        {
                            // does nothing
                        }

                        @Override
                        public void onMembersChanged( GUID channelId )
                        {
                            // does nothing
                        }

                        @Override
                        public void channelSetUnread( GUID channelId, boolean hasUnread, int unreadMentions )
                        {
                            // does nothing
                        }

                        @Override
                        public void onUsersWriting( Set<GUID> writingUserIds )
                        {
                            // does nothing
                        }
                    } );

                    // The mirrored state is stored under its client id, so it counts for typing
                    // indicators and client lookups on this node.
                    ClientInChannelState previous = clientsInChannel.put( clientInChannelState.getClientId(), clientInChannelState );
                    if( previous != null )
                    {
                        notifyWritingUsers( previous.getChannelId() );
                    }
                    notifyWritingUsers( clientInChannelState.getChannelId() );
                    break;
                }
                case DELETE_CLIENTINCHANNELSTATE:
                {
                    clientsInChannel.remove( clientInChannelState.getClientId() );
                    notifyWritingUsers( clientInChannelState.getChannelId() );
                    break;
                }
                case USER_SET_CHANNEL_READ:
                {
                    for( ClientInChannelState localClient : clientsInChannel.values() )
                    {
                        if( localClient.getUserId().equals( userId ) )
                        {
                            try( ClientInChannelStateScope scope = new ClientInChannelStateScope( localClient ) )
                            {
                                localClient.getChannelListener().channelSetUnread( channelId, false, 0 );
                            }
                        }
                    }
                    break;
                }
                case USER_CONNECTED:
                {
                    // Same logic as registerForChannelTreeUpdates(), but without saving a status
                    // or notifying listeners.
                    connectedClientsByUser.compute( userId, ( uId, clientIds ) -> {
                        if( clientIds == null )
                        {
                            clientIds = ConcurrentHashMap.newKeySet();
                        }
                        clientIds.add( clientId );
                        return clientIds;
                    } );
                    break;
                }
                case USER_DISCONNECTED:
                {
                    // Removing the last client also removes the user entry, which marks the user
                    // offline for this node.
                    connectedClientsByUser.computeIfPresent( userId, ( uId, clientIds ) -> {
                        clientIds.remove( clientId );
                        if( clientIds.isEmpty() )
                        {
                            clientIds = null;
                        }
                        return clientIds;
                    } );
                    refreshMemberState( userId );
                    break;
                }
                case USER_METADATA:
                {
                    // Only evicts the entry, so the next read loads the metadata written by the
                    // other node.
                    userMetaDataStore.evictUserMetaData( userId );
                    break;
                }
                case USER_METADATA_LAST_BLURRED:
                {
                    userMetaDataStore.evictUserMetaData( userId );
                    notifyChannelBlurChanged( userId, channelId );
                    break;
                }
                case USER_DRAFTS:
                {
                    userMetaDataStore.evictUserMetaData( userId );
                    notifyDraftsChanged( userId, (String)null );
                    break;
                }
                case SAVE_USERSTATUS:
                {
                    userStatusStore.reloadUserStatus( userId );
                    refreshMemberState( userId );
                    broadcastUserStatus( userId );
                    break;
                }
                case NEW_NODE:
                {
                    // Answers a new node by re-announcing every local connection. Each node then
                    // knows all connected users in the cluster.
                    for( Map.Entry<GUID, Set<String>> value : connectedClientsByUser.entrySet() )
                    {
                        GUID user = value.getKey();
                        for( String clientID : value.getValue() )
                        {
                            Persistence.getInstance().sendEvent( PersistenceEvent.forChangedUserConnection( PersistenceEventType.USER_CONNECTED, clientID,
                                                                                                            user ) );
                        }
                    }
                    break;
                }
                default:
                    // nothing to do
            }
        }

        @Override
        public void eventReceived( @Nonnull PersistenceEvent event )
        {
            handleEvent( event );
        }

    };
}
