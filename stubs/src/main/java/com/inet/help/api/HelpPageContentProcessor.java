// Stands in for the host platform (com.inet.help.api); written from the project's calls, see README.
package com.inet.help.api;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import java.util.List;
import java.util.Locale;
import org.jsoup.nodes.Document;

/**
 * Changes the content of a help page before it is shown.
 */
public interface HelpPageContentProcessor {
    /**
     * Registers a processor; the stand-in keeps it in the plugin registry under this type.
     * @param processor the processor
     */
    static void register( HelpPageContentProcessor processor ) {
        ServerPluginManager.getInstance().register( HelpPageContentProcessor.class, processor );
    }

    void process( String key, org.jsoup.nodes.Document doc, List<HelpPage> pages, Locale locale );
}
