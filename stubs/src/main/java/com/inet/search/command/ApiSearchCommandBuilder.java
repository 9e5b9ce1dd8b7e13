// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

/**
 * Builds a search command from expressions that must all match.
 */
public class ApiSearchCommandBuilder {
    private final AndSearchExpression and = new AndSearchExpression();

    /**
     * Creates an empty builder.
     */
    public ApiSearchCommandBuilder() {
    }

    /**
     * @param expression an expression that must match
     * @return this
     */
    public ApiSearchCommandBuilder addSearchExpression( SearchExpression expression ) {
        and.add( expression );
        return this;
    }

    /**
     * @return the command
     */
    public SearchCommand build() {
        return new SearchCommand( and );
    }
}
