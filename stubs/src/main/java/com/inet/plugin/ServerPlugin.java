// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

/**
 * A plugin; the launcher calls registerHelp, registerExtension and init in this order.
 */
public interface ServerPlugin {
    /**
     * Registers the plugin's extensions.
     * @param spm the registry
     */
    void registerExtension( ServerPluginManager spm );

    /**
     * Initializes the plugin after all plugins registered their extensions.
     * @param spm the registry
     */
    void init( ServerPluginManager spm );

    /**
     * Registers the plugin's help; by default nothing.
     * @param container receives the help providers
     */
    default void registerHelp( HelpProviderContainer container ) {
    }

    /**
     * Resets the plugin.
     */
    void reset();

    /**
     * Restarts the plugin.
     */
    void restart();
}
