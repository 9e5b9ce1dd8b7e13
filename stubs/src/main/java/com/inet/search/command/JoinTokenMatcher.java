// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

/**
 * Stand-in for the host platform type JoinTokenMatcher.
 */
public class JoinTokenMatcher<T> implements SearchTokenMatcher<T> {
    public JoinTokenMatcher( IndexSearchEngine<T> engine, SearchTag tag, IndexSearchEngine<?> joinedEngine, SearchTag joinedTag, boolean arg ) {
    }

    public String getDisplayName() {
        return null;
    }

    public boolean useTwoStage() {
        return false;
    }
}
