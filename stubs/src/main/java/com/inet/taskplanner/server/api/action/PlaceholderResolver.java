// Stands in for the host platform (com.inet.taskplanner.server.api.action); written from the project's calls, see README.
package com.inet.taskplanner.server.api.action;

import java.util.HashMap;
import java.util.Map;

/**
 * Replaces the placeholders [name] of a text with their values; unknown placeholders stay.
 */
public class PlaceholderResolver {
    private final String              text;

    private final Map<String, String> values = new HashMap<>();

    /**
     * Creates the resolver.
     * @param text the text with placeholders
     */
    public PlaceholderResolver( String text ) {
        this.text = text;
    }

    /**
     * Adds placeholder values.
     * @param data the values by placeholder name
     * @return this
     */
    public PlaceholderResolver addMetaData( Map<String, String> data ) {
        values.putAll( data );
        return this;
    }

    /**
     * Returns the text with the placeholders replaced.
     * @return the text
     */
    public String resolve() {
        String result = text;
        for( Map.Entry<String, String> entry : values.entrySet() ) {
            result = result.replace( "[" + entry.getKey() + "]", entry.getValue() );
        }
        return result;
    }
}
