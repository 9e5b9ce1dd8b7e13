// Stands in for the host platform (com.inet.search); written from the project's calls, see README.
package com.inet.search;

import com.inet.search.tokenizers.SearchTokenizer;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Stand-in for the host platform type SearchTag.
 */
public class SearchTag {
    public SearchTag( String name, int weight ) {
    }

    public SearchTag( String name, SearchTokenizer tokenizer, int weight, Supplier<String> displayName ) {
    }

    public SearchTag( String name, SearchDataType type, boolean arg, int weight, Supplier<String> displayName ) {
    }

    public SearchTag( String name, SearchDataType type, boolean arg, SearchTokenizer tokenizer, int weight, Supplier<String> displayName, boolean arg6 ) {
    }

    public String getDisplayName() {
        return null;
    }

    public Map<? extends Comparable<?>, String> getMapData() {
        return null;
    }
}
