// Stands in for the host platform (com.inet.taskplanner.server.api.action); written from the project's calls, see README.
package com.inet.taskplanner.server.api.action;

import java.util.Map;

/**
 * Stand-in for the host platform type ResultActionDefinition.
 */
public class ResultActionDefinition {
    public Map getProperties() {
        return null;
    }
}
