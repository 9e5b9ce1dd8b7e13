// Stands in for the host platform (com.inet.shared.statistics.eventlog); written from the project's calls, see README.
package com.inet.shared.statistics.eventlog;

import java.util.List;

/**
 * Stand-in for the host platform type EventLogDescription.
 */
public abstract class EventLogDescription {
    public String getExtensionName() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    protected List<EventLogColumnDescription> getColumns() {
        return null;
    }
}
