// Stands in for the host platform (com.inet.help.api); written from the project's calls, see README.
package com.inet.help.api;

import com.inet.plugin.help.HelpPage;
import java.util.List;
import java.util.Locale;
import org.jsoup.nodes.Document;

/**
 * Stand-in for the host platform type HelpPageContentProcessor.
 */
public interface HelpPageContentProcessor {
    static void register( HelpPageContentProcessor processor ) {
        
    }

    void process( String key, org.jsoup.nodes.Document doc, List<HelpPage> pages, Locale locale );
}
