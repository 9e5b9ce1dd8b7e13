// Stands in for the host platform (com.inet.dashboard.api); written from the project's calls, see README.
package com.inet.dashboard.api;

/**
 * Stand-in for the host platform type DashboardWidget.
 */
public interface DashboardWidget {

}
