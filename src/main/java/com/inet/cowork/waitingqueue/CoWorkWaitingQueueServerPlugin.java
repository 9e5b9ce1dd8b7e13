/*
 * Plugs the waiting queue into the server. It registers help, bundles the client scripts with the
 * client message texts, plus the dialog HTML and the stylesheets, as combined files of the remote
 * GUI, and adds LESS theme resources when the optional theme plugin is loaded. During init it
 * attaches three service handlers to the "/cowork" Angular servlet and creates the queue manager
 * singleton. If no such servlet is registered when init runs, the handlers are skipped without any
 * error.
 */
package com.inet.cowork.waitingqueue;

import com.inet.classloader.I18nMessages;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.waitingqueue.server.WaitingQueueManager;
import com.inet.cowork.waitingqueue.server.handler.ChangePositionHandler;
import com.inet.cowork.waitingqueue.server.handler.DrawWaitingNumberHandler;
import com.inet.cowork.waitingqueue.server.handler.RemoveWaitingNumberHandler;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.http.PluginServlet;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.theme.server.ThemeResource;

/**
 * The main plugin.
 */
@PluginInfo(id = "cowork.waitingqueue", //
        version = "26.4.321", //
        group = "communication", //
        dependencies = "remotegui; cowork", //
        optionalDependencies = "theme", //
        packages = "", //
        internal = "", //
        icon = "com/inet/cowork/waitingqueue/images/cowork_waitingqueue_48.png", //
        flags = "")
public class CoWorkWaitingQueueServerPlugin implements ServerPlugin
{

    /**
     * MSG_STRUCTURE
     */
    public final static I18nMessages MSG_STRUCTURE = new I18nMessages(
            "com.inet.cowork.waitingqueue.structure.i18n.ConfigStructure", CoWorkWaitingQueueServerPlugin.class);

    /**
     * MSG_CLIENT
     */
    public final static I18nMessages MSG_CLIENT = new I18nMessages(
            "com.inet.cowork.waitingqueue.client.i18n.LanguageResources", CoWorkWaitingQueueServerPlugin.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer help)
    {
        // Help for the cowork area is registered under the cowork permission; the empty braces
        // make an anonymous subclass that overrides nothing.
        help.add(new HelpProviderImpl("cowork", 9916, CoWorkPermissions.PERMISSION_COWORK)
        {
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager manager)
    {
        {
            // The three scripts are appended in this order into one file that remotegui serves as
            // cowork.extensions.js, followed by the MSG_CLIENT texts.
            CombinedFile combinedFile = new CombinedFile("application/x-javascript; charset=utf-8");
            combinedFile.add(getClass(), "client/js/coworkwaitingqueue.js");
            combinedFile.add(getClass(), "client/js/coworkwaitingqueue.dialog.js");
            combinedFile.add(getClass(), "client/js/coworkwaitingqueue.indicator.js");
            combinedFile.addMessages(MSG_CLIENT);
            manager.register(CombinedFileDescription.class,
                    new CombinedFileDescription("remotegui", "cowork.extensions.js", combinedFile));
        }

        {
            // The dialog markup is served by remotegui under its own name rather than merged into
            // another file.
            CombinedFile combinedFile = new CombinedFile("text/html; charset=utf-8");
            combinedFile.add(getClass(), "client/html/coworkwaitingqueue.dialog.html");
            manager.register(CombinedFileDescription.class,
                    new CombinedFileDescription("remotegui", "coworkwaitingqueue.dialog.html", combinedFile));
        }

        {
            // Both stylesheets are added to remotegui's defaulttheme.css instead of being served
            // as a file of their own.
            CombinedFile combinedFile = new CombinedFile("text/css");
            combinedFile.add(getClass(), "client/css/coworkwaitingqueue.css");
            combinedFile.add(getClass(), "client/css/coworkwaitingqueue-sprites.css");
            manager.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui",
                    108, "defaulttheme.css", combinedFile));
        }

        // theme support
        if (manager.isPluginLoaded("theme"))
        {
            // getResource yields null if the LESS file is absent from the classpath next to this
            // class.
            manager.register(ThemeResource.class,
                    new ThemeResource("remotegui", getClass().getResource("client/css/coworkwaitingqueue.less")));
            manager.register(ThemeResource.class,
                    new ThemeResource("remotegui", getClass().getResource("client/css/coworkwaitingqueue-sprites.less")));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager manager)
    {
        // Only an AngularApplicationServlet whose path is exactly "/cowork" qualifies; if several
        // match, the first in the stream is used.
        PluginServlet pluginServlet = manager.get(PluginServlet.class)
                                             .stream()
                                             .filter(servlet -> servlet instanceof AngularApplicationServlet
                                                     && "/cowork".equals(((AngularApplicationServlet)servlet).getPath()))
                                             .findFirst()
                                             .orElse(null);
        // Without the cowork servlet the draw, remove and reorder handlers are never added, but
        // the manager below is still created.
        if (pluginServlet != null)
        {
            ((AngularApplicationServlet)pluginServlet).addServiceMethod(new DrawWaitingNumberHandler());
            ((AngularApplicationServlet)pluginServlet).addServiceMethod(new RemoveWaitingNumberHandler());
            ((AngularApplicationServlet)pluginServlet).addServiceMethod(new ChangePositionHandler());
        }
        // Called only for its side effect: building the singleton loads the stored queues and
        // registers it as a websocket connection listener, so cowork connections opened from now
        // on are tracked.
        WaitingQueueManager.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // not needed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // not needed
    }

}
