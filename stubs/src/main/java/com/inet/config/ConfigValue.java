// Stands in for the host platform (com.inet.config); written from the project's calls, see README.
package com.inet.config;

/**
 * Stand-in for the host platform type ConfigValue.
 */
public class ConfigValue<T> {
    public ConfigValue( ConfigKey key ) {
    }

    public T get() {
        return null;
    }

    public ConfigKey getConfigKey() {
        return null;
    }

    protected Object convert( String value ) throws IllegalArgumentException {
        return null;
    }

    protected void setValue( String value ) {
    }
}
