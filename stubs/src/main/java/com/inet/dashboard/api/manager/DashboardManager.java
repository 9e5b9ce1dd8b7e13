// Stands in for the host platform (com.inet.dashboard.api.manager); written from the project's calls, see README.
package com.inet.dashboard.api.manager;

import com.inet.dashboard.api.model.DashboardDefinition;

/**
 * Stand-in for the host platform type DashboardManager.
 */
public class DashboardManager {
    public static DashboardManager getInstance() {
        return null;
    }

    public void save( DashboardDefinition dashboard ) {
    }
}
