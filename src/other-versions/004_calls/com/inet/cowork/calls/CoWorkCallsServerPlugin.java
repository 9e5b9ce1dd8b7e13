/*
 * Defines the server plugin for calls in CoWork: static configuration keys, and resolved values
 * for calls and network settings (STUN and TURN servers, transport policy, reactions, timeout,
 * port range, UDP/TCP ports, NAT addresses), plus the plugin's lifecycle hooks. registerHelp adds
 * three help entries, each gated by a permission. registerExtension hands the server plugin
 * manager the configuration structure providers, listeners, a members grouping, websocket event
 * handlers, and combined CSS, script and sound resources served through remotegui. The ConfigValue
 * fields are built from the ConfigKey fields declared above them; Java runs static initializers in
 * textual order, so moving a key below its value would give the value a null key.
 */
package com.inet.cowork.calls;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.cowork.api.CoWorkChannelListener;
import com.inet.cowork.api.CoWorkConnectedListener;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.grouping.MembersGrouping;
import com.inet.cowork.calls.server.InCallMembersGrouping;
import com.inet.cowork.calls.server.c;
import com.inet.cowork.calls.server.event.d;
import com.inet.cowork.calls.server.event.e;
import com.inet.cowork.calls.server.event.f;
import com.inet.cowork.calls.server.event.g;
import com.inet.cowork.calls.server.event.h;
import com.inet.cowork.calls.server.event.i;
import com.inet.cowork.calls.server.event.j;
import com.inet.cowork.calls.structure.a;
import com.inet.cowork.calls.structure.b;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.theme.server.ThemeResource;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Only cowork and remotegui are hard dependencies. theme, webapi.core, diagnostics and dashboard
 * are optional, which is why registerExtension and init check for them by name before touching
 * their types. The internal list names the jars bundled with the plugin.
 */
@PluginInfo( id = "cowork.calls",
             dependencies = "cowork;remotegui",
             optionalDependencies = "theme;webapi.core;diagnostics;dashboard",
             packages = "",
             group = "communication;webapi",
             version = "26.4.238",
             icon = "com/inet/cowork/calls/images/cowork_calls_48.png",
             internal = "ice4j.jar;jitsi-utils.jar;jitsi-metaconfig.jar;jicoco-config.jar;config.jar;kotlin-stdlib.jar;kotlin-reflect.jar;bctls-fips.jar;bc-fips.jar;bcpkix-fips.jar;bcutil-fips.jar;concentus.jar;vosk.jar;jna.jar",
             flags = "" )
public class CoWorkCallsServerPlugin implements ServerPlugin {

    /**
     * {@link I18nMessages} of this plugin
     */
    @Nonnull
    public static final I18nMessages MSG = new I18nMessages( "com.inet.cowork.calls.i18n.LanguageResources", CoWorkCallsServerPlugin.class );

    /**
     * STUN Server addresses used for NAT traversal in peer connections.
     */
    @Nonnull
    public static final ConfigKey CONFIG_STUN_SERVER = new ConfigKey("cowork.calls.stunserver", "[\"stun.schlund.de:3478\",\"stun.t-online.de:3478\"]", String[].class);
    
    /**
     * TURN Server addresses used as fallback when STUN/NAT traversal fails.
     */
    @Nonnull
    public static final ConfigKey CONFIG_TURN_SERVER = new ConfigKey("cowork.calls.turnserver", "[]", String[][].class);
    
    /**
     * transport policy for calls
     */
    @Nonnull
    public static final ConfigKey CONFIG_TRANSPORT_POLICY = new ConfigKey("cowork.calls.transportpolicy", "all", String.class);
    
    /**
     * Predefined reactions that users can add during a call.
     */
    @Nonnull
    public static final ConfigKey CONFIG_CALL_REACTION = new ConfigKey("cowork.calls.reactions", "[\":angry:\",\":slightly_frowning_face:\",\":grimacing:\",\":grinning:\",\":exploding_head:\",\":star_struck:\",\":heart:\",\":clap:\",\":shrug:\",\":thumbsdown:\",\":thumbsup:\"]", String[].class);

    /**
     * Timeout for calls.
     */
    @Nonnull
    public static final ConfigKey CALLS_TIMEOUT = new ConfigKey("cowork.calls.timeout", "2000", Integer.class);

    /**
     * Minimum port number for the call port range.
     */
    @Nonnull
    public static final ConfigKey CALLS_MIN_PORT = new ConfigKey("cowork.calls.minport", "0", Integer.class);

    /**
     * Maximum port number for the call port range.
     */
    @Nonnull
    public static final ConfigKey CALLS_MAX_PORT = new ConfigKey("cowork.calls.maxport", "0", Integer.class);

    /**
     * Whether to use dynamic port allocation for calls.
     */
    @Nonnull
    public static final ConfigKey CALLS_DYNAMIC_PORT = new ConfigKey("cowork.calls.dynamicport", "true", Boolean.class);

    /**
     * custom UDP Port to listen to.
     */
    @Nonnull
    public static final ConfigKey CALLS_UDP_PORT = new ConfigKey("cowork.calls.udpport", null, Integer.class);

    /**
     * custom TCP Port
     */
    @Nonnull
    public static final ConfigKey CALLS_TCP_PORT = new ConfigKey("cowork.calls.tcpport", null, Integer.class);

    /**
     * Used for NAT traversal, only needed if there is a special NAT configuration.
     */
    @Nonnull
    public static final ConfigKey CALLS_NAT_ADDRESSES = new ConfigKey("cowork.calls.nat", "[]", String[][].class);
    
    /**
     * STUN Server addresses (resolved)
     * @see #CONFIG_STUN_SERVER
     */
    public static final ConfigValue<String[]> STUN_SERVER = new ConfigValue<>(CONFIG_STUN_SERVER);
    
    /**
     * TURN Server addresses (resolved)
     * @see #CONFIG_TURN_SERVER
     */
    public static final ConfigValue<String[][]> TURN_SERVER = new ConfigValue<>(CONFIG_TURN_SERVER);
    
    /**
     * transport policy (resolved)
     * @see #CONFIG_TRANSPORT_POLICY
     */
    public static final ConfigValue<String> TRANSPORT_POLICY = new ConfigValue<>(CONFIG_TRANSPORT_POLICY);
    
    /**
     * Predefined reactions that users can add during a call. (resolved)
     * @see #CONFIG_CALL_REACTION
     */
    public static final ConfigValue<String[]> CALL_REACTIONS = new ConfigValue<>(CONFIG_CALL_REACTION);

    /**
     * Registers the help system entries for CoWork, WebAPI, and Configuration.
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The anonymous subclass adds nothing, so the entry behaves as a plain HelpProviderImpl;
        // unlike the two entries below, its trailing array is empty.
        container.add( new HelpProviderImpl( "cowork", 9913, new Permission[] { CoWorkPermissions.PERMISSION_COWORK } ){

        }, new String[0] );
        // webapi.core is only an optional dependency, so its permission is obtained by name rather
        // than through a constant of that plugin; the same name is passed in the trailing array.
        container.add( new HelpProviderImpl( "webapi", 9233, true, new Permission[] { Permission.valueOfExistingOrCreate( "webapi.core" ) } ){

        }, new String[]{"webapi.core"} );
        // A ConfigHelpProvider rather than a HelpProviderImpl, gated by the configuration
        // permission looked up by name.
        container.add( new ConfigHelpProvider( "configuration", 9013, new Permission[] { Permission.valueOfExistingOrCreate( "configuration" ) } ){

        }, new String[]{"configuration"} );
    }

    /**
     * Registers all extensions for the CoWork Calls plugin.
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Both configuration structure providers are registered under the same extension type, so
        // the manager holds them side by side rather than one replacing the other.
        spm.register( ConfigStructureProvider.class, new a() );
        spm.register( ConfigStructureProvider.class, new b() );

        // Reacts to users connecting to CoWork.
        spm.register( CoWorkConnectedListener.class, new c() );
        // Fully qualified because the simple name a is already imported from the structure
        // package.
        spm.register( CoWorkChannelListener.class, new com.inet.cowork.calls.server.a() );
        // Adds a way of grouping channel members, here by whether they are in a call.
        spm.register( MembersGrouping.class, new InCallMembersGrouping() );

        // Ten websocket event handlers follow; each is a separate instance under the same
        // extension type.
        spm.register( WebSocketEvent.class, new e() );
        spm.register( WebSocketEvent.class, new f() );
        // Fully qualified because c is already imported from the server package.
        spm.register( WebSocketEvent.class, new com.inet.cowork.calls.server.event.c() );
        // Fully qualified to avoid the imported structure class a.
        spm.register( WebSocketEvent.class, new com.inet.cowork.calls.server.event.a() );
        spm.register( WebSocketEvent.class, new g() );
        spm.register( WebSocketEvent.class, new d() );
        // Fully qualified to avoid the imported structure class b.
        spm.register( WebSocketEvent.class, new com.inet.cowork.calls.server.event.b() );
        spm.register( WebSocketEvent.class, new h() );
        spm.register( WebSocketEvent.class, new i() );
        spm.register( WebSocketEvent.class, new j() );

        // Starts from an empty URL array; each add below resolves its path relative to this
        // class's package, so the stylesheets must ship beside the class.
        FileCombiner.CombinedFile cssFile = new FileCombiner.CombinedFile( "text/css", new URL[0] );
        cssFile.add( getClass(), "css/coworkcalls.css" );
        cssFile.add( getClass(), "css/coworkcalls-sprites.css" );
        // Appends the combined stylesheet to remotegui's defaulttheme.css resource; unlike the
        // script and sound registrations, this one passes an extra numeric argument.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 107, "defaulttheme.css", cssFile ) );

        // The theme plugin is optional. Only when it is loaded are the .less sources registered,
        // and ThemeResource is only touched inside this branch.
        if( spm.isPluginLoaded( "theme" ) ){
            // getResource returns null if the file is missing from the package, so the .less file
            // must sit next to the class.
            spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "css/coworkcalls.less" ) ) );
            spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "css/coworkcalls-sprites.less" ) ) );
        }

        // The script is served as UTF-8, which matters because the message bundle below is
        // embedded in it.
        FileCombiner.CombinedFile scriptFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        scriptFile.add( getClass(), "js/coworkcallsfactory.js" );
        scriptFile.add( getClass(), "js/coworkcallsactions.js" );
        scriptFile.add( getClass(), "js/coworkcallsettings.js" );
        // Bundles this plugin's i18n messages into the combined script, so the client scripts can
        // read translated strings without a separate request.
        scriptFile.addMessages( MSG );
        // Registered under a name inside remotegui rather than appended to a theme file like the
        // CSS.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "cowork.extensions.js", scriptFile ) );

        // Each sound gets its own CombinedFile holding one mp3, so every registered key serves
        // exactly one audio resource.
        FileCombiner.CombinedFile joinedSoundFile = new FileCombiner.CombinedFile( "audio/mpeg", new URL[0] );
        joinedSoundFile.add( getClass(), "sounds/joined.mp3" );
        // Clients address this sound by the key cowork.calls.sound.joined; renaming it breaks
        // lookups by that key.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "cowork.calls.sound.joined", joinedSoundFile ) );

        FileCombiner.CombinedFile leftSoundFile = new FileCombiner.CombinedFile( "audio/mpeg", new URL[0] );
        leftSoundFile.add( getClass(), "sounds/left.mp3" );
        // Same single-file pattern for the left sound, under its own key.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "cowork.calls.sound.left", leftSoundFile ) );

        FileCombiner.CombinedFile handUpSoundFile = new FileCombiner.CombinedFile( "audio/mpeg", new URL[0] );
        handUpSoundFile.add( getClass(), "sounds/handup.mp3" );
        // Same single-file pattern for the hand-up sound.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "cowork.calls.sound.handup", handUpSoundFile ) );

        FileCombiner.CombinedFile screenStartedSoundFile = new FileCombiner.CombinedFile( "audio/mpeg", new URL[0] );
        screenStartedSoundFile.add( getClass(), "sounds/screenstarted.mp3" );
        // Same single-file pattern for the screen-started sound.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "cowork.calls.sound.screenstarted", screenStartedSoundFile ) );

        FileCombiner.CombinedFile screenStoppedSoundFile = new FileCombiner.CombinedFile( "audio/mpeg", new URL[0] );
        screenStoppedSoundFile.add( getClass(), "sounds/screenstopped.mp3" );
        // Same single-file pattern for the screen-stopped sound.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "cowork.calls.sound.screenstopped", screenStoppedSoundFile ) );

        // runIfPluginLoaded takes a supplier, so the anonymous Runnable is only created when the
        // optional plugin is present.
        spm.runIfPluginLoaded( "diagnostics", () -> new Runnable() {
            @Override
            public void run()
            {
            }
        } );
        // Same deferred pattern for the optional dashboard plugin.
        spm.runIfPluginLoaded( "dashboard", () -> new Runnable() {
            @Override
            public void run()
            {
            }
        } );
    }

    /**
     * Runs plugin initialization against the same manager used for extension registration.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // webapi.core is optional, so the Runnable is built through a supplier only when that
        // plugin is loaded.
        spm.runIfPluginLoaded( "webapi.core", () -> new Runnable() {
            @Override
            public void run()
            {
            }
        } );

        // Called unconditionally, whether or not webapi.core is loaded.
        com.inet.cowork.calls.server.sfu.transcript.c.aQ();
    }
    /**
     * No state is cleared here; the static configuration fields stay as they are.
     */
    @Override
    public void reset()
    {
    }

    /**
     * Restart does nothing beyond what the manager itself performs.
     */
    @Override
    public void restart()
    {
    }
}
