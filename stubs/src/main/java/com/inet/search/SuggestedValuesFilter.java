// Stands in for the host platform (com.inet.search); written from the project's calls, see README.
package com.inet.search;

import java.util.function.Predicate;

/**
 * Stand-in for the host platform type SuggestedValuesFilter.
 */
public abstract class SuggestedValuesFilter<T> {
    public int getMaxValues() {
        return 0;
    }

    public Predicate<T> getCondition() {
        return null;
    }
}
