package com.inet.cowork.calls;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.cowork.api.CoWorkChannelListener;
import com.inet.cowork.api.CoWorkConnectedListener;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.grouping.MembersGrouping;
import com.inet.cowork.api.integration.diagnostics.CoWorkDiagnosticsDetailProvider;
import com.inet.cowork.calls.dashboard.ActiveCallsWidgetProvider;
import com.inet.cowork.calls.diagnostics.CallTranscriptDiagnosticProvider;
import com.inet.cowork.calls.server.CallChannelListener;
import com.inet.cowork.calls.server.CallConnectionListener;
import com.inet.cowork.calls.server.CallTestServlet;
import com.inet.cowork.calls.server.InCallMembersGrouping;
import com.inet.cowork.calls.server.diagnostics.ActiveCallsDiagnostics;
import com.inet.cowork.calls.server.event.CallJoinEvent;
import com.inet.cowork.calls.server.event.CallReactionEvent;
import com.inet.cowork.calls.server.event.CallScreenShareEvent;
import com.inet.cowork.calls.server.event.CallSdpEvent;
import com.inet.cowork.calls.server.event.CallVideoEvent;
import com.inet.cowork.calls.server.event.HandUpEvent;
import com.inet.cowork.calls.server.event.IceCandidateEvent;
import com.inet.cowork.calls.server.event.JoinCallEvent;
import com.inet.cowork.calls.server.event.LeaveCallEvent;
import com.inet.cowork.calls.server.event.MutedStateEvent;
import com.inet.cowork.calls.server.event.ShareCallStatusEvent;
import com.inet.cowork.calls.server.event.StartTranscriptionEvent;
import com.inet.cowork.calls.server.event.StopTranscriptionEvent;
import com.inet.cowork.calls.server.sfu.ConferenceDump;
import com.inet.cowork.calls.server.sfu.transcript.CallTranscriptManager;
import com.inet.cowork.calls.server.sfu.transcript.TranscriptSession;
import com.inet.cowork.calls.server.webapi.CallWebApi;
import com.inet.cowork.calls.structure.CallsConfigStructure;
import com.inet.cowork.calls.structure.TranscriptionConfigProvider;
import com.inet.dashboard.api.WidgetProvider;
import com.inet.diagnostics.DiagnosticProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.shared.diagnostics.widgets.dump.SessionDump;
import com.inet.theme.server.ThemeResource;
import com.inet.webapi.core.WebAPIBuilder;

import javax.annotation.Nonnull;

/**
 * Plugin to handle voice/video chats within CoWork.
 * <p>
 * This allows users to initiate a voice/video call with other users of a channel.
 */
@PluginInfo( id = "cowork.calls",
              dependencies = "cowork;remotegui",
              optionalDependencies = "theme;webapi.core;diagnostics;dashboard",
              packages = "",
              group = "communication;webapi",
              version = "26.10.216",
              icon = "com/inet/cowork/calls/images/cowork_calls_48.png",
              internal = "ice4j.jar;jitsi-utils.jar;jitsi-metaconfig.jar;jicoco-config.jar;config.jar;kotlin-stdlib.jar;kotlin-reflect.jar;bctls-fips.jar;bc-fips.jar;bcpkix-fips.jar;bcutil-fips.jar;concentus.jar;vosk.jar;jna.jar",
              flags = "" )
public class CoWorkCallsServerPlugin implements ServerPlugin
{
    /**
     * Shared message bundle for this plugin; it is also added to the combined JavaScript file so
     * client code can resolve the same keys.
     */
    @Nonnull
    public static final I18nMessages MSG = new I18nMessages("com.inet.cowork.calls.i18n.LanguageResources", CoWorkCallsServerPlugin.class);

    /**
     * Config key for a list of STUN servers and ports to use.<br>
     * Defaults to "[stun.schlund.de:3478, stun.t-online.de:3478]"
     */
    @Nonnull
    public static final ConfigKey CONFIG_STUN_SERVER = new ConfigKey( "cowork.calls.stunserver", "[\"stun.schlund.de:3478\",\"stun.t-online.de:3478\"]", String[].class );
    /**
     * Config key for a list of TURN servers to use.<br>
     * Defaults to "[]"
     */
    @Nonnull
    public static final ConfigKey CONFIG_TURN_SERVER = new ConfigKey( "cowork.calls.turnserver", "[]", String[][].class );
    /**
     * Config key for the transportpolicy used for calls.<br>
     * Defaults to "all"
     */
    @Nonnull
    public static final ConfigKey CONFIG_TRANSPORT_POLICY = new ConfigKey( "cowork.calls.transportpolicy", "all", String.class );
    /**
     * Config key for H264 video if this is used for video calls.<br>
     * Defaults to "false"
     */
    @Nonnull
    public static final ConfigKey CONFIG_VIDEO_H264 = new ConfigKey( "cowork.calls.video.h264", "false", Boolean.class );
    /**
     * Config key for short reactions that users can react with during a call.<br>
     */
    @Nonnull
    public static final ConfigKey CONFIG_CALL_REACTION = new ConfigKey( "cowork.calls.reactions", "[\":angry:\",\":slightly_frowning_face:\",\":grimacing:\",\":grinning:\",\":exploding_head:\",\":star_struck:\",\":heart:\",\":clap:\",\":shrug:\",\":thumbsdown:\",\":thumbsup:\"]", String[].class );
    /**
     * Config key for the timeout of calls.<br>
     * Defaults to "2000"
     */
    @Nonnull
    public static final ConfigKey CALLS_TIMEOUT = new ConfigKey( "cowork.calls.timeout", "2000", Integer.class );
    /**
     * Config key for the minimum port that calls should use.<br>
     * Defaults to "0"
     */
    @Nonnull
    public static final ConfigKey CALLS_MIN_PORT = new ConfigKey( "cowork.calls.minport", "0", Integer.class );
    /**
     * Config key for the maximum port that calls should use.<br>
     * Defaults to "0"
     */
    @Nonnull
    public static final ConfigKey CALLS_MAX_PORT = new ConfigKey( "cowork.calls.maxport", "0", Integer.class );
    /**
     * Config key to enable dynamic ports for calls.<br>
     * Defaults to "true"
     */
    @Nonnull
    public static final ConfigKey CALLS_DYNAMIC_PORT = new ConfigKey( "cowork.calls.dynamicport", "true", Boolean.class );
    /**
     * Config key for the port to use for this for UDP connections.<br>
     * Defaults to null
     */
    @Nonnull
    public static final ConfigKey CALLS_UDP_PORT = new ConfigKey( "cowork.calls.udpport", null, Integer.class );
    /**
     * Config key for the port to use for this for TCP connections.<br>
     * Defaults to null
     */
    @Nonnull
    public static final ConfigKey CALLS_TCP_PORT = new ConfigKey( "cowork.calls.tcpport", null, Integer.class );
    /**
     * Config key for NAT address pairings.<br>
     * Defaults to "[]"
     */
    @Nonnull
    public static final ConfigKey CALLS_NAT_ADDRESSES = new ConfigKey( "cowork.calls.nat", "[]", String[][].class );
    /**
     * The configuration of the STUN servers.
     */
    public final static ConfigValue<String[]> STUN_SERVER = new ConfigValue<>( CONFIG_STUN_SERVER );
    /**
     * The configuration of the TURN servers.
     */
    public final static ConfigValue<String[][]> TURN_SERVER = new ConfigValue<>( CONFIG_TURN_SERVER );
    /**
     * The configuration of the transportpolicy used for calls.
     */
    public final static ConfigValue<String> TRANSPORT_POLICY = new ConfigValue<>( CONFIG_TRANSPORT_POLICY );
    /**
     * The configuration of H264 video setting used for video calls.
     */
    public final static ConfigValue<Boolean> VIDEO_H264 = new ConfigValue<>( CONFIG_VIDEO_H264 );
    /**
     * The configuration of reactions that users can send during a call.
     */
    public final static ConfigValue<String[]> CALL_REACTIONS = new ConfigValue<>( CONFIG_CALL_REACTION );

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The anonymous subclasses let each help provider resolve its resources relative to this
        // plugin's classes.
        container.add( new HelpProviderImpl( "cowork", 9913, CoWorkPermissions.PERMISSION_COWORK )
        {
        } );
        // Registered under "webapi.core" so this help entry is only offered when that optional
        // plugin exists; the permission is created if nothing has defined it yet.
        container.add( new HelpProviderImpl( "webapi", 9233, true, Permission.valueOfExistingOrCreate( "webapi.core" ) )
        {
        }, "webapi.core" );
        // Tied to "configuration" the same way, so the help only appears alongside that part of
        // the server.
        container.add( new ConfigHelpProvider( "configuration", 9013, Permission.valueOfExistingOrCreate( "configuration" ) )
        {
        }, "configuration" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // config
        spm.register( ConfigStructureProvider.class, new CallsConfigStructure() );
        // Both structure providers register under the same interface; registering one does not
        // replace the other.
        spm.register( ConfigStructureProvider.class, new TranscriptionConfigProvider() );

        // Serves the call test page at /calltest; the HTML and script it references are registered
        // as combined files further down.
        spm.register( PluginServlet.class, new CallTestServlet() );
        // Ensure we tell users what possibilities this server has with us
        spm.register( CoWorkConnectedListener.class, new CallConnectionListener() );
        // Cleanup data for channels after they have been removed
        spm.register( CoWorkChannelListener.class, new CallChannelListener() );

        // Adds an "in call" grouping to channel member lists.
        spm.register( MembersGrouping.class, new InCallMembersGrouping() );

        // add event handler for WebSocket
        spm.register( WebSocketEvent.class, new JoinCallEvent() );
        // Each WebSocket event class handles its own event type, so a new call action needs its
        // own registration here or clients get no handler for it.
        spm.register( WebSocketEvent.class, new CallJoinEvent() );
        spm.register( WebSocketEvent.class, new CallVideoEvent() );
        spm.register( WebSocketEvent.class, new CallReactionEvent() );
        spm.register( WebSocketEvent.class, new LeaveCallEvent() );
        spm.register( WebSocketEvent.class, new CallScreenShareEvent() );
        spm.register( WebSocketEvent.class, new HandUpEvent() );
        spm.register( WebSocketEvent.class, new MutedStateEvent() );
        spm.register( WebSocketEvent.class, new ShareCallStatusEvent() );
        // the SFU's signalling: SDP offers and answers, ICE candidates
        spm.register( WebSocketEvent.class, new CallSdpEvent() );
        spm.register( WebSocketEvent.class, new IceCandidateEvent() );
        spm.register( WebSocketEvent.class, new StartTranscriptionEvent() );
        spm.register( WebSocketEvent.class, new StopTranscriptionEvent() );

        // css
        {
            // Both stylesheets are merged into the remotegui "defaulttheme.css" at priority 107,
            // so call styles apply even without the theme plugin.
            FileCombiner.CombinedFile css = new FileCombiner.CombinedFile( "text/css" );
            css.add( getClass(), "css/coworkcalls.css" );
            css.add( getClass(), "css/coworkcalls-sprites.css" );
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 107, "defaulttheme.css", css ) );
        }

        // The less sources are only registered when "theme" is loaded, because ThemeResource
        // belongs to that optional dependency.
        if( spm.isPluginLoaded( "theme" ) )
        {
            spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "css/coworkcalls.less" ) ) );
            spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "css/coworkcalls-sprites.less" ) ) );
        }
        // the js extension file
        {
            // All three scripts and the i18n messages go into "cowork.extensions.js", which
            // CallTestServlet also loads; renaming that file breaks both the main client and the
            // test page.
            FileCombiner.CombinedFile js = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
            js.add( getClass(), "js/coworkcallsfactory.js" );
            js.add( getClass(), "js/coworkcallsactions.js" );
            js.add( getClass(), "js/coworkcallsettings.js" );
            js.addMessages( MSG );
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "cowork.extensions.js", js ) );
        }
        // html template
        {
            // Registers the call test template under "calltest.html" at priority 201.
            FileCombiner.CombinedFile file = new FileCombiner.CombinedFile( "text/html; charset=utf-8" );
            file.add( getClass(), "/com/inet/cowork/calls/client/calltest.html" );
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 201, "calltest.html", file ) );
        }
        {
            // The name "cowork.calls.calltest.js" must match the path that CallTestServlet adds to
            // its page.
            FileCombiner.CombinedFile calltestJs = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
            calltestJs.add( getClass(), "js/calltest.js" );
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "cowork.calls.calltest.js", calltestJs ) );
        }
        {
            // Each notification sound is published under its own "cowork.calls.sound.*" name, and
            // the client requests it by that name.
            FileCombiner.CombinedFile joinedSound = new FileCombiner.CombinedFile( "audio/mpeg" );
            joinedSound.add( getClass(), "sounds/joined.mp3" );
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "cowork.calls.sound.joined", joinedSound ) );
        }
        {
            FileCombiner.CombinedFile leftSound = new FileCombiner.CombinedFile( "audio/mpeg" );
            leftSound.add( getClass(), "sounds/left.mp3" );
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "cowork.calls.sound.left", leftSound ) );
        }
        {
            FileCombiner.CombinedFile handupSound = new FileCombiner.CombinedFile( "audio/mpeg" );
            handupSound.add( getClass(), "sounds/handup.mp3" );
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "cowork.calls.sound.handup", handupSound ) );
        }
        {
            FileCombiner.CombinedFile screenStartedSound = new FileCombiner.CombinedFile( "audio/mpeg" );
            screenStartedSound.add( getClass(), "sounds/screenstarted.mp3" );
            spm.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui", "cowork.calls.sound.screenstarted", screenStartedSound ) );
        }
        {
            FileCombiner.CombinedFile screenStoppedSound = new FileCombiner.CombinedFile( "audio/mpeg" );
            screenStoppedSound.add( getClass(), "sounds/screenstopped.mp3" );
            spm.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui", "cowork.calls.sound.screenstopped", screenStoppedSound ) );
        }

        // The diagnostics and dashboard classes are only touched inside these callbacks, so the
        // plugin still loads when those optional plugins are missing.
        spm.runIfPluginLoaded( "diagnostics", () -> () -> { // Code abstraction to check for other plugin
            CallTranscriptDiagnosticProvider callTranscriptDiagnosticProvider = new CallTranscriptDiagnosticProvider();

            spm.register( DiagnosticProvider.class, callTranscriptDiagnosticProvider );
            // the active calls in the CoWork diagnostics, the conferences in the session dump
            spm.register( CoWorkDiagnosticsDetailProvider.class, new ActiveCallsDiagnostics() );
            spm.register( SessionDump.class, new ConferenceDump() );
        } );

        spm.runIfPluginLoaded( "dashboard", () -> () -> { // Code abstraction to check for other plugin
            spm.register( WidgetProvider.class, new ActiveCallsWidgetProvider() );
        } );
    }

    /**
     * Runs after registerExtension and sets up the Web API route plus the transcript manager.
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // The transcript endpoint exists only with "webapi.core" and requires its permission. The
        // path data is the id of the channel whose call is transcribed.
        serverPluginManager.runIfPluginLoaded( "webapi.core", () -> () -> { // Code abstraction to check for other plugin
            // the calls below the CoWork web API's channels and user
            CallWebApi.register( serverPluginManager );

            Permission permission = Permission.valueOfExistingOrCreate( "webapi.core" );

            /* Get Call Transcript */

            WebAPIBuilder getPathBuilder = WebAPIBuilder.create( TranscriptSession.class,
                                                                 "/cowork/api/callTranscript",
                                                                 ( pathData, oneTimeToken, parameters, request ) -> CallTranscriptManager.getInstance()
                                                                                 .getSession( GUID.valueOf( pathData ) ) );

            // Without this, the endpoint would not be restricted to holders of the "webapi.core"
            // permission.
            getPathBuilder.setPermission( permission );

            getPathBuilder.register();
        } );
        // Forces the transcript manager singleton to be created at startup, even when
        // "webapi.core" is absent.
        CallTranscriptManager.getInstance();
    }

    /**
     * Nothing to clear or rebuild on reset or restart; all state lives in the manager singletons.
     */
    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }
}
