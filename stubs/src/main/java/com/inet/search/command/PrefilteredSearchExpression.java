// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

import java.util.Set;

/**
 * Stand-in for the host platform type PrefilteredSearchExpression.
 */
public class PrefilteredSearchExpression implements SearchExpression {
    public PrefilteredSearchExpression( Set<?> ids ) {
    }

    @Override
    public SearchExpression.Type getType() {
        return SearchExpression.Type.And;
    }
}
