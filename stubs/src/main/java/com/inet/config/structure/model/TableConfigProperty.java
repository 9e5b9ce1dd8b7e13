// Stands in for the host platform (com.inet.config.structure.model); written from the project's calls, see README.
package com.inet.config.structure.model;

import java.util.List;

/**
 * Stand-in for the host platform type TableConfigProperty.
 */
public class TableConfigProperty extends ConfigProperty {
    public TableConfigProperty( int sortOrder, String key, String type, String displayName, String value, List<String[]> rows, ConfigProperty[] columns, ConfigAction[] actions, int[] columnWidths ) {
        super( sortOrder, key, type, displayName, value, null, null );
    }

    public void setSortable( boolean sortable ) {
    }
}
