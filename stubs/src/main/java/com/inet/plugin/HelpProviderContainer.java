// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

import com.inet.plugin.help.HelpProviderImpl;

/**
 * Stand-in for the host platform type HelpProviderContainer.
 */
public class HelpProviderContainer {
    public void add( HelpProviderImpl provider, String... requiredPlugins ) {
    }
}
