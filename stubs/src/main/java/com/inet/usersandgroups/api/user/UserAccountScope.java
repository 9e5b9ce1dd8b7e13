// Stands in for the host platform (com.inet.usersandgroups.api.user); written from the project's calls, see README.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

/**
 * Makes a user the current user of this thread until {@link #close()}; scopes nest.
 */
public class UserAccountScope implements AutoCloseable {

    private final int depth;

    private UserAccountScope( int depth ) {
        this.depth = depth;
    }

    /**
     * Makes a user the current user.
     * @param userId the user, null for none
     * @return the scope to close
     */
    public static UserAccountScope create( GUID userId ) {
        return new UserAccountScope( UserManager.push( userId ) );
    }

    /**
     * Makes the privileged account, which holds all permissions, the current user.
     * @return the scope to close
     */
    public static UserAccountScope createPrivileged() {
        return create( UserManager.PRIVILEGED_ACCOUNT_ID );
    }

    /**
     * Restores the current user from before this scope.
     */
    @Override
    public void close() {
        UserManager.restore( depth );
    }
}
