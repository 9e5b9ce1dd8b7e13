/*
 * Reports active calls on the dashboard, either as a single count of call rooms or, for
 * multi-value representations, as one column per channel with its distinct participant count and,
 * in the table form, the participant names. Register and unregister keep a map of widget instances
 * keyed by client and widget id, guarded by synchronizing on the map itself. The first
 * registration subscribes this widget to the calls manager as a listener and removing the last one
 * unsubscribes it. Every call event then refreshes each registered instance with its own settings.
 */
package com.inet.cowork.calls.server.dashboard;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.cowork.calls.server.CoWorkCallsListener;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.dashboard.api.AbstractDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Dashboard widget counts all active calls.
 */
public class ActiveCallsWidget extends AbstractDashboardWidget implements CoWorkCallsListener
{

    /**
     * Registered widget instances; whether it is empty decides when the widget subscribes to or
     * unsubscribes from the calls manager, so it must only change inside a block synchronized on
     * it.
     */
    private final Map<@Nonnull ClientWidgetKey, @Nonnull DashboardWidgetDefinition> widgets = new HashMap<>();

    /**
     * Create ActiveCallsWidget.
     */
    public ActiveCallsWidget()
    {
        super( "cowork.calls.activecalls", CoWorkCallsServerPlugin.MSG, "widget.activecalls." );
    }

    @Override
    public @Nonnull String getCategory()
    {
        return CoWorkI18n.MSG_PLUGIN.getMsg( "module.id" );
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return CoWorkCallsServerPlugin.MSG.getMsg( "widget.activecalls.name" );
    }

    @Override
    public @Nonnull String getDescription()
    {
        return CoWorkCallsServerPlugin.MSG.getMsg( "widget.activecalls.description" );
    }

    @Override
    protected @Nonnull String getDefaultLabel( @Nonnull Map<String, Object> settings )
    {
        return CoWorkCallsServerPlugin.MSG.getMsg( "widget.activecalls.name" );
    }

    @Override
    public URL getIcon()
    {
        return getClass().getResource( "/com/inet/cowork/calls/images/activecalls.svg" );
    }

    @Override
    public boolean isAvailable()
    {
        // Availability depends on the system permission check against the CoWork admin permission
        // and the configuration permission.
        return SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK_ADMIN, Permission.CONFIGURATION );
    }

    @Override
    public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
        ClientWidgetKey key = new ClientWidgetKey( clientID, definition.getID() );
        synchronized( widgets )
        {
            // Subscribing only when the map goes from empty to non-empty adds the listener once,
            // however many clients show the widget.
            if( widgets.isEmpty() )
            {
                CoWorkCallsManager.getInstance().addListener( this );
            }

            widgets.put( key, definition );
        }
        // The first value is pushed right after registration, outside the lock, so a new widget
        // does not wait for the next call event.
        refreshValues( key, definition.getSettings() );
    }

    @Override
    public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
        synchronized( widgets )
        {
            ClientWidgetKey key = new ClientWidgetKey( clientID, definition.getID() );
            widgets.remove( key );
            // Removing the last instance unsubscribes, so no refreshes run while nobody displays
            // the widget; a key that was never registered leaves the map unchanged.
            if( widgets.isEmpty() )
            {
                CoWorkCallsManager.getInstance().removeListener( this );
            }
        }
    }

    @Override
    protected void appendSetting( @Nonnull UIBuilder arg0 )
    {
        // no additional settings
    }

    @Override
    protected @Nonnull List<@Nonnull String> getRepresentations()
    {
        //no rating possible
        List<String> representations = super.getRepresentations();
        // Both removals act on the list returned by the superclass, so that list must be mutable
        // for this override to work.
        representations.remove( "rating" );
        representations.remove( "line" );
        return representations;
    }

    /**
     * Direct-message channels get a label built from their members' display names, for example
     * members Ann and Bob give "Ann / Bob"; members without an account are skipped, and if none
     * resolve the orphaned-channel message is used. Other channels use their own display name.
     */
    private String getChannelLabel( CoWorkChannel channel )
    {
        if( CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals( channel.getTeamId() ) )
        {
            String channelName = "";
            for( GUID member : channel.getMemberUserIds() )
            {
                UserAccount acc = UserManager.getInstance().getUserAccount( member );
                if( acc != null )
                {
                    if( !channelName.isEmpty() )
                    {
                        channelName += " / ";
                    }
                    channelName += acc.getDisplayName();
                }
            }
            if( !channelName.isEmpty() )
            {
                return channelName;
            }
            return CoWorkI18n.MSG_SERVER.getMsg( "cowork.channel.orphaned" );
        }
        return channel.getDisplayName();
    }

    protected void refreshValues( @Nonnull ClientWidgetKey clientWidgetKey, @Nonnull Map<String, Object> settings )
    {
        // Settings without a representation fall back to "value", which takes the single-count
        // branch below unless the superclass counts it as multi-value.
        String representation = (String)settings.getOrDefault( "representation", "value" );
        if( isMultiValueRepresentation( representation ) )
        {
            MultiValue value = new MultiValue();
            // The room ids are fetched before the supplier is built, while each channel's call
            // states are read inside the supplier.
            Set<GUID> ids = CoWorkCallsManager.getInstance().getRoomIds();
            sendValues( clientWidgetKey, () -> {
                // Sort entries by team and channel
                List<CoWorkChannel> channels = ids.stream().map( i -> CoWorkManager.getInstance().getChannel( i ) ).collect( Collectors.toList() );

                // Orders channels case-insensitively by team display name, then by channel label,
                // so columns appear in a stable order, for example team "alpha" before "Beta".
                channels.sort( ( c1, c2 ) -> {
                    // Sort by team name
                    CoWorkTeam team1 = CoWorkManager.getInstance().getTeam( c1.getTeamId() );
                    CoWorkTeam team2 = CoWorkManager.getInstance().getTeam( c2.getTeamId() );
                    int comp = String.CASE_INSENSITIVE_ORDER.compare( team1.getDisplayName(), team2.getDisplayName() );
                    if( comp != 0 )
                    {
                        return comp;
                    }
                    // if team name are equals compare channel names
                    return String.CASE_INSENSITIVE_ORDER.compare( getChannelLabel( c1 ), getChannelLabel( c2 ) );
                } );

                // add table columns in correct order to move the add into the loop
                for( CoWorkChannel channel : channels )
                {
                    // A channel whose call states are null gets no column; the count and
                    // participant loops repeat the same check so their values line up with these
                    // names.
                    Set<CallState> states = CoWorkCallsManager.getInstance().getCallStates( channel.getId() );
                    if( states != null )
                    {
                        value.addName( CoWorkManager.getInstance().getTeam( channel.getTeamId() ).getDisplayName() + " - " + getChannelLabel( channel ) );
                    }
                }

                // add the participants count row
                boolean title = false;
                for( CoWorkChannel channel : channels )
                {
                    Set<CallState> states = CoWorkCallsManager.getInstance().getCallStates( channel.getId() );
                    if( states != null )
                    {
                        if( !title )
                        {
                            // The row title is added once, just before the first channel value, so
                            // no row is created when no channel has call states.
                            value.addRow( CoWorkCallsServerPlugin.MSG.getMsg( "widget.activecalls.table.participantscount" ), null );
                            title = true;
                        }
                        // Counts distinct user ids, so one user with two call states, for example
                        // from two clients, counts as one participant.
                        value.addValue( states.stream().map( CallState::getUserId ).distinct().count() );
                    }
                }
                // add the participants row if the table representation is used
                if( "table".equals( representation ) )
                {
                    title = false;
                    for( CoWorkChannel channel : channels )
                    {
                        Set<CallState> states = CoWorkCallsManager.getInstance().getCallStates( channel.getId() );
                        if( states != null )
                        {
                            if( !title )
                            {
                                value.addRow( CoWorkCallsServerPlugin.MSG.getMsg( "widget.activecalls.table.participants" ), null );
                                title = true;
                            }
                            // Names of users without an account are dropped; the rest are sorted
                            // case-insensitively and joined with line breaks into one cell.
                            String users = states.stream().map( CallState::getUserId ).distinct().map( userId -> UserManager.getInstance().getUserAccount( userId ) ).filter( Objects::nonNull ).map( UserAccount::getDisplayName ).sorted( String.CASE_INSENSITIVE_ORDER ).collect( Collectors.joining( "\n" ) );
                            value.addValue( users );
                        }
                    }
                }

                // When no channel column was added, a placeholder name and status message are set
                // so the widget still receives a value.
                if( value.getCategory().isEmpty() )
                {
                    // ensure that a value is send, but no conference found
                    String noConference = CoWorkCallsServerPlugin.MSG.getMsg( "widget.activecalls.noconferences" );
                    value.addName( noConference );
                    value.setStatusMessage( noConference );
                }

                return value;
            }, settings );

        }
        else
        {
            // The single-value representation shows only the number of room ids.
            super.sendValue( clientWidgetKey, CoWorkCallsManager.getInstance().getRoomIds().size(), () -> null , settings );
        }
    }

    /**
     * Holds the map lock for the whole loop, so register and unregister wait until every instance
     * has been refreshed.
     */
    private void refreshAll()
    {
        synchronized( widgets )
        {
            for( Map.Entry<ClientWidgetKey, DashboardWidgetDefinition> entry : widgets.entrySet() )
            {
                refreshValues( entry.getKey(), entry.getValue().getSettings() );
            }
        }
    }

    /**
     * Each of the four call events ignores its arguments and refreshes all instances the same way.
     */
    @Override
    public void callStarted( @Nonnull GUID channelId )
    {
        refreshAll();
    }

    @Override
    public void participantJoined( @Nonnull GUID channelId, @Nonnull CallState participant )
    {
        refreshAll();
    }

    @Override
    public void participantLeft( @Nonnull GUID channelId, @Nonnull CallState participant )
    {
        refreshAll();
    }

    @Override
    public void callEnded( @Nonnull GUID channelId )
    {
        refreshAll();
    }

}
