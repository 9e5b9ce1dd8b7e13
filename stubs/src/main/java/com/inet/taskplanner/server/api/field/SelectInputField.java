// Stands in for the host platform (com.inet.taskplanner.server.api.field); written from the project's calls, see README.
package com.inet.taskplanner.server.api.field;

/**
 * Stand-in for the host platform type SelectInputField.
 */
public class SelectInputField<T> extends Field {
    public SelectInputField( String key, String label, int arg ) {
    }

    public void setAllowCustomValues( boolean allow ) {
    }

    public void setValue( String value ) {
    }

    public void setDisplay( String display ) {
    }
}
