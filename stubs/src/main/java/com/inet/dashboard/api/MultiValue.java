// Stands in for the host platform (com.inet.dashboard.api); written from the project's calls, see README.
package com.inet.dashboard.api;

import java.util.List;

/**
 * Stand-in for the host platform type MultiValue.
 */
public class MultiValue {
    public MultiValue() {
    }

    public void addName( String name ) {
    }

    public void addRow() {
    }

    public void addRow( String category, String color ) {
    }

    public void addValue( Object value ) {
    }

    public void addValue( String value, String label ) {
    }

    public List<String> getCategory() {
        return null;
    }

    public List<MultiValue.Row> getRows() {
        return null;
    }

    public void setStatusMessage( String message ) {
    }

    public void setValueFormat( String format ) {
    }

    /**
     * Stand-in for the host platform type MultiValue.Row.
     */
    public static class Row {
        public List<Object> getValues() {
            return null;
        }
    }
}
