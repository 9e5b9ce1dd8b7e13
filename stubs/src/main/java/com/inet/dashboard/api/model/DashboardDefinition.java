// Stands in for the host platform (com.inet.dashboard.api.model); written from the project's calls, see README.
package com.inet.dashboard.api.model;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.Hash;
import java.util.List;
import java.util.Map;

/**
 * A dashboard: its id, title and widgets (the other values are kept by the host only).
 */
public class DashboardDefinition {

    private final GUID                            id;

    private final String                          title;

    private final List<DashboardWidgetDefinition> widgets;

    public DashboardDefinition( GUID id, String title, String description, String owner, String color, String textColor, List<DashboardWidgetDefinition> widgets, Map<Hash, Boolean> editAccess, Object arg9, Object arg10 ) {
        this.id = id;
        this.title = title;
        this.widgets = widgets;
    }

    /** @return the id (host-internal) */
    public GUID getId() {
        return id;
    }

    /** @return the title (host-internal) */
    public String getTitle() {
        return title;
    }

    /** @return the widgets (host-internal) */
    public List<DashboardWidgetDefinition> getWidgets() {
        return widgets;
    }
}
