// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A search query: an And of expressions, a result limit and filters on the found ids.
 */
public class SearchCommand {
    private final AndSearchExpression expression;
    private final List<Predicate<?>>  filters = new ArrayList<>();
    private SearchID                  id;
    private int                       limit;

    /**
     * @param expressions the expressions that must all match; a single And is taken as it is
     */
    public SearchCommand( SearchExpression... expressions ) {
        if( expressions.length == 1 && expressions[0] instanceof AndSearchExpression ) {
            expression = (AndSearchExpression)expressions[0];
        } else {
            expression = new AndSearchExpression();
            for( SearchExpression e : expressions ) {
                expression.add( e );
            }
        }
    }

    /**
     * @param tag the tag name
     * @param op the operator
     * @param value the value
     */
    public SearchCommand( String tag, SearchCondition.SearchTermOperator op, Object value ) {
        this( new SearchCondition( tag, op, value ) );
    }

    /**
     * @return the expressions (the live list)
     */
    public AndSearchExpression getSearchExpression() {
        return expression;
    }

    /**
     * @param id names the search
     */
    public void setID( SearchID id ) {
        this.id = id;
    }

    /**
     * @param limit the maximum count of results, 0 or less for no limit
     */
    public void setResultLimit( int limit ) {
        this.limit = limit;
    }

    /**
     * @return the maximum count of results, 0 or less for no limit
     */
    public int getResultLimit() {
        return limit;
    }

    /**
     * @param filter a found id is only returned if every filter accepts it
     */
    public void addFilter( Predicate<?> filter ) {
        filters.add( filter );
    }

    /**
     * @return the filters
     */
    public List<Predicate<?>> getFilters() {
        return filters;
    }
}
