// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

import java.util.ArrayList;

/**
 * Matches what any of its expressions matches.
 */
public class OrSearchExpression extends ArrayList<SearchExpression> implements SearchExpression {
    /**
     * Creates an empty expression.
     */
    public OrSearchExpression() {
    }

    @Override
    public SearchExpression.Type getType() {
        return SearchExpression.Type.Or;
    }
}
