// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

import java.util.List;

/**
 * Stand-in for the host platform type ServerPluginManager.
 */
public class ServerPluginManager {
    public static ServerPluginManager getInstance() {
        return null;
    }

    public <T> void register( Class<T> extensionType, T instance ) {
    }

    public <T> List<T> get( Class<T> extensionType ) {
        return null;
    }

    public <T> T getSingleInstance( Class<T> extensionType ) {
        return null;
    }

    public <T> T getSingleInstanceByName( Class<T> extensionType, String name, boolean arg ) {
        return null;
    }

    public boolean isPluginLoaded( String pluginId ) {
        return false;
    }

    public void runIfPluginLoaded( String pluginId, Executable action ) {
    }

    public String getCorePluginId() {
        return null;
    }

    public ServerPluginDescription getPluginDescription( String pluginId ) {
        return null;
    }

    public String[] getLoadedPlugins() {
        return null;
    }
}
