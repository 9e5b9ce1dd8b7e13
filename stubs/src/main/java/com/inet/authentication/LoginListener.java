// Stands in for the host platform (com.inet.authentication); written from the project's calls, see README.
package com.inet.authentication;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Stand-in for the host platform type LoginListener.
 */
public interface LoginListener {
    void userLoggedIn( UserAccount account, LoginProcessor login );

    void userLoggedOut( UserAccount account );
}
