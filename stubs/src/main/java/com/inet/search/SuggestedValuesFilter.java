// Stands in for the host platform (com.inet.search); written from the project's calls, see README.
package com.inet.search;

import java.util.function.Predicate;

/**
 * Limits the suggestions of a search.
 * @param <T> the id type
 */
public abstract class SuggestedValuesFilter<T> {
    /**
     * @return the maximum count of suggestions, 0 for the default (10)
     */
    public int getMaxValues() {
        return 0;
    }

    /**
     * @return the ids whose values may be suggested, null for all
     */
    public Predicate<T> getCondition() {
        return null;
    }
}
