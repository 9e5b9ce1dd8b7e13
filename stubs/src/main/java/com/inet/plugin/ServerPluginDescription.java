// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

/**
 * The id and version of a loaded plugin.
 */
public class ServerPluginDescription {
    private final String id;

    private final String version;

    /**
     * Creates the description (done by the launcher).
     * @param id the plugin id
     * @param version the plugin version
     */
    public ServerPluginDescription( String id, String version ) {
        this.id = id;
        this.version = version;
    }

    /**
     * Returns the plugin id.
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the plugin version.
     * @return the version
     */
    public String getVersionString() {
        return version;
    }
}
