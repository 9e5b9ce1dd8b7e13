// Stands in for the host platform (com.inet.search); written from the project's calls, see README.
package com.inet.search;

import java.util.Map;

/**
 * Receives the changes of a search data cache; an entry maps tag names to values.
 * @param <T> the id type
 */
public interface SearchDataCacheChangeListener<T> {
    /**
     * Adds the values of the entry to the id.
     * @param id the id
     * @param entry the values
     */
    void entryAdded( T id, Map<String, ?> entry );

    /**
     * Replaces the old values of the id with the new ones.
     * @param id the id
     * @param oldEntry the old values
     * @param newEntry the new values
     */
    void entryChanged( T id, Map<String, ?> oldEntry, Map<String, ?> newEntry );

    /**
     * Removes the values of the entry from the id.
     * @param id the id
     * @param entry the values
     */
    void entryRemoved( T id, Map<String, ?> entry );

    /**
     * Removes the id with all its values.
     * @param id the id
     */
    void entryRemovedCompletely( T id );
}
