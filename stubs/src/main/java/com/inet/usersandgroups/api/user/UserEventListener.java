// Stands in for the host platform (com.inet.usersandgroups.api.user); written from the project's calls, see README.
package com.inet.usersandgroups.api.user;

/**
 * Is told of changes of the user accounts; registered as extension.
 */
public interface UserEventListener {

    /**
     * Called after a user account was deleted.
     * @param account the deleted account
     */
    void userAccountDeleted( UserAccount account );
}
