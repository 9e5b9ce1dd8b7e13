package com.inet.cowork.server;

import com.inet.cowork.api.CoWorkManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;

import javax.annotation.Nonnull;

/**
 * User account listener to start the cleanup of deleted user accounts
 */
public class CoWorkUserEventListener extends UserEventAdapter {

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountDeleted( @Nonnull UserAccount userInfo )
    {
        // Runs on every user account deletion, so the CoWork data of that user is cleaned up.
        CoWorkManager.getInstance().cleanUpDeletedUser( userInfo );
    }
}
