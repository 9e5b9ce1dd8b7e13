/*
 * Registers the Tenor GIF extension with the plugin manager. Three config values hold the API key,
 * the content filter and the API base address, and the proxy service reads all three on each
 * request. registerExtension adds the configuration structure, the "gif" command handler, the
 * autocomplete provider, two remote GUI service methods, and bundled CSS and JavaScript. The LESS
 * variants of the stylesheets are added only when the theme plugin is loaded. init, reset and
 * restart do nothing.
 */
package com.inet.cowork.tenor;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.tenor.server.TenorCommandProvider;
import com.inet.cowork.tenor.server.TenorGifCommandHandler;
import com.inet.cowork.tenor.server.handler.TenorProxyService;
import com.inet.cowork.tenor.server.handler.TenorSendMessageService;
import com.inet.cowork.tenor.structure.TenorStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.theme.server.ThemeResource;

import java.net.URL;

/**
 * The theme plugin is only an optional dependency, so every theme-specific registration below must
 * stay behind the isPluginLoaded("theme") check.
 */
@PluginInfo( id="cowork.tenor", dependencies = "cowork;remotegui", optionalDependencies = "theme;", packages = "", group = "communication", version="25.4.260", icon="com/inet/cowork/tenor/images/cowork_tenor_48.png", internal="", flags = "")
public class CoWorkTenorServerPlugin implements ServerPlugin {

    /**
     * Default MSG
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.cowork.tenor.i18n.LanguageResources", CoWorkTenorServerPlugin.class);

    /**
     * ID for the Tenor API Key
     */
    public static final ConfigValue<String> CONFIGVALUE_API_KEY = new ConfigValue<>(new ConfigKey("cowork.tenor.apikey", "", String.class));

    /**
     * ID for the Tenor Content filter
     */
    public static final ConfigValue<String> CONFIGVALUE_CONTENTFILTER = new ConfigValue<>(new ConfigKey("cowork.tenor.contentfilter", "off", String.class));

    /**
     * ID for the address of the Tenor API
     */
    public static final ConfigValue<String> CONFIGVALUE_API_URL = new ConfigValue<>(new ConfigKey("cowork.tenor.apiurl", "https://tenor.googleapis.com/v2/", String.class));

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The help entry is an empty anonymous subclass keyed "configuration". It is tied to the
        // "configuration" permission, which valueOfExistingOrCreate obtains even if it was not
        // registered before.
        container.add( new ConfigHelpProvider( "configuration", 9014, Permission.valueOfExistingOrCreate( "configuration" ) )
        {
        }, "configuration" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Makes the plugin's settings, such as the three config values above, part of the
        // configuration structure.
        spm.register(ConfigStructureProvider.class, new TenorStructureProvider());
        // Handles chat messages that start with "gif " by replacing them with a Tenor attachment.
        spm.register(CoWorkCommandHandler.class, new TenorGifCommandHandler());
        spm.register(CoWorkCommandProvider.class, new TenorCommandProvider());
        // Service method "cowork.tenor": the client's Tenor queries go through it, so the API key
        // never leaves the server.
        spm.register( ServiceMethod.class, new TenorProxyService() );
        // Service method "cowork.tenor.sendmessage" posts a GIF the user picked as a new message.
        spm.register( ServiceMethod.class, new TenorSendMessageService() );

        FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "text/css", new URL[0] );
        combinedFile.add( getClass(), "css/coworktenor.css" );
        combinedFile.add( getClass(), "css/coworktenor-sprites.css" );
        // Adds both stylesheets to the remotegui "defaulttheme.css" bundle.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 108, "defaulttheme.css", combinedFile ) );

        if(spm.isPluginLoaded("theme")) {
            // LESS sources let the theme plugin restyle the same rules that the static CSS above
            // supplies.
            spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource("css/coworktenor.less")));
            spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource("css/coworktenor-sprites.less")));
        }

        // The variable is reused for a second, independent bundle, which is safe because the CSS
        // bundle is already registered.
        combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        combinedFile.add( getClass(), "js/tenorgifselector.directive.js" );
        combinedFile.add( getClass(), "js/coworktenor.js" );
        // The language resources are bundled with the scripts so the client side can show
        // localized texts.
        combinedFile.addMessages( MSG );
        // Both scripts are added to the remotegui "cowork.extensions.js" bundle.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "cowork.extensions.js", combinedFile ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }

}
