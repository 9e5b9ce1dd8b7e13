// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

import java.util.ArrayList;

/**
 * Matches what all its expressions match; an empty one matches nothing.
 */
public class AndSearchExpression extends ArrayList<SearchExpression> implements SearchExpression {
    /**
     * Creates an empty expression.
     */
    public AndSearchExpression() {
    }

    @Override
    public SearchExpression.Type getType() {
        return SearchExpression.Type.And;
    }
}
