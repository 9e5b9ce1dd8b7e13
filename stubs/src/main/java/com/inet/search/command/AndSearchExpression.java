// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

import java.util.ArrayList;

/**
 * Stand-in for the host platform type AndSearchExpression.
 */
public class AndSearchExpression extends ArrayList<SearchExpression> implements SearchExpression {
    public AndSearchExpression() {
    }

    @Override
    public SearchExpression.Type getType() {
        return SearchExpression.Type.And;
    }
}
