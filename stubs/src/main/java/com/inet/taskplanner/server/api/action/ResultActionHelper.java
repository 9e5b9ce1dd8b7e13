// Stands in for the host platform (com.inet.taskplanner.server.api.action); written from the project's calls, see README.
package com.inet.taskplanner.server.api.action;

import java.util.Map;

/**
 * Reads the properties of an action definition.
 */
public class ResultActionHelper {
    /**
     * Returns a property as text.
     * @param properties the properties
     * @param key the key
     * @return the value, an empty string if it is not set
     */
    public static String getNonEmptyProperty( Map<String, ?> properties, String key ) {
        Object value = properties.get( key );
        return value == null ? "" : value.toString();
    }
}
