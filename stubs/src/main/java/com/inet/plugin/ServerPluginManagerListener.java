// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

import com.inet.plugin.veto.VetoType;

/**
 * Stand-in for the host platform type ServerPluginManagerListener.
 */
public interface ServerPluginManagerListener {
    void vetoFinished( VetoType veto );
}
