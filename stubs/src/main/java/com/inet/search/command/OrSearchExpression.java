// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

import java.util.ArrayList;

/**
 * Stand-in for the host platform type OrSearchExpression.
 */
public class OrSearchExpression extends ArrayList<SearchExpression> implements SearchExpression {
    public OrSearchExpression() {
    }

    @Override
    public SearchExpression.Type getType() {
        return SearchExpression.Type.Or;
    }
}
