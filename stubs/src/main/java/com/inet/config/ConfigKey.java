// Stands in for the host platform (com.inet.config); written from the project's calls, see README.
package com.inet.config;

/**
 * Stand-in for the host platform type ConfigKey.
 */
public class ConfigKey {
    public static ConfigKey LOG_FILE;

    public ConfigKey( String key, String defaultValue, Class<?> type ) {
    }

    public String getKey() {
        return null;
    }

    public String getDefault() {
        return null;
    }

    public void setDefault( String defaultValue ) {
    }

    public <T> T convert( String value ) {
        return null;
    }
}
