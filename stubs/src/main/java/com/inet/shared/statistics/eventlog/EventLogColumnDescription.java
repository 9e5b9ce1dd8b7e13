// Stands in for the host platform (com.inet.shared.statistics.eventlog); written from the project's calls, see README.
package com.inet.shared.statistics.eventlog;

import com.inet.classloader.I18nMessages;
import com.inet.shared.statistics.api.table.TableData;
import java.util.Map;

/**
 * A column of an event log view: the message key of its title and the index of the entry value it shows (see
 * {@link com.inet.logging.EventLog}).
 */
public class EventLogColumnDescription {

    private final String key;

    private final int    index;

    /**
     * Creates the column.
     * @param messages the texts of the title
     * @param key the message key of the title
     * @param type the column type, not used by this stand-in
     * @param index the index of the entry value shown
     */
    public EventLogColumnDescription( I18nMessages messages, String key, int type, int index ) {
        this.key = key;
        this.index = index;
    }

    /**
     * Returns the message key of the title.
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the cell of an entry: the value at the column's index as value and text.
     * @param values the values of the entry
     * @param additionalProperties properties of the view, not used here
     * @return the cell
     */
    public TableData.TableCell<?> getCellValue( String[] values, Map<String, Object> additionalProperties ) {
        String value = index < values.length ? values[index] : null;
        return new TableData.TableCell<>( value, value, null );
    }
}
