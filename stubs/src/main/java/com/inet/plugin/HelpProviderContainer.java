// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

import com.inet.plugin.help.HelpProviderImpl;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives the help providers of the plugins; the stand-in only keeps them.
 */
public class HelpProviderContainer {
    private final List<HelpProviderImpl> providers = new ArrayList<>();

    /**
     * Adds a help provider.
     * @param provider the provider
     * @param requiredPlugins the plugins the provider needs
     */
    public void add( HelpProviderImpl provider, String... requiredPlugins ) {
        providers.add( provider );
    }
}
