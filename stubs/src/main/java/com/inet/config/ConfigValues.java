// Stands in for the host platform (com.inet.config); written from the project's calls, see README.
package com.inet.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A group of configuration keys; {@link #changed()} is called once at construction and again
 * when {@link #get(ConfigKey)} finds a stored value changed.
 */
public class ConfigValues {
    private final Map<String, String> last = new HashMap<>();

    /**
     * Creates the group and calls {@link #changed()}.
     * @param keys the keys
     */
    public ConfigValues( ConfigKey... keys ) {
        for( ConfigKey key : keys ) {
            last.put( key.getKey(), ConfigurationManager.getInstance().getCurrent().get( key ) );
        }
        changed();
    }

    /**
     * Called when a value of the group changed.
     */
    protected void changed() {
    }

    /**
     * Returns the converted current value of a key.
     * @param key the key
     * @param <T> the type
     * @return the value
     */
    protected <T> T get( ConfigKey key ) {
        String current = ConfigurationManager.getInstance().getCurrent().get( key );
        boolean isChanged;
        synchronized( last ) {
            isChanged = last.containsKey( key.getKey() ) && !Objects.equals( last.get( key.getKey() ), current );
            last.put( key.getKey(), current );
        }
        if( isChanged ) {
            changed();
        }
        return key.convert( current );
    }
}
