// Stands in for the host platform (com.inet.dashboard.api.model); written from the project's calls, see README.
package com.inet.dashboard.api.model;

import com.inet.id.GUID;
import java.util.Map;

/**
 * Stand-in for the host platform type DashboardWidgetDefinition.
 */
public class DashboardWidgetDefinition {
    public DashboardWidgetDefinition( GUID id, String widgetExtension, DashboardWidgetPosition position, Map<String, ?> settings ) {
    }

    public GUID getID() {
        return null;
    }

    public Map<String, Object> getSettings() {
        return null;
    }
}
