// Stands in for the host platform (com.inet.dashboard.api); written from the project's calls, see README.
package com.inet.dashboard.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform type MultiValue.
 */
public class MultiValue {
    private final List<String> names = new ArrayList<>();

    private final List<Row>    rows  = new ArrayList<>();

    public MultiValue() {
    }

    /**
     * Adds the name of a column.
     * @param name the name
     */
    public void addName( String name ) {
        names.add( name );
    }

    /**
     * Returns the names of the columns (host-internal).
     * @return the names
     */
    public List<String> getNames() {
        return names;
    }

    /**
     * Starts a new row; the values added next go into it.
     */
    public void addRow() {
        rows.add( new Row() );
    }

    public void addRow( String category, String color ) {
    }

    public void addValue( Object value ) {
    }

    /**
     * Adds a value with the label to show for it to the last row.
     * @param value the value, e.g. the URL of an image
     * @param label the label
     */
    public void addValue( String value, String label ) {
        rows.get( rows.size() - 1 ).values.add( value );
        rows.get( rows.size() - 1 ).labels.add( label );
    }

    public List<String> getCategory() {
        return null;
    }

    /**
     * Returns the rows.
     * @return the rows
     */
    public List<MultiValue.Row> getRows() {
        return rows;
    }

    public void setStatusMessage( String message ) {
    }

    public void setValueFormat( String format ) {
    }

    /**
     * Stand-in for the host platform type MultiValue.Row.
     */
    public static class Row {
        private final List<Object> values = new ArrayList<>();

        private final List<String> labels = new ArrayList<>();

        /**
         * Returns the values of the row.
         * @return the values
         */
        public List<Object> getValues() {
            return values;
        }

        /**
         * Returns the labels of the values of the row, null for a value without label (host-internal).
         * @return the labels
         */
        public List<String> getLabels() {
            return labels;
        }
    }
}
