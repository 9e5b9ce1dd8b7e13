// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

/**
 * Stand-in for the host platform type SubtractSearchExpression.
 */
public class SubtractSearchExpression implements SearchExpression {
    public SubtractSearchExpression( SearchExpression expression ) {
    }

    @Override
    public SearchExpression.Type getType() {
        return SearchExpression.Type.And;
    }
}
