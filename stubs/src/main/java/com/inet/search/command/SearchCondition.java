// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

/**
 * A condition on the values of a tag: tag, operator and value. A null tag means the full text tags.
 */
public class SearchCondition implements SearchExpression {
    private final String             tag;
    private final SearchTermOperator op;
    private final Object             value;

    /**
     * @param tag the tag name, null for the full text tags
     * @param op the operator
     * @param value the value: a text, number, id, a collection (IN) or two bounds (BETWEEN)
     */
    public SearchCondition( String tag, SearchCondition.SearchTermOperator op, Object value ) {
        this.tag = tag;
        this.op = op;
        this.value = value;
    }

    /**
     * @param tag the tag name, null for the full text tags
     * @param op the operator
     * @param value the text
     * @param arg not used by this stand-in
     */
    public SearchCondition( String tag, SearchCondition.SearchTermOperator op, String value, boolean arg ) {
        this( tag, op, (Object)value );
    }

    /**
     * @return the tag name, null for the full text tags
     */
    public String getLeftOperand() {
        return tag;
    }

    /**
     * @return the operator
     */
    public SearchCondition.SearchTermOperator getOperator() {
        return op;
    }

    /**
     * @return the value
     */
    public Object getRightOperand() {
        return value;
    }

    /**
     * The operators; texts compare without case, StartsWith on text tags matches at the start of any word.
     */
    public enum SearchTermOperator {
        Equals, Unequals, StartsWith, Contains, GT, GE, LT, LE, IN, BETWEEN;
    }

    @Override
    public SearchExpression.Type getType() {
        return SearchExpression.Type.Condition;
    }
}
