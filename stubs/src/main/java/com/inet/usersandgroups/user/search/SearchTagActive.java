// Stands in for the host platform (com.inet.usersandgroups.user.search); written from the project's calls, see README.
package com.inet.usersandgroups.user.search;

/**
 * The "active" tag of the users search index.
 */
public class SearchTagActive {

    /**
     * Returns the indexed value of the active state.
     * @param active the state
     * @return "true" or "false"
     */
    public static String valueAsString( boolean active ) {
        return String.valueOf( active );
    }
}
