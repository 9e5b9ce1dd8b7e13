// Stands in for the host platform (com.inet.taskplanner.server.api.trigger); written from the project's calls, see README.
package com.inet.taskplanner.server.api.trigger;

import java.util.Map;

/**
 * The trigger part of a task definition: its properties as the job editor saved them.
 */
public class TriggerDefinition {
    private final Map<String, String> properties;

    /**
     * Creates the definition.
     * @param properties the properties
     */
    public TriggerDefinition( Map<String, String> properties ) {
        this.properties = properties;
    }

    /**
     * Returns a property.
     * @param key the key
     * @return the value or null
     */
    public String getProperty( String key ) {
        return properties.get( key );
    }
}
