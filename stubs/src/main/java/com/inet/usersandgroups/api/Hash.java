// Stands in for the host platform (com.inet.usersandgroups.api); written from the project's calls, see README.
package com.inet.usersandgroups.api;

import com.inet.id.GUID;

/**
 * Stand-in for the host platform type Hash.
 */
public class Hash {
    public static Hash forGroup( GUID groupId ) {
        return null;
    }

    public static Hash forUser( GUID userId ) {
        return null;
    }

    public com.inet.usersandgroups.api.ui.Type getType() {
        return null;
    }

    public GUID getId() {
        return null;
    }
}
