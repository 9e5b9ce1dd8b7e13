// Stands in for the host platform (com.inet.shared.statistics.eventlog); written from the project's calls, see README.
package com.inet.shared.statistics.eventlog;

import com.inet.classloader.I18nMessages;
import com.inet.shared.statistics.api.table.TableData;
import java.util.Map;

/**
 * Stand-in for the host platform type EventLogColumnDescription.
 */
public class EventLogColumnDescription {
    public EventLogColumnDescription( I18nMessages messages, String key, int width, int type ) {
    }

    public String getKey() {
        return null;
    }

    public TableData.TableCell<?> getCellValue( String[] values, Map<String, Object> additionalProperties ) {
        return null;
    }
}
