// Stands in for the host platform (com.inet.cache); written from the project's calls, see README.
package com.inet.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A synchronized map whose entries expire a time after they were stored (or, with refresh, last read).
 * @param <K> the key type
 * @param <V> the value type
 */
public class MemoryStoreMap<K, V> {
    private final Map<Object, Object[]> map = new HashMap<>();

    private final long                  timeoutMillis;

    private final boolean               refresh;

    private long                        lastPurge = System.currentTimeMillis();

    /**
     * Creates the map.
     * @param timeoutSeconds the time in seconds an entry stays
     * @param flag true if reading an entry starts its time anew
     */
    public MemoryStoreMap( int timeoutSeconds, boolean flag ) {
        this.timeoutMillis = timeoutSeconds * 1000L;
        this.refresh = flag;
    }

    /**
     * Returns a value.
     * @param key the key
     * @return the value or null if none or expired
     */
    @SuppressWarnings( "unchecked" )
    public synchronized V get( Object key ) {
        long now = System.currentTimeMillis();
        Object[] entry = map.get( key );
        if( entry == null ) {
            return null;
        }
        if( (Long)entry[1] + timeoutMillis < now ) {
            map.remove( key );
            return null;
        }
        if( refresh ) {
            entry[1] = now;
        }
        return (V)entry[0];
    }

    /**
     * Stores a value.
     * @param key the key
     * @param value the value
     * @return the value stored before, or null
     */
    public synchronized V put( K key, V value ) {
        V old = get( key );
        long now = System.currentTimeMillis();
        if( now - lastPurge > Math.min( timeoutMillis, 60000 ) ) {
            lastPurge = now;
            for( Iterator<Object[]> it = map.values().iterator(); it.hasNext(); ) {
                if( (Long)it.next()[1] + timeoutMillis < now ) {
                    it.remove();
                }
            }
        }
        map.put( key, new Object[] { value, now } );
        return old;
    }

    /**
     * Removes a value.
     * @param key the key
     * @return the removed value, or null
     */
    public synchronized V remove( Object key ) {
        V old = get( key );
        map.remove( key );
        return old;
    }

    /**
     * Removes all values.
     */
    public synchronized void clear() {
        map.clear();
    }
}
