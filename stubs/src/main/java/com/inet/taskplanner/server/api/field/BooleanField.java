// Stands in for the host platform (com.inet.taskplanner.server.api.field); written from the project's calls, see README.
package com.inet.taskplanner.server.api.field;

/**
 * Stand-in for the host platform type BooleanField.
 */
public class BooleanField extends Field {
    public BooleanField( String key, String label ) {
    }
}
