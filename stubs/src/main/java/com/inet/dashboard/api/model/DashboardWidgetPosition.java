// Stands in for the host platform (com.inet.dashboard.api.model); written from the project's calls, see README.
package com.inet.dashboard.api.model;

/**
 * Stand-in for the host platform type DashboardWidgetPosition.
 */
public class DashboardWidgetPosition {
    public DashboardWidgetPosition( int x, int y, int width, int height ) {
    }
}
