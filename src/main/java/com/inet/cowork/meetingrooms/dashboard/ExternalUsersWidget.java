/*
 * Dashboard widget that shows temporary user accounts, either as a count or, in the statictable
 * representation, as a name-sorted list with pictures. register and unregister track client
 * widgets in the definitions map, and register sends data to the new client at once. A login
 * listener added in the constructor sends fresh data to every registered client when a temporary
 * account logs in or out. sendUserData runs the account search on the common ForkJoinPool and
 * iterates a copy of the map taken under its lock, so callers do not wait and concurrent register
 * or unregister calls cannot disturb the send loop.
 */
package com.inet.cowork.meetingrooms.dashboard;

import static com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin.MSG_DASHBOARD;
import static com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin.PERMISSION_COWORK_MEETINGROOMS;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin;
import com.inet.dashboard.api.AbstractSingleValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.ApiSearchCommandBuilder;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Widget to display the temporary (external) user accounts.
 */
public class ExternalUsersWidget extends AbstractSingleValueDashboardWidget
{

    /**
     * The key combines the client ID with the widget definition ID, so one client can hold several
     * instances of this widget. Every access here synchronizes on the map itself, which is also
     * the lock sendUserData takes when the listener passes this map.
     */
    private final Map<@Nonnull ClientWidgetKey, @Nonnull DashboardWidgetDefinition> definitions = new HashMap<>();

    /**
     * Constructor.
     *
     * @param spm {@link ServerPluginManager} used to register {@link LoginListener}
     */
    public ExternalUsersWidget( @Nonnull ServerPluginManager spm )
    {
        // The last argument is the message key prefix that the base class uses with MSG_DASHBOARD.
        super( "cowork.meetingrooms.externalusers", CoWorkMeetingRoomsServerPlugin.MSG_DASHBOARD, "cowork.integration.dashboard.externalusers." );

        spm.register( LoginListener.class, new LoginListener()
        {
            @Override
            public void userLoggedIn( @Nonnull UserAccount userAccount, @Nonnull LoginProcessor login )
            {
                // Logins of other account types never trigger a refresh. The new ID is passed so
                // it is counted even before the search sees it.
                if( userAccount.getAccountType().equals( UserAccountType.Temp ) )
                {
                    sendUserData( definitions, userAccount.getID(), null );
                }
            }

            @Override
            public void userLoggedOut( @Nonnull UserAccount userAccount )
            {
                if( userAccount.getAccountType().equals( UserAccountType.Temp ) )
                {
                    // The logged-out ID is passed so it is dropped from the result even if the
                    // search still returns it.
                    sendUserData( definitions, null, userAccount.getID() );
                }
            }
        } );
    }

    @Nonnull
    @Override
    public String getCategory()
    {
        return CoWorkI18n.MSG_PLUGIN.getMsg( "module.id" );
    }

    @Nonnull
    @Override
    public String getDisplayName()
    {
        return MSG_DASHBOARD.getMsg( "cowork.integration.dashboard.externalusers.name" );
    }

    @Nonnull
    @Override
    public String getDescription()
    {
        return MSG_DASHBOARD.getMsg( "cowork.integration.dashboard.externalusers.description" );
    }

    @Nonnull
    @Override
    protected String getDefaultLabel( @Nonnull Map<String, Object> settings )
    {
        return MSG_DASHBOARD.getMsg( "cowork.integration.dashboard.externalusers.name" );
    }

    @Override
    public URL getIcon()
    {
        return getClass().getResource( "/com/inet/cowork/meetingrooms/images/externalusers.svg" );
    }

    @Override
    public boolean isAvailable()
    {
        // The widget is offered only when the current user passes the access check over the cowork
        // admin, meeting-rooms and configuration permissions.
        return SystemPermissionChecker.checkAccess( new Permission[]{ CoWorkPermissions.PERMISSION_COWORK_ADMIN, PERMISSION_COWORK_MEETINGROOMS, Permission.CONFIGURATION } );
    }

    @Override
    public void register( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
        ClientWidgetKey key = new ClientWidgetKey( clientID, definition.getID() );
        synchronized( definitions )
        {
            definitions.put( key, definition );
        }
        // The refresh is sent only to the widget that just registered, wrapped in a one-entry map.
        // Other clients are not resent data, and no account is added or removed.
        sendUserData( Collections.singletonMap( key, definition ), null, null );
    }

    @Override
    public void unregister( @Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition )
    {
        synchronized( definitions )
        {
            definitions.remove( new ClientWidgetKey( clientID, definition.getID() ) );
        }
    }

    @Nonnull
    @Override
    public String getRenderer( @Nonnull Map<String, Object> settings )
    {
        // When no representation is set, the first entry of getRepresentations is used. Only
        // statictable switches to the table renderer.
        if( "statictable".equals( settings.getOrDefault( "representation", getRepresentations().get( 0 ) ) ) )
        {
            return "dashboard-widget-table";
        }
        return super.getRenderer( settings );
    }

    @Nonnull
    @Override
    protected List<@Nonnull String> getRepresentations()
    {
        // The list returned by the base class is changed in place: rating is removed and
        // statictable is appended at the end.
        List<String> representations = super.getRepresentations();
        representations.remove( "rating" );
        representations.add( "statictable" );
        return representations;
    }

    @Override
    protected void appendSetting( @Nonnull UIBuilder ui )
    {
        // nothing to do
    }

    /**
     * Searches the temporary user accounts in the common ForkJoinPool and sends the current data to the given widgets.
     *
     * @param widgetDefinitions the widgets to send the data to
     * @param loggedInAccount if not null this account is counted even if the search does not contain it yet
     * @param loggedOutAccount if not null this account is not counted
     */
    protected void sendUserData( Map<@Nonnull ClientWidgetKey, @Nonnull DashboardWidgetDefinition> widgetDefinitions, @Nullable GUID loggedInAccount, @Nullable GUID loggedOutAccount )
    {
        ForkJoinPool.commonPool().execute( () -> {
            // The search matches accounts whose useraccounttype equals the Temp name and returns
            // their IDs, and that set is then adjusted below.
            SearchCommand temporaryUsersCommand = new ApiSearchCommandBuilder().addSearchExpression( new SearchCondition( "useraccounttype", SearchTermOperator.Equals, UserAccountType.Temp.name() ) ).build();
            UserManager userManager = UserManager.getInstance();
            Set<GUID> userSet = userManager.getSearchEngine().simpleSearch( temporaryUsersCommand );
            if( loggedInAccount != null )
            {
                // For example, if the search returns three IDs and a fourth account has just
                // logged in, the count becomes four. If one of the three has just logged out, the
                // count becomes two.
                userSet.add( loggedInAccount );
            }
            if( loggedOutAccount != null )
            {
                userSet.remove( loggedOutAccount );
            }

            // The accounts are resolved at most once per call, and only when at least one widget
            // uses statictable. The same list is then shared by all table widgets.
            List<UserAccount> accounts = null;

            Map<ClientWidgetKey, DashboardWidgetDefinition> widgets;
            synchronized( widgetDefinitions )
            {
                // Copying under the lock lets the loop run and send data without holding the map
                // while register or unregister change it.
                widgets = new HashMap<>( widgetDefinitions );
            }
            for( Entry<ClientWidgetKey, DashboardWidgetDefinition> entry : widgets.entrySet() )
            {
                // Here a missing representation is treated as value, so that widget gets the count
                // branch.
                if( "statictable".equals( entry.getValue().getSettings().getOrDefault( "representation", "value" ) ) )
                {
                    if( accounts == null )
                    {
                        // IDs that no longer resolve to an account are dropped. The rest are
                        // sorted by display name ignoring case, so "bob" comes before "Carol".
                        accounts = userSet.stream().map( id -> UserManager.getInstance().getUserAccount( id ) ).filter( Objects::nonNull ).sorted( Comparator.comparing( UserAccount::getDisplayName, String.CASE_INSENSITIVE_ORDER ) ).collect( Collectors.toList() );
                    }
                    // A separate final variable is needed because accounts is reassigned, and the
                    // lambda can only capture effectively final locals.
                    final List<UserAccount> accountList = accounts;
                    sendData( entry.getKey(), () -> {
                        MultiValue multiValue = new MultiValue();
                        multiValue.addName( MSG_DASHBOARD.getMsg( "cowork.integration.dashboard.externalusers.column" ) );
                        for( UserAccount account : accountList )
                        {
                            multiValue.addRow();
                            // Each row pairs a relative image query for that account ID with the
                            // display name, which the table shows as picture and label.
                            String imagePath = String.format( "?method=getrecoveryenableduserimage&round=true&accountid=%s", account.getID().toString() );
                            multiValue.addValue( imagePath, account.getDisplayName() );
                        }
                        return multiValue;
                    } );
                }
                else
                {
                    // Every other representation receives only the set size. The supplier returns
                    // null, and the widget settings are passed along.
                    super.sendValue( entry.getKey(), userSet.size(), () -> null, entry.getValue().getSettings() );
                }
            }
        } );
    }

}
