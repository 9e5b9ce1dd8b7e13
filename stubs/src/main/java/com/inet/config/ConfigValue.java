// Stands in for the host platform (com.inet.config); written from the project's calls, see README.
package com.inet.config;

import java.util.Objects;

/**
 * The current value of a configuration key, converted and kept until the stored value changes.
 * @param <T> the type of the value
 */
public class ConfigValue<T> {
    private final ConfigKey key;

    private boolean         loaded;

    private boolean         updating;

    private String          raw;

    private T               value;

    /**
     * Creates the value of a key.
     * @param key the key
     */
    public ConfigValue( ConfigKey key ) {
        this.key = key;
    }

    /**
     * Returns the converted current value. When the stored value differs from the last one,
     * {@link #setValue(String)} is called with it first.
     * @return the value
     */
    public synchronized T get() {
        if( !updating ) {
            String current = ConfigurationManager.getInstance().getCurrent().get( key );
            if( !loaded || !Objects.equals( current, raw ) ) {
                updating = true;
                try {
                    setValue( current );
                } finally {
                    updating = false;
                }
            }
        }
        return value;
    }

    /**
     * Returns the key.
     * @return the key
     */
    public ConfigKey getConfigKey() {
        return key;
    }

    /**
     * Converts a stored value; by default with {@link ConfigKey#convert(String)}.
     * @param value the stored value
     * @return the converted value
     * @throws IllegalArgumentException if the value is invalid
     */
    protected Object convert( String value ) throws IllegalArgumentException {
        return key.convert( value );
    }

    /**
     * Takes a new stored value and converts it. Subclasses may look at the old value with {@link #get()} before calling this.
     * @param value the stored value
     */
    @SuppressWarnings( "unchecked" )
    protected void setValue( String value ) {
        synchronized( this ) {
            raw = value;
            loaded = true;
            this.value = value == null ? null : (T)convert( value );
        }
    }
}
