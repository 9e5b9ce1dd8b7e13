// Stands in for the host platform (com.inet.lib.list); written from the project's calls, see README.
package com.inet.lib.list;

import java.util.HashMap;
import java.util.Map;

/**
 * A map from int keys to objects.
 * @param <V> the value type
 */
public class IntObjectMap<V> {
    private final Map<Integer, V> map = new HashMap<>();

    /**
     * Creates an empty map.
     */
    public IntObjectMap() {
    }

    /**
     * Returns a value.
     * @param key the key
     * @return the value or null
     */
    public V get( int key ) {
        return map.get( key );
    }

    /**
     * Stores a value.
     * @param key the key
     * @param value the value
     * @return the value stored before, or null
     */
    public V put( int key, V value ) {
        return map.put( key, value );
    }

    /**
     * Removes a value.
     * @param key the key
     * @return the removed value, or null
     */
    public V remove( int key ) {
        return map.remove( key );
    }
}
