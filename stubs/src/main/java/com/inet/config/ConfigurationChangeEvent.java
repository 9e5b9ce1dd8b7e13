// Stands in for the host platform (com.inet.config); written from the project's calls, see README.
package com.inet.config;

/**
 * Stand-in for the host platform type ConfigurationChangeEvent.
 */
public class ConfigurationChangeEvent {
    public boolean isCurrentConfiguration() {
        return false;
    }

    public int getType() {
        return 0;
    }
}
