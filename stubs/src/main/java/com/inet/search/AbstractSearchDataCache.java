// Stands in for the host platform (com.inet.search); written from the project's calls, see README.
package com.inet.search;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data source of a search index: the ids (iterator), the entry of an id (tag name to values) and the listeners
 * that are told about changes.
 * @param <T> the id type
 */
public abstract class AbstractSearchDataCache<T> implements Iterable<T> {
    private final List<SearchDataCacheChangeListener<T>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Returns all ids of the data; none by default.
     * @return the ids
     */
    public Iterator<T> iterator() {
        return Collections.emptyIterator();
    }

    /**
     * Returns the entry of an id: tag name to value (a value, a collection or an array of values); none by default.
     * @param key the id
     * @return the entry or null
     */
    public Map getCacheEntry( Object key ) {
        return null;
    }

    /**
     * Returns the listeners, one per index that uses this data.
     * @return the listeners
     */
    protected SearchDataCacheChangeListener<T>[] getListeners() {
        return listeners.toArray( new SearchDataCacheChangeListener[0] );
    }

    /**
     * Adds a listener (stand-in internal: the index registers itself in setData).
     * @param listener the listener
     */
    public void addListener( SearchDataCacheChangeListener<T> listener ) {
        listeners.add( listener );
    }
}
