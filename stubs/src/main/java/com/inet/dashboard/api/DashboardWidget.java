// Stands in for the host platform (com.inet.dashboard.api); written from the project's calls, see README.
package com.inet.dashboard.api;

import com.inet.dashboard.api.model.DashboardWidgetDefinition;

/**
 * A kind of widget the dashboards can show; the dashboard registers each shown widget with it.
 */
public interface DashboardWidget {

    /**
     * Returns the name the dashboards use for the widget.
     * @return the extension name
     */
    String getExtensionName();

    /**
     * Called when a client shows a widget of this kind; the widget then sends it values.
     * @param clientID the client, the polling id of its WebSocket connection
     * @param definition the widget on the dashboard
     */
    void register( String clientID, DashboardWidgetDefinition definition );

    /**
     * Called when a client no longer shows a widget of this kind.
     * @param clientID the client
     * @param definition the widget on the dashboard
     */
    void unregister( String clientID, DashboardWidgetDefinition definition );
}
