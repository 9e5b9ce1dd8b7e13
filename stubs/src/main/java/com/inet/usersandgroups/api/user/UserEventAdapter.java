// Stands in for the host platform (com.inet.usersandgroups.api.user); written from the project's calls, see README.
package com.inet.usersandgroups.api.user;

/**
 * Stand-in for the host platform type UserEventAdapter.
 */
public abstract class UserEventAdapter implements UserEventListener {
    public void userAccountDeleted( UserAccount account ) {
    }
}
