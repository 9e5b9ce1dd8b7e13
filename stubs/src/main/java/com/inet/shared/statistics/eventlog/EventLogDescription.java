// Stands in for the host platform (com.inet.shared.statistics.eventlog); written from the project's calls, see README.
package com.inet.shared.statistics.eventlog;

import com.inet.logging.EventLog;
import com.inet.shared.statistics.api.table.TableData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Describes how the statistics show the event log of the same name: its title and columns.
 */
public abstract class EventLogDescription {

    private static final String[] COLUMNS = { "time", "source", "user", "event", "message", "data" };

    /**
     * Returns the name, the same as that of the event log described.
     * @return the name
     */
    public String getExtensionName() {
        return null;
    }

    /**
     * Returns the title of the view.
     * @return the title
     */
    public String getTitle() {
        return null;
    }

    /**
     * Returns the columns; by default one for each value every event log entry has.
     * @return a new mutable list
     */
    protected List<EventLogColumnDescription> getColumns() {
        List<EventLogColumnDescription> columns = new ArrayList<>();
        for( int i = 0; i < COLUMNS.length; i++ ) {
            columns.add( new EventLogColumnDescription( null, "statistics.entry.eventlog." + COLUMNS[i], 0, i ) );
        }
        return columns;
    }

    /**
     * Returns the view of the event log: a row of cells per entry, oldest first (host-internal).
     * @return the rows
     */
    public List<List<TableData.TableCell<?>>> getRows() {
        List<EventLogColumnDescription> columns = getColumns();
        List<List<TableData.TableCell<?>>> rows = new ArrayList<>();
        for( String[] entry : EventLog.getEntries( getExtensionName() ) ) {
            List<TableData.TableCell<?>> row = new ArrayList<>();
            for( EventLogColumnDescription column : columns ) {
                row.add( column.getCellValue( entry, new HashMap<>() ) );
            }
            rows.add( row );
        }
        return rows;
    }
}
