// Stands in for the host platform (com.inet.config); written from the project's calls, see README.
package com.inet.config;

import com.inet.lib.json.Json;

/**
 * A configuration key: name, default value and the type its values convert to.
 */
public class ConfigKey {
    /** The key of the log file name. */
    public static ConfigKey LOG_FILE = new ConfigKey( "log.file", null, String.class );

    private final String   key;

    private volatile String defaultValue;

    private final Class<?> type;

    /**
     * Creates a key.
     * @param key the name
     * @param defaultValue the default value, may be null
     * @param type the type of the values: String, Integer, Boolean, String[], String[][] or any type JSON can decode
     */
    public ConfigKey( String key, String defaultValue, Class<?> type ) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    /**
     * Returns the name.
     * @return the name
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the default value.
     * @return the default, may be null
     */
    public String getDefault() {
        return defaultValue;
    }

    /**
     * Sets the default value.
     * @param defaultValue the new default
     */
    public void setDefault( String defaultValue ) {
        this.defaultValue = defaultValue;
    }

    /**
     * Converts a stored value to the type of the key. Arrays and other types are read as JSON;
     * null stays null, and an empty value of a non-String type gives null.
     * @param value the stored value
     * @param <T> the type
     * @return the converted value
     * @throws IllegalArgumentException if the value does not fit the type
     */
    @SuppressWarnings( "unchecked" )
    public <T> T convert( String value ) {
        if( value == null || type == String.class || type == null ) {
            return (T)value;
        }
        String trimmed = value.trim();
        if( trimmed.isEmpty() ) {
            return null;
        }
        try {
            if( type == Integer.class ) {
                return (T)Integer.valueOf( trimmed );
            }
            if( type == Boolean.class ) {
                return (T)Boolean.valueOf( trimmed );
            }
            return (T)new Json().fromJson( trimmed, type );
        } catch( RuntimeException e ) {
            throw new IllegalArgumentException( "Invalid value for " + key + ": " + value, e );
        }
    }

    @Override
    public String toString() {
        return key;
    }
}
