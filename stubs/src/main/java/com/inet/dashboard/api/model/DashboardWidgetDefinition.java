// Stands in for the host platform (com.inet.dashboard.api.model); written from the project's calls, see README.
package com.inet.dashboard.api.model;

import com.inet.id.GUID;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform type DashboardWidgetDefinition.
 */
public class DashboardWidgetDefinition {
    private final GUID                id;

    private final Map<String, Object> settings;

    public DashboardWidgetDefinition( GUID id, String widgetExtension, DashboardWidgetPosition position, Map<String, ?> settings ) {
        this.id = id;
        this.settings = settings == null ? new HashMap<>() : new HashMap<>( settings );
    }

    /**
     * Returns the id of the widget on its dashboard.
     * @return the id
     */
    public GUID getID() {
        return id;
    }

    /**
     * Returns the settings of the widget, e.g. "representation".
     * @return the settings
     */
    public Map<String, Object> getSettings() {
        return settings;
    }
}
