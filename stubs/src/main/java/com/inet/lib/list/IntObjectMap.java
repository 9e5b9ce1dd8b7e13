// Stands in for the host platform (com.inet.lib.list); written from the project's calls, see README.
package com.inet.lib.list;

/**
 * Stand-in for the host platform type IntObjectMap.
 */
public class IntObjectMap<V> {
    public IntObjectMap() {
    }

    public V get( int key ) {
        return null;
    }

    public V put( int key, V value ) {
        return null;
    }

    public V remove( int key ) {
        return null;
    }
}
