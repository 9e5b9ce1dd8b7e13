// Stands in for the host platform (com.inet.usersandgroups.api.user); written from the project's calls, see README.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

/**
 * Stand-in for the host platform type UserAccountScope.
 */
public class UserAccountScope implements AutoCloseable {
    public static UserAccountScope create( GUID userId ) {
        return null;
    }

    public static UserAccountScope createPrivileged() {
        return null;
    }

    public void close() {
    }
}
