// Stands in for the host platform (com.inet.shared.statistics.api.table); written from the project's calls, see README.
package com.inet.shared.statistics.api.table;

/**
 * Stand-in for the host platform type TableData.
 */
public class TableData {
    /**
     * A cell of a statistics table: its value, the text shown and an optional link.
     * @param <T> the value type
     */
    public static class TableCell<T> {

        private final T      value;

        private final String text;

        private final String url;

        /**
         * Creates the cell.
         * @param value the value, used to sort
         * @param text the text shown
         * @param url the link of the text, or null
         */
        public TableCell( T value, String text, String url ) {
            this.value = value;
            this.text = text;
            this.url = url;
        }

        /**
         * @return the value
         */
        public T getValue() {
            return value;
        }

        /**
         * @return the text shown
         */
        public String getText() {
            return text;
        }

        /**
         * @return the link, or null
         */
        public String getUrl() {
            return url;
        }
    }
}
