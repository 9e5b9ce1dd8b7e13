// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * Stand-in for the host platform type FilterTokenMatcher.
 */
public interface FilterTokenMatcher<T> extends SearchTokenMatcher<T> {
    String getTag();

    String getDisplayName();

    boolean isSuggestedTag();

    Predicate<T> createSearchFilter( String text );

    Iterator<String> createDisplayValuesIterator( String text, Predicate<T> restriction );
}
