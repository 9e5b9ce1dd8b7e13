/*
 * Registers everything the plugin contributes with the server plugin manager. This covers help
 * pages, setup-wizard steps, the web servlet and its service handlers, websocket events, combined
 * client scripts and stylesheets, and hooks into optional plugins. Most registrations sit inside
 * runIfPluginLoaded callbacks, so an optional plugin's extensions are added only when that plugin
 * is present. Some parts run only when "cowork" is the core plugin id reported by the manager. The
 * message manager and search are not created during registration; a plugin manager listener starts
 * them on the common fork-join pool once the veto phase ends without a veto. getDefaultConfig,
 * getRecoveryLauncher and getApplicationDescription each set the default configuration name to
 * "CoWork" before returning their result.
 */
package com.inet.cowork;

import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.recovery.RecoveryLauncher;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkMessageListener;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.commands.CoWorkCommand;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.commands.CoWorkMessageDispatcher;
import com.inet.cowork.api.commands.DefaultCommandHandler;
import com.inet.cowork.api.commands.DefaultCommandProvider;
import com.inet.cowork.api.grouping.MembersGrouping;
import com.inet.cowork.api.grouping.OfflineMembersGrouping;
import com.inet.cowork.api.grouping.OnlineMembersGrouping;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.integration.collaboration.BotCommandProvider;
import com.inet.cowork.integration.collaboration.CommandMessageHandler;
import com.inet.cowork.integration.collaboration.MultiCommandMessageHandler;
import com.inet.cowork.integration.dashboard.DiskSpaceUsageWidget;
import com.inet.cowork.integration.dashboard.MessageCount30DaysWidget;
import com.inet.cowork.integration.diagnostics.CoWorkDiagnosticsWidgetProvider;
import com.inet.cowork.integration.diagnostics.ConnectedUsersDump;
import com.inet.cowork.integration.maintenance.CoWorkBackupTask;
import com.inet.cowork.integration.taskplanner.CoWorkCommandDispatcher;
import com.inet.cowork.integration.taskplanner.CoWorkCommandRegistry;
import com.inet.cowork.integration.taskplanner.CoWorkCommandTriggerFactory;
import com.inet.cowork.integration.taskplanner.CoWorkFieldListGenerator;
import com.inet.cowork.integration.taskplanner.CoWorkMessageActionFactory;
import com.inet.cowork.integration.taskplanner.OnlineStatusActionFactory;
import com.inet.cowork.server.CoWorkAngularModule;
import com.inet.cowork.server.CoWorkHelpProcessor;
import com.inet.cowork.server.CoWorkServlet;
import com.inet.cowork.server.CoWorkUserEventListener;
import com.inet.cowork.server.MentionsNotificationGroup;
import com.inet.cowork.server.ReactionsNotificationGroup;
import com.inet.cowork.server.eventlog.CoWorkEventLogDescription;
import com.inet.cowork.server.event.CheckChannelAccessEvent;
import com.inet.cowork.server.event.ChannelTargetMessageEvent;
import com.inet.cowork.server.event.ClientBackToVisibleEvent;
import com.inet.cowork.server.event.ClientFocusedEvent;
import com.inet.cowork.server.event.ClientIdleEvent;
import com.inet.cowork.server.event.GetTeamsAndChannelsEvent;
import com.inet.cowork.server.event.JoinChannelEvent;
import com.inet.cowork.server.event.SaveDraftEvent;
import com.inet.cowork.server.event.SaveUISettingsEvent;
import com.inet.cowork.server.event.UserWritingEvent;
import com.inet.cowork.server.handler.BotAvatarHandler;
import com.inet.cowork.server.handler.ChannelIconHandler;
import com.inet.cowork.server.handler.CommandsHandler;
import com.inet.cowork.server.handler.CountStarredMessagesHandler;
import com.inet.cowork.server.handler.CreateFirstTeamHandler;
import com.inet.cowork.server.handler.DeleteAttachmentHandler;
import com.inet.cowork.server.handler.DeleteMessageHandler;
import com.inet.cowork.server.handler.EmojisHandler;
import com.inet.cowork.server.handler.GetAttachmentHandler;
import com.inet.cowork.server.handler.GetAttachmentPreviewHtmlHandler;
import com.inet.cowork.server.handler.GetUserOnlineStatusHandler;
import com.inet.cowork.server.handler.LeaveDMHandler;
import com.inet.cowork.server.handler.LinkPreviewImageHandler;
import com.inet.cowork.server.handler.LoadPossibleMembersHandler;
import com.inet.cowork.server.handler.LoadTeamSettingsHandler;
import com.inet.cowork.server.handler.MentionsHandler;
import com.inet.cowork.server.handler.ResolveStarredMessagesHandler;
import com.inet.cowork.server.handler.SaveTeamSettingsHandler;
import com.inet.cowork.server.handler.SearchHandler;
import com.inet.cowork.server.handler.SendMessageHandler;
import com.inet.cowork.server.handler.SetStatusHandler;
import com.inet.cowork.server.handler.StartDMHandler;
import com.inet.cowork.server.handler.ToggleReactionHandler;
import com.inet.cowork.server.handler.UpdateMessageHandler;
import com.inet.cowork.server.mobile.MobileInitHandler;
import com.inet.cowork.server.search.CoWorkCacheAction;
import com.inet.cowork.server.search.CoWorkCacheExtension;
import com.inet.cowork.server.search.CoWorkSearch;
import com.inet.cowork.server.webapi.CoWorkWebApiExtension;
import com.inet.cowork.setup.DashboardSampleStep;
import com.inet.cowork.setup.MigratePermissionStep;
import com.inet.cowork.setup.MigratePersistenceStep;
import com.inet.cowork.setup.MigratePublicTeamsStep;
import com.inet.cowork.setup.SystemInformationCollector;
import com.inet.cowork.structure.CoWorkEmojiStructureProvider;
import com.inet.cowork.structure.TrialLicenseStructureProvider;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.logging.CoreLoggers;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.notification.NotificationGroup;
import com.inet.permissions.Permission;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoType;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation.DefaultWebServerStep;
import com.inet.setupwizard.basicsteps.defaultwebserver.update.DefaultUpdateWebServerStep;
import com.inet.setupwizard.basicsteps.license.LicenseStep;
import com.inet.setupwizard.basicsteps.license.LicenseStepConfigChecker;
import com.inet.setupwizard.basicsteps.license.TrialLicenseKeyProvider;
import com.inet.setupwizard.basicsteps.pam.PamExecutionListener;
import com.inet.setupwizard.basicsteps.pam.ShadowFileChecker;
import com.inet.setupwizard.basicsteps.permissions.init.SystemPermissionInitStep;
import com.inet.setupwizard.basicsteps.webserver.ProxyConnectionRecognizer;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigurationUpdater;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepInitialConfigurationCreator;
import com.inet.shared.diagnostics.shared.DiagnosticsWidgetProvider;
import com.inet.shared.diagnostics.widgets.dump.SessionDump;
import com.inet.shared.servlet.PortChecker;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroupsmanager.api.UserDeletionMessageProvider;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Defines plugin implementation of the JAR-file
 */
@SuppressWarnings({"UnnecessaryFullyQualifiedName", "UnnecessaryFullyQualifiedName"})
@PluginInfo(id = "cowork", //
        dependencies = "remotegui;htmlengine", //
        optionalDependencies = "theme;maintenance;collaboration;help;taskplanner;webapi.core;setupwizard;diagnostics;usersandgroupsmanager;statistics;dashboard", //
        packages = "com.inet.cowork.api", //
        group = "applications;communication;webapi", //
        version = "26.10.216", //
        icon = "com/inet/cowork/images/cowork_48.png")
public class CoWorkServerPlugin implements CoreServerPlugin
{

    // registerHelp adds one help provider per page. Each provider gets a key, a number and the
    // permissions a user needs to see it. The trailing string array names the plugin ids passed
    // along with the provider; it is empty for pages that belong to this plugin alone. Each
    // anonymous subclass adds no members, so HelpProviderImpl behaves unchanged.
    @SuppressWarnings("serial")
    @Override
    public void registerHelp( HelpProviderContainer helpReceiver )
    {
        // The main help page is visible only to users holding the cowork permission.
        helpReceiver.add( new HelpProviderImpl( "cowork", 9911, new Permission[]{ CoWorkPermissions.PERMISSION_COWORK } )
        {

        }, new String[0] );

        // The introduction page needs no permission and is added only when this plugin is the
        // server's core plugin.
        if( "cowork".equals(ServerPluginManager.getInstance().getCorePluginId()))
        {
            helpReceiver.add( new HelpProviderImpl( "introduction", 2000, new Permission[0] )
            {

            }, new String[0] );
        }

        // The help content processor is registered from a callback, so
        // HelpPageContentProcessor.register is called only when the help plugin is loaded.
        ServerPluginManager.getInstance().runIfPluginLoaded( "help", () -> new Executable()
        {

            @Override
            public void execute()
            {
                HelpPageContentProcessor.register(new CoWorkHelpProcessor());

            }

        } );

        // Pages for other plugins name that plugin in the trailing array. This page requires the
        // users-and-groups manager admin permission.
        helpReceiver.add( new HelpProviderImpl( "usersandgroupsmanager", 9213,
                                                new Permission[]{ UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN } )
        {

        }, new String[]{ "usersandgroupsmanager" } );

        // This constructor takes an extra boolean flag. The taskplanner page needs both the cowork
        // permission and a "taskplanner" permission. valueOfExistingOrCreate returns that
        // permission or creates it if it is not defined yet.
        helpReceiver.add( new HelpProviderImpl( "taskplanner", 9132, true,
                                                new Permission[]{ CoWorkPermissions.PERMISSION_COWORK, Permission.valueOfExistingOrCreate( "taskplanner" ) } )
        {

        }, new String[]{ "taskplanner" } );

        // The web API page needs only the "webapi.core" permission, looked up or created by name.
        helpReceiver.add( new HelpProviderImpl( "webapi.core", 9232, true,
                                                new Permission[]{ Permission.valueOfExistingOrCreate( "webapi.core" ) } )
        {

        }, new String[]{ "webapi.core" } );

        // The diagnostics page is gated on the "configuration" permission rather than on a
        // diagnostics permission.
        helpReceiver.add( new HelpProviderImpl( "diagnostics", 9332,
                                                new Permission[]{ Permission.valueOfExistingOrCreate( "configuration" ) } )
        {

        }, new String[]{ "diagnostics" } );

        // The manuals page requires no permission and names no other plugin.
        helpReceiver.add( new HelpProviderImpl( "manuals", 2630, new Permission[0] )
        {

        }, new String[0] );
    }

    /**
     * Returns the base directory as an absolute path, or the current working directory if the base directory is not a
     * local file.
     *
     * @return the absolute base directory
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    final @Nonnull Path getBaseDirectoryPath()
    {
        // Only a FileResourceFile has a usable local file path; any other kind of base directory
        // falls back to the empty path below.
        ResourceFile baseDirectory = BaseLocator.getBaseDirectory();
        // Paths.get("") resolves to the current working directory when made absolute. So a base
        // directory that is not a local file, for example one inside an archive, yields the
        // working directory, while a local base directory yields its own absolute path.
        return Paths.get( baseDirectory instanceof FileResourceFile ? baseDirectory.getAbsolutePath() : "" ).toAbsolutePath();
    }

    // registerExtension runs several kinds of registration. Some happen only when cowork is the
    // core plugin, some happen always, some depend on optional plugins through runIfPluginLoaded,
    // and a final listener starts the managers after startup.
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // This block applies only when cowork runs as the core plugin. It registers the
        // application description, the trial license structure, the setup-wizard steps and the
        // application message script.
        if( "cowork".equals( spm.getCorePluginId() ) )
        {
            spm.register( ApplicationDescription.class, new CoWorkApplicationDescription() );

            spm.register( ConfigStructureProvider.class, new TrialLicenseStructureProvider() );

            // The setup steps are created only when the setupwizard plugin is loaded. Keeping them
            // in this callback means they are never built without it.
            spm.runIfPluginLoaded( "setupwizard", () -> new Executable()
            {
                @Override
                public void execute()
                {
                    // Whether the webserver plugin is loaded decides between two paths. With it,
                    // the web server setup steps are registered. Without it, a listener is
                    // registered that records standalone proxy metadata.
                    final boolean powerSwerverRun = spm.isPluginLoaded( "webserver" );
                    final Path base = getBaseDirectoryPath();
                    // The same metadata IO object is shared by the web server step, its
                    // configuration updater and the standalone listener, so all of them read and
                    // write the same stored metadata.
                    ProxySetupMetaDataInConfigurationIO io = new ProxySetupMetaDataInConfigurationIO();
                    if( powerSwerverRun )
                    {
                        // One PortChecker instance is passed to both the web server step and the
                        // configuration updater.
                        PortChecker portChecker = new PortChecker();
                        spm.register( SetupStep.class,
                                      new DefaultWebServerStep( base,
                                                                portChecker,
                                                                new WebServerStepConfigurationUpdater( new WebServerStepInitialConfigurationCreator( new ProxyConnectionRecognizer(), "cowork" ), io, portChecker ),
                                                                io ) );
                        // The update variant of the web server step is registered alongside the
                        // step for new installations.
                        spm.register( SetupStep.class, new DefaultUpdateWebServerStep( base ) );
                    }
                    else
                    {
                        // When no webserver plugin is present, the listener saves proxy metadata
                        // once setup completes. The metadata holds "standalone", an empty string,
                        // "http" and the running application's version. The serverWillRestart flag
                        // is not consulted.
                        SetupStepsExecutionListener initialRunDetector = new SetupStepsExecutionListener()
                        {
                            public void setupCompleted( boolean serverWillRestart )
                            {
                                try
                                {
                                    // The version comes from the single registered
                                    // ApplicationDescription. That relies on one having been
                                    // registered, as done at the start of this core-plugin block.
                                    String version = spm.getSingleInstance( ApplicationDescription.class ).getVersion().toString();
                                    io.save( new ProxySetupMetaData( "standalone", "", "http", version ) );
                                }
                                catch( IOException e )
                                {
                                    // An IOException while saving is only logged to the setup
                                    // logger, so setup completion continues without the metadata.
                                    SetupLogger.LOGGER.error( e );
                                }
                            }
                        };
                        spm.register( SetupStepsExecutionListener.class, initialRunDetector );
                    }
                    LicenseStepConfigChecker licenseStepConfigChecker = new LicenseStepConfigChecker();
                    TrialLicenseKeyProvider trialLicenseKeyProvider = new TrialLicenseKeyProvider();
                    // The license step is registered in both the webserver and standalone cases,
                    // using fresh config checker, trial key provider and system information
                    // collector instances.
                    spm.register( SetupStep.class, new LicenseStep( licenseStepConfigChecker, trialLicenseKeyProvider, new SystemInformationCollector() ) );

                    // The PAM execution listener with its shadow file checker is added only in the
                    // webserver case.
                    if( powerSwerverRun )
                    {
                        spm.register( SetupStepsExecutionListener.class,
                                      new PamExecutionListener( new ShadowFileChecker(), "cowork",
                                                                "cowork" ) );
                    }

                    // The permission init step is given the cowork permission as the one to set
                    // up.
                    spm.register( SetupStep.class, new SystemPermissionInitStep( new Permission[]{ CoWorkPermissions.PERMISSION_COWORK } ) );
                }
            } );
            // Inside the core-only block, an application message script is appended to
            // "remotegui.lib.js" with number 200 when remotegui is loaded.
            spm.runIfPluginLoaded( "remotegui", () -> new Executable()
            {

                @SuppressWarnings("synthetic-access")
                @Override
                public void execute()
                {
                    // The combined file starts with no URLs; its only content is the application
                    // messages added next.
                    FileCombiner.CombinedFile appMessagesScript =
                        new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                    appMessagesScript.addMessages( CoWorkI18n.MSG_APP );
                    spm.register( CombinedFileDescription.class, //
                                  new CombinedFileDescription( "remotegui", 200, //
                                                          "remotegui.lib.js", appMessagesScript ) );
                }
            } );
        }

        // This remotegui registration runs whether or not cowork is the core plugin. It wires the
        // servlet, the service methods, websocket events, client scripts, HTML templates and
        // stylesheets.
        spm.runIfPluginLoaded( "remotegui", () -> new Executable()
        {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute()
            {
                spm.register( ConfigStructureProvider.class, new CoWorkEmojiStructureProvider() );

                spm.register( IModule.class, new CoWorkAngularModule() );
                // The servlet is kept in a local variable because, besides being registered as a
                // PluginServlet, it receives five service methods directly.
                CoWorkServlet coworkServlet = new CoWorkServlet();
                spm.register( PluginServlet.class, coworkServlet );
                // These handlers are registered globally as ServiceMethod extensions. The ones
                // added through coworkServlet.addServiceMethod below are attached only to this
                // servlet instance.
                spm.register( ServiceMethod.class, new SetStatusHandler() );
                spm.register( ServiceMethod.class, new SendMessageHandler() );
                spm.register( ServiceMethod.class, new ToggleReactionHandler() );
                spm.register( ServiceMethod.class, new UpdateMessageHandler() );
                spm.register( ServiceMethod.class, new DeleteMessageHandler() );
                spm.register( ServiceMethod.class, new DeleteAttachmentHandler() );
                spm.register( ServiceMethod.class, new StartDMHandler() );
                spm.register( ServiceMethod.class, new LeaveDMHandler() );
                spm.register( ServiceMethod.class, new ChannelIconHandler() );
                spm.register( ServiceMethod.class, new GetAttachmentHandler() );
                spm.register( ServiceMethod.class, new GetAttachmentPreviewHtmlHandler() );
                spm.register( ServiceMethod.class, new CreateFirstTeamHandler() );
                spm.register( ServiceMethod.class, new GetUserOnlineStatusHandler() );
                spm.register( ServiceMethod.class, new MentionsHandler() );
                spm.register( ServiceMethod.class, new ResolveStarredMessagesHandler() );
                spm.register( ServiceMethod.class, new CountStarredMessagesHandler() );
                spm.register( ServiceMethod.class, new CommandsHandler() );
                spm.register( ServiceMethod.class, new EmojisHandler() );
                spm.register( ServiceMethod.class, new BotAvatarHandler() );
                spm.register( ServiceMethod.class, new LinkPreviewImageHandler() );
                // Team settings, possible members, mobile init and search are reached only through
                // the cowork servlet, not through the global ServiceMethod registry.
                coworkServlet.addServiceMethod( new LoadTeamSettingsHandler() );
                coworkServlet.addServiceMethod( new SaveTeamSettingsHandler() );
                coworkServlet.addServiceMethod( new LoadPossibleMembersHandler() );
                coworkServlet.addServiceMethod( new MobileInitHandler() );
                coworkServlet.addServiceMethod( new SearchHandler() );

                // Each websocket event type is registered as its own WebSocketEvent extension
                // instance.
                spm.register( WebSocketEvent.class, new GetTeamsAndChannelsEvent() );
                spm.register( WebSocketEvent.class, new JoinChannelEvent() );
                spm.register( WebSocketEvent.class, new CheckChannelAccessEvent() );
                spm.register( WebSocketEvent.class, new ChannelTargetMessageEvent() );
                spm.register( WebSocketEvent.class, new SaveUISettingsEvent() );
                spm.register( WebSocketEvent.class, new UserWritingEvent() );
                spm.register( WebSocketEvent.class, new SaveDraftEvent() );
                spm.register( WebSocketEvent.class, new ClientBackToVisibleEvent() );
                spm.register( WebSocketEvent.class, new ClientIdleEvent() );
                spm.register( WebSocketEvent.class, new ClientFocusedEvent() );

                // All client controller and component scripts are added to one combined JavaScript
                // file, together with the client messages, and registered as "cowork.js" for
                // remotegui.
                FileCombiner.CombinedFile coWorkScript =
                    new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                // getClass() here is the anonymous Executable, which is in this package. So
                // "client/js/..." resolves relative to the com/inet/cowork resource folder.
                coWorkScript.add( getClass(), "client/js/coworkmodel.js" );
                coWorkScript.add( getClass(), "client/js/coworkfactory.js" );
                coWorkScript.add( getClass(), "client/js/coworkstarredmessages.js" );
                coWorkScript.add( getClass(), "client/js/coworkcontroller.js" );
                coWorkScript.add( getClass(), "client/js/coworkconversation.js" );
                coWorkScript.add( getClass(), "client/js/coworkcomponents.js" );
                coWorkScript.add( getClass(), "client/js/coworkinputbox.js" );
                coWorkScript.add( getClass(), "client/js/coworksettingscontroller.js" );
                coWorkScript.add( getClass(), "client/js/showreactionscontroller.js" );
                coWorkScript.add( getClass(), "client/js/teamsettingscontroller.js" );
                coWorkScript.addMessages( CoWorkI18n.MSG_CLIENT );
                spm.register( CombinedFileDescription.class, //
                              new CombinedFileDescription( "remotegui", //
                                                     "cowork.js", //
                                                     coWorkScript ) ); //
                // empty placeholder file for cowork.extensions.js
                spm.register( CombinedFileDescription.class, //
                              new CombinedFileDescription( "remotegui", //
                                                     "cowork.extensions.js", //
                                                     new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] ) ) ); //

                // Each HTML template gets its own combined file with number 201. The absolute
                // resource paths do not depend on which class loads them.
                FileCombiner.CombinedFile coWorkTeamsettingsTemplate =
                    new FileCombiner.CombinedFile( "text/html; charset=utf-8", new URL[0] );
                coWorkTeamsettingsTemplate.add( getClass(), "/com/inet/cowork/client/teamsettings.html" );
                spm.register( CombinedFileDescription.class, //
                              new CombinedFileDescription( "remotegui", 201, //
                                                      "teamsettings.html", coWorkTeamsettingsTemplate ) );

                FileCombiner.CombinedFile coworksettingsTemplate =
                    new FileCombiner.CombinedFile( "text/html; charset=utf-8", new URL[0] );
                coworksettingsTemplate.add( getClass(), "/com/inet/cowork/client/coworksettings.html" );
                spm.register( CombinedFileDescription.class, //
                              new CombinedFileDescription( "remotegui", 201, //
                                                      "coworksettings.html", coworksettingsTemplate ) );

                FileCombiner.CombinedFile reactionsTemplate =
                    new FileCombiner.CombinedFile( "text/html; charset=utf-8", new URL[0] );
                reactionsTemplate.add( getClass(), "/com/inet/cowork/client/showreactions.html" );
                spm.register( CombinedFileDescription.class, //
                              new CombinedFileDescription( "remotegui", 201, //
                                                      "showreactions.html", reactionsTemplate ) );

                // The codemirror mode file has no static content; its data is produced per request
                // by the runtime data source below.
                FileCombiner.CombinedFile codemirrorZool =
                    new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                codemirrorZool.addRuntimeData( new FileCombiner.RuntimeData()
                {

                    @Override
                    public InputStream getDataStream()
                    {
                        // The request bound to the current session store is read. When no request
                        // is available, null is returned and no mode script is supplied.
                        HttpServletRequest request = SessionStore.getHttpServletRequest();
                        if( request == null )
                        {
                            return null;
                        }
                        String zoolMode = request.getParameter( "mode" );
                        // The markdown mode script is delivered only for mode=inetmarkdown. For
                        // example, a request with mode=inetmarkdown receives
                        // client/js/inetmarkdown.js, while mode=javascript or a missing mode
                        // parameter gets null.
                        if( "inetmarkdown".equals( zoolMode ) == false )
                        {
                            return null;
                        }
                        // The resource name is relative, so it resolves inside this class's
                        // package folder.
                        return CoWorkServerPlugin.class.getResourceAsStream( "client/js/inetmarkdown.js" );
                    }

                } );
                spm.register( CombinedFileDescription.class, //
                              new CombinedFileDescription( "remotegui", //
                                                     "codemirror.mode.js", //
                                                     codemirrorZool ) ); //

                // The stylesheet is built in order. cowork-app.css goes first, and only when
                // cowork is the core plugin; cowork.css and the sprites always follow. The result
                // is registered into "defaulttheme.css" with number 107.
                FileCombiner.CombinedFile coWorkCSS = new FileCombiner.CombinedFile( "text/css", new URL[0] );
                if( "cowork".equals( spm.getCorePluginId() ) )
                {
                    coWorkCSS.add( getClass(), "/com/inet/cowork/client/css/cowork-app.css" );
                }
                coWorkCSS.add( getClass(), "/com/inet/cowork/client/css/cowork.css" );
                coWorkCSS.add( getClass(), "/com/inet/cowork/client/css/cowork-sprites.css" );
                spm.register( CombinedFileDescription.class, //
                              new CombinedFileDescription( "remotegui", 107, //
                                                      "defaulttheme.css", coWorkCSS ) );
            }
        } );

        // Outside any plugin condition, a predefined direct-message team is always registered. Its
        // name is given as a supplier, so the localized message is looked up each time the
        // supplier is called rather than once here.
        spm.register( CoWorkTeam.class, CoWorkTeam.createPredefinedTeam( CoWorkManager.DIRECTMESSAGE_TEAM_ID, () -> CoWorkI18n.MSG_SERVER.getMsg( "cowork.team.directmessage" ) ) );
        spm.register( NotificationGroup.class, new MentionsNotificationGroup() );
        spm.register( NotificationGroup.class, new ReactionsNotificationGroup() );
        spm.register( UserEventListener.class, new CoWorkUserEventListener() );
        spm.register( CoWorkMessageListener.class, new CoWorkMessageDispatcher() );
        // Default command handling and providing are registered first. Collaboration and
        // taskplanner add further handlers and providers of the same types below.
        spm.register( CoWorkCommandHandler.class, new DefaultCommandHandler() );
        spm.register( CoWorkCommandProvider.class, new DefaultCommandProvider() );
        // Both the online and offline member groupings are registered, so members can be grouped
        // by either.
        spm.register( MembersGrouping.class, new OnlineMembersGrouping() );
        spm.register( MembersGrouping.class, new OfflineMembersGrouping() );

        // The theme resources mirror the CSS list: the app stylesheet only when cowork is the core
        // plugin, then cowork and sprites stylesheets for every mode.
        spm.runIfPluginLoaded( "theme", () -> new Executable()
        {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute()
            {
                if( "cowork".equals( spm.getCorePluginId() ) )
                {
                    spm.register( ThemeResource.class,
                                  new ThemeResource( "remotegui",
                                                     getClass().getResource( "/com/inet/cowork/client/css/cowork-app.less" ) ) );
                }
                spm.register( ThemeResource.class,
                              new ThemeResource ( "remotegui",
                                                  getClass().getResource( "/com/inet/cowork/client/css/cowork.less" ) ) );
                spm.register( ThemeResource.class,
                              new ThemeResource( "remotegui",
                                                 getClass().getResource( "/com/inet/cowork/client/css/cowork-sprites.less" ) ) );
            }
        } );

        // With diagnostics loaded, a widget provider, a script carrying only the integration
        // messages, and a connected-users session dump are registered.
        spm.runIfPluginLoaded( "diagnostics", () -> new Executable()
        {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute()
            {
                spm.register( DiagnosticsWidgetProvider.class, new CoWorkDiagnosticsWidgetProvider() );
                FileCombiner.CombinedFile diagnosticsWidgetsScript =
                    new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8",
                                                   new URL[0] );
                diagnosticsWidgetsScript.addMessages( CoWorkI18n.MSG_INTEGRATION );
                spm.register( CombinedFileDescription.class, //
                              new CombinedFileDescription( "remotegui",
                                                          "diagnosticsWidgets.js", //
                                                          diagnosticsWidgetsScript ) ); //
                spm.register( SessionDump.class, new ConnectedUsersDump() );
            }
        } );

        spm.runIfPluginLoaded( "statistics", () -> new Executable()
        {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute()
            {
                // The event log description is registered only when the statistics plugin is
                // loaded.
                spm.register( EventLogDescription.class, new CoWorkEventLogDescription() );
            }
        } );

        // With dashboard loaded, two widgets are registered.
        spm.runIfPluginLoaded( "dashboard", () -> new Executable()
        {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute()
            {
                spm.register( DashboardWidget.class, new MessageCount30DaysWidget() );
                spm.register( DashboardWidget.class, new DiskSpaceUsageWidget() );

                // The dashboard sample setup step additionally requires the setupwizard plugin,
                // because it is a SetupStep.
                if( spm.isPluginLoaded( "setupwizard" ) )
                {
                    spm.register( SetupStep.class, new DashboardSampleStep() );
                }
            }
        } );

        spm.runIfPluginLoaded( "maintenance", () -> new Executable()
        {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute()
            {
                // With maintenance loaded, a backup task and cache handling are registered.
                spm.register( BackupTask.class, new CoWorkBackupTask() );
                // One cache action instance is registered on its own and also handed to the cache
                // extension, so both refer to the same object.
                CoWorkCacheAction coWorkCacheAction = new CoWorkCacheAction();
                spm.register( MaintenanceCacheAction.class, coWorkCacheAction );
                spm.register( MaintenanceCacheExtension.class, new CoWorkCacheExtension( coWorkCacheAction ) );
            }
        } );

        spm.runIfPluginLoaded( "collaboration", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // With collaboration loaded, bot command messages get an extra handler, command
                // and provider next to the defaults.
                spm.register( CoWorkCommandHandler.class, new CommandMessageHandler() );
                spm.register( CoWorkCommand.class, new MultiCommandMessageHandler() );
                spm.register( CoWorkCommandProvider.class, new BotCommandProvider() );
            }
        } );

        spm.runIfPluginLoaded( "taskplanner", () -> new Executable()
        {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute()
            {
                // With taskplanner loaded, one command registry is shared. It serves as a command
                // provider, feeds the dispatcher that handles commands and backs the trigger
                // factory, so all three see the same registered commands.
                CoWorkCommandRegistry commandRegistry = new CoWorkCommandRegistry();
                spm.register( CoWorkCommandProvider.class, commandRegistry );
                spm.register( CoWorkCommandHandler.class, new CoWorkCommandDispatcher( commandRegistry ) );
                spm.register( TriggerFactory.class, new CoWorkCommandTriggerFactory( commandRegistry ) );
                // Task results can post cowork messages or change online status through these two
                // action factories; the field list generator supplies the task fields.
                spm.register( ResultActionFactory.class, new CoWorkMessageActionFactory() );
                spm.register( ResultActionFactory.class, new OnlineStatusActionFactory() );
                spm.register( TaskFieldListGenerator.class, new CoWorkFieldListGenerator() );
            }
        } );

        spm.runIfPluginLoaded( "webapi.core", () -> new Executable()
        {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute()
            {
                // The web API extension is registered only when webapi.core is loaded.
                spm.register( WebAPIExtension.class, new CoWorkWebApiExtension() );
            }
        } );

        // Persistence, permission and public-team migration steps are registered whenever
        // setupwizard is loaded, regardless of the core plugin.
        spm.runIfPluginLoaded( "setupwizard", () -> new Executable()
        {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute()
            {
                spm.register( SetupStep.class, new MigratePersistenceStep() );
                spm.register( SetupStep.class, new MigratePermissionStep() );
                spm.register( SetupStep.class, new MigratePublicTeamsStep() );
            }
        } );

        spm.runIfPluginLoaded( "usersandgroupsmanager", () -> new Executable()
        {
            @SuppressWarnings("synthetic-access")
            @Override
            public void execute()
            {
                // The deletion message provider ignores the account and returns the same localized
                // warning for every user. It is registered through DynamicExtensionManager instead
                // of the plugin manager.
                DynamicExtensionManager.getInstance().register( UserDeletionMessageProvider.class, //
                                                                (UserDeletionMessageProvider)account -> CoWorkI18n.MSG_CLIENT.getMsg( "cowork.userdeletionwarningmessage" ) ); //
            }
        } );

        // The listener defers heavy initialization until the plugin manager has finished its veto
        // phase.
        spm.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {
            @Override
            public void vetoFinished( @Nullable VetoType veto )
            {
                // A non-null veto means startup was vetoed, so nothing is started. With no veto,
                // the manager and search singletons are created asynchronously on the common pool,
                // and the callback returns without waiting for them.
                if( veto == null )
                {
                    ForkJoinPool.commonPool().execute( () -> {
                        // Initialize manager after the server is online.
                        CoWorkManager.getInstance();
                        // Initialize search also.
                        CoWorkSearch.getInstance();
                    } );

                }
            }
        } );

    }

    // init, reset and restart do nothing; all registration happens in registerExtension.
    @Override
    public void init( ServerPluginManager spm )
    {
        // to be implemented if needed
    }

    @Override
    public void reset()
    {
        // to be implemented if needed
    }

    @Override
    public void restart()
    {
        // to be implemented if needed
    }

    @Override
    public String getDefaultConfig()
    {
        // The default configuration name is set before delegating, so the inherited default config
        // is produced under the "CoWork" name.
        ConfigurationManager.NAME_DEFAULT = "CoWork";
        return CoreServerPlugin.super.getDefaultConfig();
    }

    @Override
    public void preInit( ServerPluginDescription description )
    {
        // preInit acts only for a description whose id is "cowork". It adds the CoWork loggers and
        // makes CoWorkLog.txt the default log file; other plugin descriptions are ignored.
        if( "cowork".equals( description.getId() ) )
        {
            CoreLoggers.addLoggers( "CoWork" );
            ConfigKey.LOG_FILE.setDefault( "CoWorkLog.txt" );
        }
    }

    @Override
    public @Nonnull RecoveryLauncher getRecoveryLauncher()
    {
        // The recovery launcher is created only after the default configuration name is set,
        // matching getDefaultConfig.
        ConfigurationManager.NAME_DEFAULT = "CoWork";
        return new RecoveryLauncher();
    }

    @Override
    public ApplicationDescription getApplicationDescription()
    {
        // The default configuration name is set here too, and a new description object is returned
        // on each call.
        ConfigurationManager.NAME_DEFAULT = "CoWork";
        return new CoWorkApplicationDescription();
    }
}
