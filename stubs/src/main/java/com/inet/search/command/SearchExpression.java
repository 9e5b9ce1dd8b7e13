// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

/**
 * A part of a search query.
 */
public interface SearchExpression {
    /**
     * @return the kind of expression
     */
    SearchExpression.Type getType();

    /**
     * The kinds of expressions: And and Or are lists of expressions.
     */
    public enum Type {
        Condition, Phrase, And, Or, Subtract, Prefiltered;
    }
}
