// Stands in for the host platform (com.inet.taskplanner.server.api.field); written from the project's calls, see README.
package com.inet.taskplanner.server.api.field;

/**
 * Stand-in for the host platform type TextField.
 */
public class TextField extends Field {
    public TextField( String key, String label ) {
    }
}
