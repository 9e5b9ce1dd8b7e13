// Stands in for the host platform (com.inet.dashboard.api.model); written from the project's calls, see README.
package com.inet.dashboard.api.model;

import com.inet.id.GUID;
import java.util.HashMap;
import java.util.Map;

/**
 * A widget placed on a dashboard: its id, the extension name of its widget, its place and its settings.
 */
public class DashboardWidgetDefinition {

    private final GUID                    id;

    private final String                  widgetExtension;

    private final DashboardWidgetPosition position;

    private final Map<String, Object>     settings;

    /**
     * Creates the definition.
     * @param id the id
     * @param widgetExtension the extension name of the widget
     * @param position the place on the dashboard
     * @param settings the settings, e.g. "representation"; copied
     */
    public DashboardWidgetDefinition( GUID id, String widgetExtension, DashboardWidgetPosition position, Map<String, ?> settings ) {
        this.id = id;
        this.widgetExtension = widgetExtension;
        this.position = position;
        this.settings = settings == null ? new HashMap<>() : new HashMap<>( settings );
    }

    /**
     * Returns the id.
     * @return the id
     */
    public GUID getID() {
        return id;
    }

    /**
     * Returns the settings.
     * @return the settings, not null
     */
    public Map<String, Object> getSettings() {
        return settings;
    }
}
