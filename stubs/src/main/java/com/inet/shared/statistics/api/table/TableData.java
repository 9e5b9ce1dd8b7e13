// Stands in for the host platform (com.inet.shared.statistics.api.table); written from the project's calls, see README.
package com.inet.shared.statistics.api.table;

/**
 * Stand-in for the host platform type TableData.
 */
public class TableData {
    /**
     * Stand-in for the host platform type TableData.TableCell.
     */
    public static class TableCell<T> {
        public TableCell( T value, String text, String url ) {
        }
    }
}
