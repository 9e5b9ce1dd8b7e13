// Stands in for the host platform (com.inet.search); written from the project's calls, see README.
package com.inet.search;

/**
 * A suggestion of the search: a field name, a value of a field or a value.
 */
public class SuggestedValue {
    private final SuggestedValueType type;
    private final String             key;
    private final String             displayName;

    /**
     * Creates a suggestion.
     * @param type the kind of suggestion
     * @param key the text to insert
     * @param displayName the text to show
     */
    public SuggestedValue( SuggestedValueType type, String key, String displayName ) {
        this.type = type;
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * @return the kind of suggestion
     */
    public SuggestedValue.SuggestedValueType getType() {
        return type;
    }

    /**
     * @return the text to insert: the field name, "field:value" or the value
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the text to show
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The kinds of suggestions.
     */
    public enum SuggestedValueType {
        FIELD, FIELDVALUE, VALUE;
    }
}
