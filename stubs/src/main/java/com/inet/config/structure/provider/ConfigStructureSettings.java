// Stands in for the host platform (com.inet.config.structure.provider); written from the project's calls, see README.
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;

/**
 * Stand-in for the host platform type ConfigStructureSettings.
 */
public class ConfigStructureSettings {
    public String getValue( ConfigKey key ) {
        return null;
    }

    public <T> T getValue( ConfigKey key, Class<T> type ) {
        return null;
    }

    public <T> T getChangedValue( ConfigKey key, Class<T> type ) {
        return null;
    }

    public String getChangedValue( String key ) {
        return null;
    }

    public void save( String key, String value ) {
    }
}
