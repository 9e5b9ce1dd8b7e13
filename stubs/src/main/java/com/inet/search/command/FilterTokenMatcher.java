// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * A search field answered by a filter on the ids: "tag:value" keeps the ids the filter of the value accepts.
 * @param <T> the id type
 */
public interface FilterTokenMatcher<T> extends SearchTokenMatcher<T> {
    /**
     * @return the field name
     */
    String getTag();

    /**
     * @return the display name of the field
     */
    String getDisplayName();

    /**
     * @return true if the field is offered as a suggestion
     */
    boolean isSuggestedTag();

    /**
     * @param text the value typed after the field name, in lower case
     * @return the filter, null for no restriction
     */
    Predicate<T> createSearchFilter( String text );

    /**
     * @param text the value typed so far, in lower case, or null
     * @param restriction an optional restriction of the ids
     * @return the values to suggest
     */
    Iterator<String> createDisplayValuesIterator( String text, Predicate<T> restriction );
}
