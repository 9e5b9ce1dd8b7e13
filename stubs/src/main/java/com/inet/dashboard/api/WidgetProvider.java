// Stands in for the host platform (com.inet.dashboard.api); written from the project's calls, see README.
package com.inet.dashboard.api;

import java.util.List;

/**
 * Stand-in for the host platform type WidgetProvider: a plugin's source of dashboard widgets.
 */
public interface WidgetProvider {

    /**
     * Returns the widgets this provider offers to the dashboard.
     * @return the widgets
     */
    List<DashboardWidget> getWidgets();
}
