/*
 * Registers the meeting-rooms module with the plugin manager: a predefined team, servlets, service
 * methods, help entries, and the stylesheets, scripts and HTML pages served through the remotegui
 * plugin. Some pieces are registered only when an optional plugin is loaded: theme resources need
 * the theme plugin, maintenance handlers and pages need maintenance, a diagnostics provider needs
 * diagnostics, and the external-users widget needs dashboard. The static message bundles and the
 * permission constant are shared with those resources and with ExternalUsersWidget. All the work
 * happens in registerHelp and registerExtension, because init, reset and restart have empty
 * bodies.
 */
package com.inet.cowork.meetingrooms;

import com.inet.classloader.I18nMessages;
import com.inet.cowork.api.integration.diagnostics.CoWorkDiagnosticsDetailProvider;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.meetingrooms.dashboard.ExternalUsersWidget;
import com.inet.cowork.meetingrooms.server.a;
import com.inet.cowork.meetingrooms.server.b;
import com.inet.cowork.meetingrooms.server.handler.c;
import com.inet.cowork.meetingrooms.server.handler.d;
import com.inet.cowork.meetingrooms.server.handler.e;
import com.inet.cowork.meetingrooms.server.handler.f;
import com.inet.cowork.meetingrooms.server.handler.g;
import com.inet.cowork.meetingrooms.server.handler.h;
import com.inet.cowork.meetingrooms.server.handler.i;
import com.inet.cowork.meetingrooms.server.handler.j;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.http.PluginServlet;
import com.inet.id.GUID;
import com.inet.maintenance.api.MaintenanceExtension;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.theme.server.ThemeResource;

import java.net.URL;

/**
 * The server-side module for Cowork meeting rooms.
 */
@PluginInfo( id = "cowork.meetingrooms",
             dependencies = "cowork;remotegui",
             optionalDependencies = "theme;maintenance;dashboard",
             packages = "",
             group = "communication",
             version = "26.4.269",
             icon = "com/inet/cowork/meetingrooms/images/cowork_meetingrooms_48.png",
             internal = "",
             flags = "")
public class CoWorkMeetingRoomsServerPlugin implements ServerPlugin
{
    /**
     * The ID of the predefined meeting rooms team.
     */
    public static final GUID MEETINGROOMS_TEAM_ID = GUID.valueOf( "coworkmeetingrooms" );
    /**
     * Each bundle is loaded relative to this class. MSG_INAPP supplies the team name and the
     * in-app scripts, and MSG_JOIN the join and end-of-meeting scripts. MSG_MAINTENANCE and
     * MSG_DIAGNOSTICS are attached only inside the optional maintenance and diagnostics blocks,
     * and MSG_DASHBOARD is read by ExternalUsersWidget.
     */
    public static final I18nMessages MSG_MAINTENANCE = new I18nMessages( "com.inet.cowork.meetingrooms.i18n.maintenance.LanguageResources", CoWorkMeetingRoomsServerPlugin.class );
    public static final I18nMessages MSG_DIAGNOSTICS = new I18nMessages( "com.inet.cowork.meetingrooms.i18n.diagnostics.LanguageResources", CoWorkMeetingRoomsServerPlugin.class );
    public static final I18nMessages MSG_DASHBOARD = new I18nMessages( "com.inet.cowork.meetingrooms.i18n.dashboard.LanguageResources", CoWorkMeetingRoomsServerPlugin.class );
    public static final I18nMessages MSG_INAPP = new I18nMessages( "com.inet.cowork.meetingrooms.i18n.inapp.LanguageResources", CoWorkMeetingRoomsServerPlugin.class );
    public static final I18nMessages MSG_JOIN = new I18nMessages( "com.inet.cowork.meetingrooms.i18n.join.LanguageResources", CoWorkMeetingRoomsServerPlugin.class );

    /**
     * {@link Permission} to allow or deny access to meetingrooms.
     */
    public final static Permission PERMISSION_COWORK_MEETINGROOMS = SystemPermissionManager.add( "cowork.meetingrooms", "communication", "cowork", 1400, true, CoWorkMeetingRoomsServerPlugin.class );


    /**
     * Nothing is prepared here, so registerExtension must not rely on state set up at init time.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
    }

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // Two help entries are added, each through an empty anonymous subclass, and the numbers
        // are passed as given. The first is gated by the meeting-rooms permission. The second is
        // gated by a maintenance permission that is looked up by name or created, so it exists
        // even though maintenance is only an optional dependency.
        container.add( new HelpProviderImpl( "cowork", 9914, PERMISSION_COWORK_MEETINGROOMS )
        {
        }, new String[0] );

        container.add( new HelpProviderImpl( "maintenance", 9915, Permission.valueOfExistingOrCreate( "maintenance" ) )
        {
        }, new String[0] );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Team
        spm.register( CoWorkTeam.class, CoWorkTeam.createPredefinedTeam( MEETINGROOMS_TEAM_ID, () -> MSG_INAPP.getMsg( "cowork.meetingrooms.meetingroomsteam" ) ) );

        // Servlets
        spm.register( PluginServlet.class, new b() );
        spm.register( PluginServlet.class, new a() );

        // API
        spm.register( ServiceMethod.class, new i() );
        spm.register( ServiceMethod.class, new f() );
        // The handler classes a and b are written fully qualified because the imported simple
        // names a and b already refer to the servlet classes in the server package. Mixing them up
        // would register a servlet as a service method.
        spm.register( ServiceMethod.class, new com.inet.cowork.meetingrooms.server.handler.b() );
        spm.register( ServiceMethod.class, new e() );
        spm.register( ServiceMethod.class, new c() );
        spm.register( ServiceMethod.class, new g() );
        spm.register( ServiceMethod.class, new d() );
        spm.register( ServiceMethod.class, new h() );
        spm.register( ServiceMethod.class, new com.inet.cowork.meetingrooms.server.handler.a() );
        spm.register( ServiceMethod.class, new j() );

        // css files
        CombinedFile coworkCss = new CombinedFile( "text/css", new URL[0] );
        // Both stylesheets go into one CombinedFile in the order added, which is registered for
        // remotegui under defaulttheme.css with the number 108 passed as given.
        coworkCss.add( getClass(), "css/coworkmeetingrooms.css" );
        coworkCss.add( getClass(), "css/coworkmeetingrooms-sprites.css" );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 108, "defaulttheme.css", coworkCss ) );
        // ThemeResource comes from the optional theme plugin, so the LESS sources are registered
        // only when that plugin is loaded. Without the guard, a setup without theme would
        // reference unavailable classes.
        if( spm.isPluginLoaded( "theme" ) )
        {
            spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "css/coworkmeetingrooms.less" ) ) );
            spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "css/coworkmeetingrooms-sprites.less" ) ) );
        }

        CombinedFile coworkMeetingRoomsJs = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        coworkMeetingRoomsJs.add( getClass(), "js/coworkmeetingroom.js" );
        coworkMeetingRoomsJs.add( getClass(), "js/coworkmeetingroommoderator.js" );
        // Attaching MSG_INAPP to the combined script makes the in-app texts part of that script,
        // next to the two client files.
        coworkMeetingRoomsJs.addMessages( MSG_INAPP );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "cowork.extensions.js", coworkMeetingRoomsJs ) );

        CombinedFile invitationLinkHtml = new CombinedFile( "text/html; charset=utf-8", new URL[0] );
        // This path starts with a slash and spells out the full package location, unlike the
        // relative paths used for the CSS and JS files.
        invitationLinkHtml.add( getClass(), "/com/inet/cowork/meetingrooms/client/coworkinvitationlink.html" );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 201, "coworkinvitationlink.html", invitationLinkHtml ) );

        CombinedFile joinHtml = new CombinedFile( "text/html; charset=utf-8", new URL[0] );
        joinHtml.add( getClass(), "/com/inet/cowork/meetingrooms/client/joinmeeting.html" );
        // Both HTML pages are registered with the same number, 201, and are told apart by their
        // file names.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 201, "joinmeeting.html", joinHtml ) );

        CombinedFile joinJs = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        joinJs.add( getClass(), "js/joinmeeting.js" );
        joinJs.addMessages( MSG_JOIN );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "cowork.meetingroom.joinmeeting.js", joinJs ) );

        CombinedFile endOfMeetingJs = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        endOfMeetingJs.add( getClass(), "js/endofmeeting.js" );
        // The end-of-meeting script reuses the MSG_JOIN bundle rather than having its own.
        endOfMeetingJs.addMessages( MSG_JOIN );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "cowork.meetingroom.endofmeeting.js", endOfMeetingJs ) );

        // setup maintenance support
        spm.runIfPluginLoaded( "maintenance", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // This block runs only when maintenance is loaded, since MaintenanceExtension and
                // MaintenanceHandler come from that optional plugin. It registers one extension
                // and three handlers.
                spm.register( MaintenanceExtension.class, new com.inet.cowork.meetingrooms.maintenance.d() );
                spm.register( MaintenanceHandler.class, new com.inet.cowork.meetingrooms.maintenance.b() );
                spm.register( MaintenanceHandler.class, new com.inet.cowork.meetingrooms.maintenance.c() );
                spm.register( MaintenanceHandler.class, new com.inet.cowork.meetingrooms.maintenance.a() );

                CombinedFile meetingroomMaintenanceHTML = new CombinedFile( "text/html; charset=utf-8", new URL[0] );
                // Here getClass() returns the anonymous Executable class, which is in the same
                // package as the plugin class, so relative paths still resolve next to this
                // plugin.
                meetingroomMaintenanceHTML.add( getClass(), "maintenance/meetingrooms.maintenance.html" );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "cowork.meetingrooms.maintenance.html", meetingroomMaintenanceHTML ) );

                CombinedFile meetingroomMaintenanceJS = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                meetingroomMaintenanceJS.add( getClass(), "maintenance/meetingrooms.maintenance.js" );
                meetingroomMaintenanceJS.addMessages( MSG_MAINTENANCE );
                // The maintenance script is merged into the remotegui maintenance.js bundle with
                // the number 104 passed as given.
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 104, "maintenance.js", meetingroomMaintenanceJS ) );
            }
        } );
        spm.runIfPluginLoaded( "diagnostics", () -> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( CoWorkDiagnosticsDetailProvider.class, new com.inet.cowork.meetingrooms.diagnostics.a() );
                CombinedFile meetingroomDiagnosticsJs = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                // This combined file has no source file of its own, only the MSG_DIAGNOSTICS
                // messages, which are added to diagnosticsWidgets.js.
                meetingroomDiagnosticsJs.addMessages( MSG_DIAGNOSTICS );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "diagnosticsWidgets.js", meetingroomDiagnosticsJs ) );
            }
        } );
        spm.runIfPluginLoaded( "dashboard", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // The widget receives spm because its constructor uses it to register a login
                // listener.
                spm.register( DashboardWidget.class, new ExternalUsersWidget( spm ) );
            }
        } );
    }

    /**
     * The reset and restart hooks leave all registrations as they are.
     */
    @Override
    public void reset()
    {
        // not implemented
    }

    @Override
    public void restart()
    {
        // not implemented
    }
}
