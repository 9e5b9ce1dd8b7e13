// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

import java.util.function.Predicate;

/**
 * Stand-in for the host platform type SearchCommand.
 */
public class SearchCommand {
    public SearchCommand( SearchExpression... expressions ) {
    }

    public SearchCommand( String tag, SearchCondition.SearchTermOperator op, Object value ) {
    }

    public AndSearchExpression getSearchExpression() {
        return null;
    }

    public void setID( SearchID id ) {
    }

    public void setResultLimit( int limit ) {
    }

    public void addFilter( Predicate<?> filter ) {
    }
}
