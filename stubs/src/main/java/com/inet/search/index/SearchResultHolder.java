// Stands in for the host platform (com.inet.search.index); written from the project's calls, see README.
package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the ids an {@link ApiSearchTag} finds.
 * @param <T> the id type
 */
public class SearchResultHolder<T> {
    private final Set<T> ids = new LinkedHashSet<>();
    private final int    limit;

    SearchResultHolder( int limit ) {
        this.limit = limit;
    }

    /**
     * Adds a found id.
     * @param id the id
     * @param exact whether the value matched exactly
     * @param tag the tag name
     * @param value the searched value
     * @param condition the condition
     * @return false if no more ids are wanted
     */
    public boolean add( T id, boolean exact, Object tag, String value, SearchCondition condition ) {
        ids.add( id );
        return ids.size() < limit;
    }

    Set<T> getIds() {
        return ids;
    }
}
