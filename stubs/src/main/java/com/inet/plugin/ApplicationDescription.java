// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

import com.inet.shared.utils.Version;

/**
 * Describes the application; the core plugin registers its own with the {@link ServerPluginManager}.
 */
public abstract class ApplicationDescription {
    /**
     * Returns the application description registered with the {@link ServerPluginManager}.
     * @return the description or null if none is registered
     */
    public static ApplicationDescription get() {
        return ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
    }

    /**
     * Returns the application version; by default the version of the core plugin.
     * @return the version
     */
    public Version getVersion() {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        ServerPluginDescription description = spm.getPluginDescription( spm.getCorePluginId() );
        String version = description == null ? null : description.getVersionString();
        return new Version( version == null || version.isEmpty() ? "0" : version );
    }
}
