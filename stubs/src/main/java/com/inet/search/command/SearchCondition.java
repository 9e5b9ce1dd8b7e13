// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

/**
 * Stand-in for the host platform type SearchCondition.
 */
public class SearchCondition implements SearchExpression {
    public SearchCondition( String tag, SearchCondition.SearchTermOperator op, Object value ) {
    }

    public SearchCondition( String tag, SearchCondition.SearchTermOperator op, String value, boolean arg ) {
    }

    public String getLeftOperand() {
        return null;
    }

    public SearchCondition.SearchTermOperator getOperator() {
        return null;
    }

    public Object getRightOperand() {
        return null;
    }

    /**
     * Stand-in for the host platform type SearchCondition.SearchTermOperator.
     */
    public enum SearchTermOperator {
        Equals, Unequals, StartsWith, Contains, GT, GE, LT, LE, IN, BETWEEN;
    }

    @Override
    public SearchExpression.Type getType() {
        return SearchExpression.Type.Condition;
    }
}
