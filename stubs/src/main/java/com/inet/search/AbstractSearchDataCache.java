// Stands in for the host platform (com.inet.search); written from the project's calls, see README.
package com.inet.search;

import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the host platform type AbstractSearchDataCache.
 */
public abstract class AbstractSearchDataCache<T> implements Iterable<T> {
    public Iterator<T> iterator() {
        return null;
    }

    public Map getCacheEntry( Object key ) {
        return null;
    }

    protected SearchDataCacheChangeListener<T>[] getListeners() {
        return null;
    }
}
