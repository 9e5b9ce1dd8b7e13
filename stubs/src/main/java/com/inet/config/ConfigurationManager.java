// Stands in for the host platform (com.inet.config); written from the project's calls, see README.
package com.inet.config;

import java.net.InetAddress;
import java.util.List;

/**
 * Stand-in for the host platform type ConfigurationManager.
 */
public class ConfigurationManager {
    public static String NAME_DEFAULT;

    public static ConfigurationManager getInstance() {
        return null;
    }

    public static boolean isRecoveryMode() {
        return false;
    }

    public Configuration getCurrent() {
        return null;
    }

    public void addConfigurationChangeListener( ConfigurationChangeListener listener ) {
    }

    public List<InetAddress> getAvailableIPAddresses() {
        return null;
    }
}
