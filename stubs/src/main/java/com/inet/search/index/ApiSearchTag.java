// Stands in for the host platform (com.inet.search.index); written from the project's calls, see README.
package com.inet.search.index;

import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.tokenizers.SearchTokenizer;
import java.util.function.Supplier;

/**
 * A tag that finds its ids itself instead of from the values of the index.
 * @param <T> the id type
 */
public abstract class ApiSearchTag<T> extends SearchTag {
    /**
     * @param name the tag name
     * @param tokenizer the tokenizer
     * @param weight the weight of a hit
     * @param displayName supplies the display name
     * @param arg4 not used by this stand-in
     * @param arg5 not used by this stand-in
     */
    public ApiSearchTag( String name, SearchTokenizer tokenizer, int weight, Supplier<String> displayName, Object arg4, Object arg5 ) {
        super( name, tokenizer, weight, displayName );
    }

    /**
     * Adds the ids matching the condition to the result.
     * @param cond the condition
     * @param result the result
     * @param searchTerm the value of the condition as text
     */
    protected void search( SearchCondition cond, SearchResultHolder<T> result, String searchTerm ) {
    }

    /**
     * Adds all ids to the result.
     * @param result the result
     * @param cond the condition
     */
    protected void getAllIds( SearchResultHolder<T> result, SearchCondition cond ) {
    }

    /**
     * @return the tag name
     */
    public String getTag() {
        return getName();
    }
}
