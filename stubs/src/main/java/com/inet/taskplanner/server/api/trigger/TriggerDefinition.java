// Stands in for the host platform (com.inet.taskplanner.server.api.trigger); written from the project's calls, see README.
package com.inet.taskplanner.server.api.trigger;

/**
 * Stand-in for the host platform type TriggerDefinition.
 */
public class TriggerDefinition {
    public String getProperty( String key ) {
        return null;
    }
}
