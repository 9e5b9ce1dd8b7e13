// Stands in for the host platform (com.inet.config); written from the project's calls, see README.
package com.inet.config;

/**
 * Stand-in for the host platform type ConfigValues.
 */
public class ConfigValues {
    public ConfigValues( ConfigKey... keys ) {
    }

    protected void changed() {
    }

    protected <T> T get( ConfigKey key ) {
        return null;
    }
}
