// Stands in for the host platform (com.inet.taskplanner.server.api.action); written from the project's calls, see README.
package com.inet.taskplanner.server.api.action;

import java.util.Map;

/**
 * The action part of a task definition: its properties as the job editor saved them.
 */
public class ResultActionDefinition {
    private final Map<String, String> properties;

    /**
     * Creates the definition.
     * @param properties the properties
     */
    public ResultActionDefinition( Map<String, String> properties ) {
        this.properties = properties;
    }

    /**
     * Returns the properties.
     * @return the properties (raw: the callers read them as String or Object values)
     */
    @SuppressWarnings( "rawtypes" )
    public Map getProperties() {
        return properties;
    }
}
