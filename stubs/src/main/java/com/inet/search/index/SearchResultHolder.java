// Stands in for the host platform (com.inet.search.index); written from the project's calls, see README.
package com.inet.search.index;

import com.inet.search.command.SearchCondition;

/**
 * Stand-in for the host platform type SearchResultHolder.
 */
public class SearchResultHolder<T> {
    public boolean add( T id, boolean arg, Object value, String tag, SearchCondition condition ) {
        return false;
    }
}
