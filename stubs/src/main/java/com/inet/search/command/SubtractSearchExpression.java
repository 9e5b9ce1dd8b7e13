// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

/**
 * Inside an And: removes what the expression matches from the result.
 */
public class SubtractSearchExpression implements SearchExpression {
    private final SearchExpression expression;

    /**
     * @param expression the expression whose matches are removed
     */
    public SubtractSearchExpression( SearchExpression expression ) {
        this.expression = expression;
    }

    /**
     * @return the expression whose matches are removed
     */
    public SearchExpression getExpression() {
        return expression;
    }

    @Override
    public SearchExpression.Type getType() {
        return SearchExpression.Type.Subtract;
    }
}
