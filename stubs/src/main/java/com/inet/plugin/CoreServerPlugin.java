// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

import com.inet.config.recovery.RecoveryLauncher;

/**
 * Stand-in for the host platform type CoreServerPlugin.
 */
public interface CoreServerPlugin extends ServerPlugin {
    void preInit( ServerPluginDescription description );

    default String getDefaultConfig() {
        return null;
    }

    RecoveryLauncher getRecoveryLauncher();

    ApplicationDescription getApplicationDescription();
}
