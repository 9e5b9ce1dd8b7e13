// Stands in for the host platform (com.inet.dashboard.api); written from the project's calls, see README.
package com.inet.dashboard.api;

import com.inet.id.GUID;

/**
 * Stand-in for the host platform type ClientWidgetKey.
 */
public class ClientWidgetKey {
    public ClientWidgetKey( String clientID, GUID widgetID ) {
    }
}
