// Stands in for the host platform (com.inet.cache); written from the project's calls, see README.
package com.inet.cache;

/**
 * Stand-in for the host platform type MemoryStoreMap.
 */
public class MemoryStoreMap<K, V> {
    public MemoryStoreMap( int timeoutSeconds, boolean flag ) {
    }

    public V get( Object key ) {
        return null;
    }

    public V put( K key, V value ) {
        return null;
    }

    public V remove( Object key ) {
        return null;
    }

    public void clear() {
    }
}
