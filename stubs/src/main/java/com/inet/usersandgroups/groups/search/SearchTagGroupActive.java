// Stands in for the host platform (com.inet.usersandgroups.groups.search); written from the project's calls, see README.
package com.inet.usersandgroups.groups.search;

/**
 * Stand-in for the host platform type SearchTagGroupActive.
 */
public class SearchTagGroupActive {
    public static String valueAsString( boolean active ) {
        return null;
    }
}
