/*
 * Registers the Klipy gif integration with the CoWork server: a configuration page, the gif chat
 * command and its description, two service methods for the web client, and the stylesheets and
 * scripts the client needs. The three static config values hold the API key (empty by default),
 * the content filter (default "off") and the API base address, and KlipyProxyMethod.fetchFromApi
 * reads all three on each call. The base address has the command appended directly, so it must end
 * with a path separator, as the default does. init, reset and restart do nothing; all wiring
 * happens in registerExtension.
 */
package com.inet.cowork.klipy;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.klipy.server.GifCommandHandler;
import com.inet.cowork.klipy.server.KlipyCommandProvider;
import com.inet.cowork.klipy.server.handler.KlipyProxyMethod;
import com.inet.cowork.klipy.server.handler.KlipySendMessageMethod;
import com.inet.cowork.klipy.structure.KlipyStructureProvider;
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
 * Integrates the Klipy gif services into CoWork
 *
 */
@PluginInfo(id = "cowork.klipy", //
        dependencies = "cowork;remotegui", //
        optionalDependencies = "theme;", //
        packages = "", //
        group = "communication", //
        version = "26.4.216", //
        icon = "com/inet/cowork/klipy/images/cowork_klipy_48.png", //
        internal = "", //
        flags = "")
public class CoWorkKlipyServerPlugin implements ServerPlugin
{
    /**
     * Message bundle shared by the command description, the error texts thrown from
     * KlipyProxyMethod and the combined client script.
     */
    public static final I18nMessages MSG = new I18nMessages(
            "com.inet.cowork.klipy.i18n.LanguageResources",
            CoWorkKlipyServerPlugin.class);

    /**
     * @see ServerPlugin#registerHelp(HelpProviderContainer)
     */
    @Override
    public void registerHelp(HelpProviderContainer container)
    {
        // Help for the configuration area, limited to users holding the configuration permission.
        ConfigHelpProvider menu = new ConfigHelpProvider("configuration", 9014,
                new Permission[] { Permission.valueOfExistingOrCreate("configuration") }) {};
        container.add(menu, new String[] { "configuration" });
    }

    /**
     * The value of the Klipy API key
     */
    public static final ConfigValue<String> CONFIGVALUE_API_KEY = new ConfigValue<>(new ConfigKey("cowork.klipy.apikey", "", String.class));

    /**
     * The value of the Klipy contentfilter
     */
    public static final ConfigValue<String> CONFIGVALUE_CONTENTFILTER = new ConfigValue<>(new ConfigKey("cowork.klipy.contentfilter", "off", String.class));

    /**
     * The address of the Klipy API
     */
    public static final ConfigValue<String> CONFIGVALUE_API_URL = new ConfigValue<>(new ConfigKey("cowork.klipy.apiurl", "https://api.klipy.com/v2/", String.class));

    /**
     * @see ServerPlugin#init(ServerPluginManager)
     */
    @Override
    public void init(ServerPluginManager plm)
    {

    }

    /**
     * @see ServerPlugin#reset()
     */
    @Override
    public void reset()
    {
    }

    /**
     * @see ServerPlugin#restart()
     */
    @Override
    public void restart()
    {
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("resource")
    @Override
    public void registerExtension(ServerPluginManager plm)
    {
        // Server side: the configuration page, the handler that reacts to "gif " messages, the
        // command description, and the two service methods the client calls as cowork.klipy and
        // cowork.klipy.sendmessage.
        plm.register(ConfigStructureProvider.class, new KlipyStructureProvider());
        plm.register(CoWorkCommandHandler.class, new GifCommandHandler());
        plm.register(CoWorkCommandProvider.class, new KlipyCommandProvider());
        plm.register(ServiceMethod.class, new KlipyProxyMethod());
        plm.register(ServiceMethod.class, new KlipySendMessageMethod());

        // css styles
        FileCombiner.CombinedFile style = new FileCombiner.CombinedFile("text/css", new URL[0]);
        style.add(getClass(), "css/coworkklipy.css");
        style.add(getClass(), "css/coworkklipy-sprites.css");
        // Both stylesheets are merged, in the order added, into one CSS resource attached to the
        // remotegui defaulttheme.css.
        plm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 108, "defaulttheme.css", style));

        // theme is only an optional dependency, so the LESS sources are registered just when it is
        // loaded; the plain CSS above is registered either way.
        if (plm.isPluginLoaded("theme"))
        {
            plm.register(ThemeResource.class, new ThemeResource("remotegui", getClass().getResource("css/coworkklipy.less")));
            plm.register(ThemeResource.class, new ThemeResource("remotegui", getClass().getResource("css/coworkklipy-sprites.less")));
        }

        // scripts
        FileCombiner.CombinedFile script = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
        // The directive script is added before the main script, and the combined file keeps that
        // order.
        script.add(getClass(), "js/klipygifselector.directive.js");
        script.add(getClass(), "js/coworkklipy.js");
        // Adds this plugin's message bundle to the combined script.
        script.addMessages(MSG);
        // Registered as part of remotegui's cowork.extensions.js.
        plm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "cowork.extensions.js", script));

    }

}
