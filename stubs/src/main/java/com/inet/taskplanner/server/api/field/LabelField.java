// Stands in for the host platform (com.inet.taskplanner.server.api.field); written from the project's calls, see README.
package com.inet.taskplanner.server.api.field;

/**
 * Stand-in for the host platform type LabelField.
 */
public class LabelField extends Field {
    public LabelField( String key, String label, String text ) {
    }
}
