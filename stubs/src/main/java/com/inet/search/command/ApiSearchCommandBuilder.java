// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

/**
 * Stand-in for the host platform type ApiSearchCommandBuilder.
 */
public class ApiSearchCommandBuilder {
    public ApiSearchCommandBuilder() {
    }

    public ApiSearchCommandBuilder addSearchExpression( SearchExpression expression ) {
        return null;
    }

    public SearchCommand build() {
        return null;
    }
}
