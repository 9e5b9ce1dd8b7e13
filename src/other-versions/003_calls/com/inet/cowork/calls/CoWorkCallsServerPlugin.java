/*
 * Declares the calls plugin to the server with its required and optional plugins and the jar files
 * it carries, and defines its configuration keys with their defaults. registerExtension connects
 * the call server parts to the plugin manager: the config structure, the connection and channel
 * listeners, the in-call member grouping, eight WebSocket events, and the client styles, scripts
 * and sounds. Parts that need the theme or diagnostics plugin are registered only when that plugin
 * is loaded. init adds the web API only when webapi.core is loaded. Other classes, such as the
 * connection listener, read the settings through the static ConfigValue fields.
 */
package com.inet.cowork.calls;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.cowork.api.CoWorkChannelListener;
import com.inet.cowork.api.CoWorkConnectedListener;
import com.inet.cowork.api.CoWorkFeatureLicenseInformation;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.grouping.MembersGrouping;
import com.inet.cowork.api.integration.diagnostics.CoWorkDiagnosticsDetailProvider;
import com.inet.cowork.calls.server.CallChannelListener;
import com.inet.cowork.calls.server.InCallMembersGrouping;
import com.inet.cowork.calls.server.CallConnectionListener;
import com.inet.cowork.calls.server.diagnostics.ActiveCallsDiagnostics;
import com.inet.cowork.calls.server.event.CallReactionEvent;
import com.inet.cowork.calls.server.event.CallSdpEvent;
import com.inet.cowork.calls.server.event.HandUpEvent;
import com.inet.cowork.calls.server.event.IceCandidateEvent;
import com.inet.cowork.calls.server.event.JoinCallEvent;
import com.inet.cowork.calls.server.event.LeaveCallEvent;
import com.inet.cowork.calls.server.event.MutedStateEvent;
import com.inet.cowork.calls.server.event.ShareCallStatusEvent;
import com.inet.cowork.calls.server.sfu.ConferenceDump;
import com.inet.cowork.calls.server.webapi.CallWebApi;
import com.inet.cowork.calls.structure.CallsConfigStructure;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.FeatureLicenseInformation;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.shared.diagnostics.widgets.dump.SessionDump;
import com.inet.theme.server.ThemeResource;

import javax.annotation.Nonnull;

/**
 * cowork and remotegui are required, while theme, webapi.core and diagnostics are optional, which
 * is why the code below checks for those before registering anything that depends on them.
 */
@PluginInfo(//
        id = "cowork.calls", //
        dependencies = "cowork;remotegui", //
        optionalDependencies = "theme;webapi.core;diagnostics", //
        packages = "", //
        group = "communication;webapi", //
        version = "25.4.312", //
        icon = "com/inet/cowork/calls/images/cowork_calls_48.png", //
        internal = "ice4j.jar;jitsi-utils.jar;jitsi-metaconfig.jar;jicoco-config.jar;config.jar;kotlin-stdlib.jar;kotlin-reflect.jar;bctls-fips.jar;bc-fips.jar;bcpkix-fips.jar;bcutil-fips.jar", //
        flags = "" //
)
public class CoWorkCallsServerPlugin implements ServerPlugin {

    /**
     * The language resources of the plugin
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.cowork.calls.i18n.LanguageResources", CoWorkCallsServerPlugin.class);

    /**
     * The default is a JSON array of two STUN entries in host:port form, read as String[]. The
     * connection listener sends the resolved array to each connecting client when it is not null.
     */
    @Nonnull
    public static final ConfigKey CONFIG_STUN_SERVER     = new ConfigKey("cowork.calls.stunserver", "[\"stun.schlund.de:3478\",\"stun.t-online.de:3478\"]", String[].class);
    /**
     * TURN servers are a JSON array of string arrays and default to an empty array, so no TURN
     * entry is offered unless one is configured.
     */
    @Nonnull
    public static final ConfigKey CONFIG_TURN_SERVER     = new ConfigKey("cowork.calls.turnserver", "[]", String[][].class);
    /**
     * The transport policy defaults to the plain string "all" and is sent to clients unchanged.
     */
    @Nonnull
    public static final ConfigKey CONFIG_TRANSPORT_POLICY = new ConfigKey("cowork.calls.transportpolicy", "all", String.class);
    /**
     * Reactions default to eleven emoji shortcodes written between colons, read as String[], and
     * are sent to each client when it connects.
     */
    @Nonnull
    public static final ConfigKey CONFIG_CALL_REACTION    = new ConfigKey("cowork.calls.reactions", "[\":angry:\",\":slightly_frowning_face:\",\":grimacing:\",\":grinning:\",\":exploding_head:\",\":star_struck:\",\":heart:\",\":clap:\",\":shrug:\",\":thumbsdown:\",\":thumbsup:\"]", String[].class);

    /**
     * The timeout default is the text "2000", read as an Integer.
     */
    @Nonnull
    public static final ConfigKey CALLS_TIMEOUT = new ConfigKey("cowork.calls.timeout", "2000", Integer.class);
    /**
     * The minimum and the maximum port both default to 0.
     */
    @Nonnull
    public static final ConfigKey CALLS_MIN_PORT = new ConfigKey("cowork.calls.minport", "0", Integer.class);
    @Nonnull
    public static final ConfigKey CALLS_MAX_PORT = new ConfigKey("cowork.calls.maxport", "0", Integer.class);
    /**
     * Dynamic port selection defaults to true.
     */
    @Nonnull
    public static final ConfigKey CALLS_DYNAMIC_PORT = new ConfigKey("cowork.calls.dynamicport", "true", Boolean.class);
    /**
     * Unlike the other keys, the UDP and TCP port keys have a null default, so they carry no value
     * until one is configured.
     */
    @Nonnull
    public static final ConfigKey CALLS_UDP_PORT = new ConfigKey("cowork.calls.udpport", null, Integer.class);
    @Nonnull
    public static final ConfigKey CALLS_TCP_PORT = new ConfigKey("cowork.calls.tcpport", null, Integer.class);
    /**
     * NAT addresses are a JSON array of string arrays, empty by default.
     */
    @Nonnull
    public static final ConfigKey CALLS_NAT_ADDRESSES = new ConfigKey("cowork.calls.nat", "[]", String[][].class);

    /**
     * Config value so access stun server information
     */
    public static final ConfigValue<String[]> STUN_SERVER = new ConfigValue<>(CONFIG_STUN_SERVER);

    /**
     * Config value to access turn server information
     */
    public static final ConfigValue<String[][]> TURN_SERVER = new ConfigValue<>(CONFIG_TURN_SERVER);

    /**
     * setting for the webrtc transport policy
     */
    public static final ConfigValue<String> TRANSPORT_POLICY = new ConfigValue<>(CONFIG_TRANSPORT_POLICY);

    /**
     * contains the call reactions.
     */
    public static final ConfigValue<String[]> CALL_REACTIONS = new ConfigValue<>(CONFIG_CALL_REACTION);

    /**
     * Adds three help providers, each as an empty anonymous subclass. The webapi and configuration
     * providers are added together with the id of the plugin they belong to; the cowork provider
     * is added without one.
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        container.add( new HelpProviderImpl( "cowork", 9913, CoWorkPermissions.PERMISSION_COWORK )
        {
        } );
        container.add( new HelpProviderImpl( "webapi", 9233, true, Permission.valueOfExistingOrCreate( "webapi.core" ) )
        {
        }, "webapi.core" );
        container.add( new ConfigHelpProvider( "configuration", 9013, Permission.valueOfExistingOrCreate( "configuration" ) )
        {

        }, "configuration" );
    }

    /**
     * Each spm.register call adds one implementation under an extension interface. Several objects
     * may share one interface, as the eight WebSocketEvent registrations below do.
     */
    @Override
    public void registerExtension(ServerPluginManager spm)
    {
        spm.register(FeatureLicenseInformation.class, new CoWorkFeatureLicenseInformation());
        spm.register(ConfigStructureProvider.class, new CallsConfigStructure());
        // The connection listener pushes call settings and the current rooms to connecting
        // clients, and leaves calls for disconnected ones.
        spm.register(CoWorkConnectedListener.class, new CallConnectionListener());
        // The channel listener removes the call room of a channel before the channel itself is
        // removed.
        spm.register(CoWorkChannelListener.class, new CallChannelListener() );
        // Adds the "incall" member grouping that matches users with a call in the channel.
        spm.register(MembersGrouping.class, new InCallMembersGrouping());
        // WebSocket events
        spm.register(WebSocketEvent.class, new JoinCallEvent());
        spm.register(WebSocketEvent.class, new LeaveCallEvent());
        // The SDP and ICE candidate events carry the WebRTC session descriptions and network
        // candidates that set up the media connections.
        spm.register(WebSocketEvent.class, new CallSdpEvent());
        spm.register(WebSocketEvent.class, new IceCandidateEvent());
        spm.register(WebSocketEvent.class, new MutedStateEvent());
        spm.register(WebSocketEvent.class, new HandUpEvent());
        spm.register(WebSocketEvent.class, new CallReactionEvent());
        spm.register(WebSocketEvent.class, new ShareCallStatusEvent());

        // register style
        CombinedFile style = new CombinedFile("text/css");
        style.add(getClass(), "css/coworkcalls.css");
        style.add(getClass(), "css/coworkcalls-sprites.css");
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 107, "defaulttheme.css", style));
        // The LESS sources are registered only when the theme plugin is loaded, because
        // ThemeResource comes from that optional plugin. The combined CSS above is registered
        // either way.
        if (spm.isPluginLoaded("theme"))
        {
            spm.register(ThemeResource.class, new ThemeResource("remotegui", getClass().getResource("css/coworkcalls.less")));
            spm.register(ThemeResource.class, new ThemeResource("remotegui", getClass().getResource("css/coworkcalls-sprites.less")));
        }

        // register the client scripts
        final CombinedFile jsServerCall = new CombinedFile("application/x-javascript; charset=utf-8");
        // Three scripts plus the plugin's messages form one JavaScript resource named
        // cowork.extensions.js, so the client gets the translated texts together with the code.
        jsServerCall.add(getClass(), "js/coworkcallsfactory.js");
        jsServerCall.add(getClass(), "js/coworkcallsactions.js");
        jsServerCall.add(getClass(), "js/coworkcallsettings.js");
        jsServerCall.addMessages(MSG);
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "cowork.extensions.js", jsServerCall));

        // register sound
        CombinedFile sound = new CombinedFile("audio/mpeg");
        // Five sounds are registered as separate resources under cowork.calls.sound names: joined,
        // left, handup, screenstarted and screenstopped.
        sound.add(getClass(), "sounds/joined.mp3");
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "cowork.calls.sound.joined", sound));
        // A new CombinedFile is created before each sound, because adding to the previous instance
        // would combine several MP3 files into one resource, as the script files above are
        // combined.
        sound = new CombinedFile("audio/mpeg");
        sound.add(getClass(), "sounds/left.mp3");
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "cowork.calls.sound.left", sound));
        sound = new CombinedFile("audio/mpeg");
        sound.add(getClass(), "sounds/handup.mp3");
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "cowork.calls.sound.handup", sound));
        sound = new CombinedFile("audio/mpeg");
        sound.add(getClass(), "sounds/screenstarted.mp3");
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "cowork.calls.sound.screenstarted", sound));
        sound = new CombinedFile("audio/mpeg");
        sound.add(getClass(), "sounds/screenstopped.mp3");
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "cowork.calls.sound.screenstopped", sound));

        // The diagnostics provider, the message script and the session dump are registered only
        // when the diagnostics plugin is loaded.
        spm.runIfPluginLoaded("diagnostics", () -> new Executable()
        {
            @Override
            public void execute() {
                spm.register(CoWorkDiagnosticsDetailProvider.class, new ActiveCallsDiagnostics());
                // add the messages to the diagnostics widgets script
                final CombinedFile jsWidget = new CombinedFile("application/x-javascript; charset=utf-8");
                jsWidget.addMessages(MSG);
                spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "diagnosticsWidgets.js", jsWidget));
                // register a provider for the session dump
                spm.register( SessionDump.class, new ConferenceDump());
            }
        });
    }

    /**
     * The web API is registered here rather than in registerExtension, and only when webapi.core
     * is loaded.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        spm.runIfPluginLoaded("webapi.core", () -> new Executable() {

            @Override
            public void execute() {
                CallWebApi.register(spm);
            }
        });
    }

    /**
     * The class keeps no mutable state, so restart and reset have nothing to refresh.
     */
    @Override
    public void restart()
    {
        // nothing to do as far
    }

    @Override
    public void reset()
    {
    }

}
