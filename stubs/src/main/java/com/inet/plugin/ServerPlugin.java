// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

/**
 * Stand-in for the host platform type ServerPlugin.
 */
public interface ServerPlugin {
    void registerExtension( ServerPluginManager spm );

    void init( ServerPluginManager spm );

    void registerHelp( HelpProviderContainer container );

    void reset();

    void restart();
}
