// Stands in for the host platform (com.inet.search); written from the project's calls, see README.
package com.inet.search;

import java.util.Map;

/**
 * Stand-in for the host platform type SearchDataCacheChangeListener.
 */
public interface SearchDataCacheChangeListener<T> {
    void entryAdded( T id, Map<String, ?> entry );

    void entryChanged( T id, Map<String, ?> oldEntry, Map<String, ?> newEntry );

    void entryRemoved( T id, Map<String, ?> entry );

    void entryRemovedCompletely( T id );
}
