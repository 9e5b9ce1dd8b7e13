// Stands in for the host platform (com.inet.taskplanner.server.api.action); written from the project's calls, see README.
package com.inet.taskplanner.server.api.action;

import java.util.Map;

/**
 * Stand-in for the host platform type PlaceholderResolver.
 */
public class PlaceholderResolver {
    public PlaceholderResolver( String text ) {
    }

    public PlaceholderResolver addMetaData( Map<String, String> data ) {
        return null;
    }

    public String resolve() {
        return null;
    }
}
