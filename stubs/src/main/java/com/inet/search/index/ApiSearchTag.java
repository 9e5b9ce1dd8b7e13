// Stands in for the host platform (com.inet.search.index); written from the project's calls, see README.
package com.inet.search.index;

import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.tokenizers.SearchTokenizer;
import java.util.function.Supplier;

/**
 * Stand-in for the host platform type ApiSearchTag.
 */
public abstract class ApiSearchTag<T> extends SearchTag {
    public ApiSearchTag( String name, SearchTokenizer tokenizer, int weight, Supplier<String> displayName, Object arg4, Object arg5 ) {
        super( name, tokenizer, weight, displayName );
    }

    protected void search( SearchCondition cond, SearchResultHolder<T> result, String searchTerm ) {
    }

    protected void getAllIds( SearchResultHolder<T> result, SearchCondition cond ) {
    }

    public String getTag() {
        return null;
    }
}
