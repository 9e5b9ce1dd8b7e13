// Stands in for the host platform (com.inet.dashboard.api); written from the project's calls, see README.
package com.inet.dashboard.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a chart or table widget: the names along the category axis and rows of values, one value per name.
 */
public class MultiValue {

    private final List<String>         category = new ArrayList<>();

    private final List<MultiValue.Row> rows     = new ArrayList<>();

    private String                     valueFormat;

    private String                     statusMessage;

    /**
     * Creates empty values.
     */
    public MultiValue() {
    }

    /**
     * Adds a name to the category axis.
     * @param name the name
     */
    public void addName( String name ) {
        category.add( name );
    }

    /**
     * Adds a row without label; the values added next go to it.
     */
    public void addRow() {
        addRow( null, null );
    }

    /**
     * Adds a row; the values added next go to it.
     * @param category the label of the row
     * @param color the color, null for the default
     */
    public void addRow( String category, String color ) {
        rows.add( new Row( category, color ) );
    }

    /**
     * Adds a value to the last row.
     * @param value a number or text
     */
    public void addValue( Object value ) {
        addValue( value, null );
    }

    /**
     * Adds a value with a label to the last row.
     * @param value the value
     * @param label the label shown for it
     */
    public void addValue( String value, String label ) {
        addValue( (Object)value, label );
    }

    private void addValue( Object value, String label ) {
        if( rows.isEmpty() ) {
            addRow();
        }
        Row row = rows.get( rows.size() - 1 );
        row.values.add( value );
        row.labels.add( label );
    }

    /**
     * Returns the names of the category axis.
     * @return the live list
     */
    public List<String> getCategory() {
        return category;
    }

    /**
     * Returns the rows.
     * @return the live list
     */
    public List<MultiValue.Row> getRows() {
        return rows;
    }

    /**
     * Sets a message shown instead of or beside the values.
     * @param message the message
     */
    public void setStatusMessage( String message ) {
        statusMessage = message;
    }

    /**
     * Sets how a value is shown, e.g. "{value} MB".
     * @param format the format
     */
    public void setValueFormat( String format ) {
        valueFormat = format;
    }

    /**
     * A row of values, one per name of the category axis.
     */
    public static class Row {

        private final String       category;

        private final String       color;

        private final List<Object> values = new ArrayList<>();

        private final List<String> labels = new ArrayList<>();

        private Row( String category, String color ) {
            this.category = category;
            this.color = color;
        }

        /**
         * Returns the values.
         * @return the live list
         */
        public List<Object> getValues() {
            return values;
        }

        /**
         * Returns the labels of the values, null for a value without label (host-internal).
         * @return the live list
         */
        public List<String> getLabels() {
            return labels;
        }
    }
}
