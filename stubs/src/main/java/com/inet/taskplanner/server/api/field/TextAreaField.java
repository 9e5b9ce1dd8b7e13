// Stands in for the host platform (com.inet.taskplanner.server.api.field); written from the project's calls, see README.
package com.inet.taskplanner.server.api.field;

/**
 * Stand-in for the host platform type TextAreaField.
 */
public class TextAreaField extends Field {
    public TextAreaField( String key, String label ) {
    }
}
