/*
 * Answers a client's request for its sidebar data. It first sends three replies: the user's
 * drafts, the UI settings with any stale selected channel removed, and the current user status. It
 * then registers the connection for channel tree updates. The registered callback builds and sends
 * "cowork.teamsandchannels" from the sorted teams, dropping unavailable teams and teams without
 * channels and describing each channel with its unread state. Each reply's data is read inside the
 * supplier passed to sendEvent rather than before the call.
 */
package com.inet.cowork.server.event;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.api.model.OnlineStatus;
import com.inet.cowork.api.model.UISettings;
import com.inet.cowork.api.model.UserStatus;
import com.inet.cowork.server.data.ChannelDescription;
import com.inet.cowork.server.data.TeamDescription;
import com.inet.cowork.server.data.TeamsAndChannels;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Event to request all channels of the user.
 */
public class GetTeamsAndChannelsEvent extends PermissionCheckedEvent<Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void process( WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, Void ignored ) throws IOException {
        // Read once and captured by the three suppliers and by the update callback below.
        GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
        eventHandler.sendEvent( websocketConnection.getPollingID(),
                                () -> new WebSocketEventData( "cowork.drafts", CoWorkManager.getInstance().getDrafts( accountID ) ) );
        eventHandler.sendEvent( websocketConnection.getPollingID(), () -> {
            UISettings uiSettings = CoWorkManager.getInstance().getUISettings( accountID );
            // A user without stored settings gets a new empty UISettings. With no selected channel
            // in it, it is sent but never saved.
            if( uiSettings == null ) {
                uiSettings = new UISettings();
            }

            String selectedChannel = uiSettings.get( "selectedChannel" );
            if ( !StringFunctions.isEmpty( selectedChannel ) ) {
                CoWorkChannel channel = CoWorkManager.getInstance().getChannel( GUID.valueOf( selectedChannel ) );
                // A selected channel that is missing or unavailable is removed and saved back, so
                // the stale value is neither sent nor kept for later requests.
                if ( channel == null || !channel.isAvailable() ) {
                    uiSettings.remove( "selectedChannel" );
                    CoWorkManager.getInstance().saveUISettings( accountID, uiSettings );
                }
            }

            return new WebSocketEventData( "cowork.uisettings", uiSettings );
        } );
        eventHandler.sendEvent( websocketConnection.getPollingID(), () -> {
            UserStatus userStatus = CoWorkManager.getInstance().getUserStatus( accountID );
            // With no stored status, the user is reported as online with the other two fields
            // null. This default is not saved.
            if ( userStatus == null )
                userStatus = new UserStatus( accountID, OnlineStatus.online, null, null );

            return new WebSocketEventData( "cowork.currentuserstatus", userStatus );
        } );
        // The manager keeps this callback for the polling ID. Each time it runs, a freshly built
        // team list is sent to this connection.
        CoWorkManager.getInstance().registerForChannelTreeUpdates( websocketConnection.getPollingID(), accountID, () -> {
            eventHandler.sendEvent( websocketConnection.getPollingID(), () -> {

                List<CoWorkTeam> teams = CoWorkManager.getInstance().getTeams();
                // CoWork admins count as teams admin; for others the flag is set below if they
                // are admin of any team.
                AtomicBoolean teamsAdmin = new AtomicBoolean( SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK_ADMIN ) );
                // Atomic holders are used because the lambdas below cannot assign captured locals.
                // Only non-predefined teams that keep at least one channel are counted.
                AtomicInteger numberOfTeamsWithChannels = new AtomicInteger( 0 );
                List<TeamDescription> teamDesciptions =
                        teams.stream().sorted( ( t1, t2 ) -> {
                            // Sort order: the direct-message team last, predefined teams before
                            // the others, then display name ignoring case with null taken as
                            // empty, and finally the ID string. For example, predefined "beta",
                            // "Alpha" and the DM team sort as beta, Alpha, DM.
                            if( CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals( t1.getId() ) && !CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals( t2.getId() ) ) {
                                return 1; // DMs to the end
                            } else if( CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals( t2.getId() ) && !CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals( t1.getId() ) ) {
                                return -1; // DMs to the end
                            }

                            boolean predefined1 = t1.isPredefined();
                            boolean predefined2 = t2.isPredefined();
                            if( predefined1 ) {
                                if( !predefined2 ) {
                                    return -1; // predefined teams to front
                                }
                            } else {
                                if( predefined2 ) {
                                    return 1; // predefined teams to front
                                }
                            }

                            String d1 = t1.getDisplayName();
                            String d2 = t2.getDisplayName();
                            if( d1 == null ) {
                                d1 = "";
                            }
                            if( d2 == null ) {
                                d2 = "";
                            }
                            int compare = d1.compareToIgnoreCase( d2 );
                            if( compare == 0 ) {
                                // Two teams with the same name, such as two called "Sales", are
                                // ordered by ID, so their order stays the same between updates.
                                compare = t1.getId().toString().compareToIgnoreCase( t2.getId().toString() );
                            }
                            return compare;
                        } ).map( team -> {
                            // The admin flag is set before the availability and channel checks, so
                            // admin rights on a team that is later dropped still count. The stream
                            // is sequential, so this runs once per team.
                            if( !teamsAdmin.get() && team.isAdmin() ) {
                                teamsAdmin.set( true );
                            }
                            if(!team.isAvailable()) {
                                // Null marks a dropped team, and the filter after map removes it.
                                return null;
                            }
                            List<ChannelDescription> channels =
                                    CoWorkManager.getInstance().getChannels( team.getId() ).stream().sorted( ( c1, c2 ) -> {
                                        // Channels are sorted by display name ignoring case, with
                                        // the ID string as tie-breaker.
                                        int compare = c1.getDisplayName().compareToIgnoreCase( c2.getDisplayName() );
                                        if( compare == 0 ) {
                                            compare = c1.getId().toString().compareToIgnoreCase( c2.getId().toString() );
                                        }
                                        return compare;
                                    } ).map( channel -> {
                                        boolean hasUnreadMessages =
                                            CoWorkManager.getInstance().hasUnreadMessageInChannel( channel.getId(), UserManager.getInstance().getCurrentUserAccountID() );
                                        int numUnreadMentions = 0;
                                        // Mentions are queried only when the channel has unread
                                        // messages; otherwise the count stays 0.
                                        if( hasUnreadMessages ) {
                                            numUnreadMentions = CoWorkManager.getInstance().getUnreadMentionsInChannel( channel.getId(), UserManager.getInstance().getCurrentUserAccountID() );
                                        }

                                        boolean isDirectMessage = CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals( team.getId() );
                                        String description = channel.getDescription();
                                        // A direct-message channel without its own description
                                        // gets a localized default welcome text.
                                        if( isDirectMessage && StringFunctions.isEmpty( description ) ) {
                                            description = CoWorkI18n.MSG_CLIENT.getMsg( "cowork.messages.welcome.dm.private" );
                                        }

                                        boolean isEmpty = false;
                                        // A direct-message channel with at most one member is
                                        // flagged as empty: one member gives true, two give false.
                                        if( isDirectMessage && channel.getMemberUserIds().size() <= 1 ) {
                                            isEmpty = true;
                                        }

                                        // Direct messages always report an icon; other channels
                                        // report one only when getIcon is not null.
                                        return new ChannelDescription( channel.getId(), channel.getTeamId(), channel.getDisplayName(), description,
                                                channel.getLastModified(), numUnreadMentions,
                                                isDirectMessage, isEmpty, hasUnreadMessages, isDirectMessage || channel.getIcon() != null, channel.getProperties() );
                                    } ).collect( Collectors.toList() );
                            // A team with no channels is left out of the list entirely.
                            if( channels.isEmpty() ) {
                                return null;
                            }
                            // Predefined teams are not counted, so the boolean sent below reflects
                            // only the other teams.
                            if( !team.isPredefined() ) {
                                numberOfTeamsWithChannels.incrementAndGet();
                            }
                            return new TeamDescription( team.getId(), team.getDisplayName(), team.getLastModified(), channels, team.isAdmin(), team.isPredefined() );
                        } ).filter( t -> t != null ).collect( Collectors.toList() );
                // Sends the kept teams, whether any non-predefined team has channels, whether the
                // user is CoWork admin or admin of any team, and the CoWork admin permission on
                // its own.
                return new WebSocketEventData( "cowork.teamsandchannels", new TeamsAndChannels( teamDesciptions, numberOfTeamsWithChannels.get() > 0,
                                                                                                teamsAdmin.get(),
                                                                                                SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK_ADMIN ) ) );
            } );
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEventName() {
        // The client sends this name to request the data above.
        return "cowork.getteamsandchannels";
    }

}
