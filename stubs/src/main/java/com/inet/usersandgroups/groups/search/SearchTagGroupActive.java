// Stands in for the host platform (com.inet.usersandgroups.groups.search); written from the project's calls, see README.
package com.inet.usersandgroups.groups.search;

/**
 * The "active" tag of the groups search index.
 */
public class SearchTagGroupActive {

    /**
     * Returns the indexed value of the active state.
     * @param active the state
     * @return "true" or "false"
     */
    public static String valueAsString( boolean active ) {
        return String.valueOf( active );
    }
}
