// Stands in for the host platform (com.inet.search); written from the project's calls, see README.
package com.inet.search;

/**
 * Stand-in for the host platform type SuggestedValue.
 */
public class SuggestedValue {
    public SuggestedValue.SuggestedValueType getType() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public String getDisplayName() {
        return null;
    }

    /**
     * Stand-in for the host platform type SuggestedValue.SuggestedValueType.
     */
    public enum SuggestedValueType {
        FIELD, FIELDVALUE, VALUE;
    }
}
