// Stands in for the host platform (com.inet.config); written from the project's calls, see README.
package com.inet.config;

import java.util.Collection;

/**
 * Stand-in for the host platform type ConfigurationModificationEvent.
 */
public class ConfigurationModificationEvent extends ConfigurationChangeEvent {
    public Collection<String> getChangedKeys() {
        return null;
    }
}
