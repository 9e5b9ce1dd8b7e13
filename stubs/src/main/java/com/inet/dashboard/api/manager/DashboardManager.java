// Stands in for the host platform (com.inet.dashboard.api.manager); written from the project's calls, see README.
package com.inet.dashboard.api.manager;

import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.id.GUID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dashboards, kept in memory by their id.
 */
public class DashboardManager {

    private static final DashboardManager INSTANCE = new DashboardManager();

    private final Map<GUID, DashboardDefinition> dashboards = new ConcurrentHashMap<>();

    /**
     * Returns the instance.
     * @return the instance
     */
    public static DashboardManager getInstance() {
        return INSTANCE;
    }

    /**
     * Saves a dashboard, replacing the one of the same id.
     * @param dashboard the dashboard
     */
    public void save( DashboardDefinition dashboard ) {
        dashboards.put( dashboard.getId(), dashboard );
    }

    /**
     * Returns a saved dashboard (host-internal).
     * @param id the id
     * @return the dashboard or null
     */
    public DashboardDefinition getDashboard( GUID id ) {
        return dashboards.get( id );
    }
}
