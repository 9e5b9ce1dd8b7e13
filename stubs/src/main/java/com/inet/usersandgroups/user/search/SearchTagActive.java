// Stands in for the host platform (com.inet.usersandgroups.user.search); written from the project's calls, see README.
package com.inet.usersandgroups.user.search;

/**
 * Stand-in for the host platform type SearchTagActive.
 */
public class SearchTagActive {
    public static String valueAsString( boolean active ) {
        return null;
    }
}
