// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

import java.util.Set;

/**
 * Matches the given ids.
 */
public class PrefilteredSearchExpression implements SearchExpression {
    private final Set<?> ids;

    /**
     * @param ids the ids to match
     */
    public PrefilteredSearchExpression( Set<?> ids ) {
        this.ids = ids;
    }

    /**
     * @return the ids to match
     */
    public Set<?> getIds() {
        return ids;
    }

    @Override
    public SearchExpression.Type getType() {
        return SearchExpression.Type.Prefiltered;
    }
}
