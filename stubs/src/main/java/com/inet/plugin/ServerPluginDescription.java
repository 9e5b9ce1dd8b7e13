// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

/**
 * Stand-in for the host platform type ServerPluginDescription.
 */
public class ServerPluginDescription {
    public String getId() {
        return null;
    }

    public String getVersionString() {
        return null;
    }
}
