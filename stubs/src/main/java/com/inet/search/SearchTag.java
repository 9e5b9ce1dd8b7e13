// Stands in for the host platform (com.inet.search); written from the project's calls, see README.
package com.inet.search;

import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A field of a search index: its name, how its values are split into words and its display name.
 */
public class SearchTag {
    private final String                     name;
    private final SearchDataType             type;
    private final SearchTokenizer            tokenizer;
    private final int                        weight;
    private final Supplier<String>           displayName;

    /**
     * A tag whose values are matched as a whole.
     * @param name the tag name
     * @param weight the weight of a hit
     */
    public SearchTag( String name, int weight ) {
        this( name, null, false, null, weight, null, false );
    }

    /**
     * A tag whose values are split by the tokenizer.
     * @param name the tag name
     * @param tokenizer the tokenizer
     * @param weight the weight of a hit
     * @param displayName supplies the display name
     */
    public SearchTag( String name, SearchTokenizer tokenizer, int weight, Supplier<String> displayName ) {
        this( name, null, false, tokenizer, weight, displayName, false );
    }

    /**
     * A tag of the given data type.
     * @param name the tag name
     * @param type the data type
     * @param arg not used by this stand-in
     * @param weight the weight of a hit
     * @param displayName supplies the display name
     */
    public SearchTag( String name, SearchDataType type, boolean arg, int weight, Supplier<String> displayName ) {
        this( name, type, arg, null, weight, displayName, false );
    }

    /**
     * A tag of the given data type whose values are split by the tokenizer.
     * @param name the tag name
     * @param type the data type
     * @param arg not used by this stand-in
     * @param tokenizer the tokenizer
     * @param weight the weight of a hit
     * @param displayName supplies the display name
     * @param arg6 not used by this stand-in
     */
    public SearchTag( String name, SearchDataType type, boolean arg, SearchTokenizer tokenizer, int weight, Supplier<String> displayName, boolean arg6 ) {
        this.name = name;
        this.type = type;
        this.tokenizer = tokenizer;
        this.weight = weight;
        this.displayName = displayName;
    }

    /**
     * Returns the tag name (stand-in internal, used by the index).
     * @return the name
     */
    @Nonnull
    public String getName() {
        return name;
    }

    /**
     * Returns the display name, the tag name if none was given.
     * @return the display name
     */
    public String getDisplayName() {
        String display = displayName == null ? null : displayName.get();
        return display == null ? name : display;
    }

    /**
     * Returns whether words typed without a field name are searched in this tag (stand-in internal): tags with a text
     * or collection tokenizer or a weight, but no dates or key maps.
     * @return true for a full text tag
     */
    public boolean isFullText() {
        return type != SearchDataType.Date && type != SearchDataType.StringMap
            && ( tokenizer instanceof TextSearchTokenizer || tokenizer instanceof CollectionSearchTokenizer || weight > 0 );
    }

    /**
     * Returns the display texts of the values of a key map tag, key to display text.
     * @return the map, null if this tag has none
     */
    @Nullable
    public Map<? extends Comparable<?>, String> getMapData() {
        return null;
    }
}
