// Stands in for the host platform (com.inet.dashboard.api.model); written from the project's calls, see README.
package com.inet.dashboard.api.model;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.Hash;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform type DashboardDefinition.
 */
public class DashboardDefinition {
    public DashboardDefinition( GUID id, String title, String description, String owner, String color, String textColor, List<DashboardWidgetDefinition> widgets, Map<Hash, Boolean> editAccess, Object arg9, Object arg10 ) {
    }
}
