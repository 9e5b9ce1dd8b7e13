// Stands in for the host platform (com.inet.setupwizard.basicsteps); written from the project's calls, see README.
package com.inet.setupwizard.basicsteps;

import com.inet.setupwizard.api.SetupStep;

/**
 * Stand-in for the host platform type UserManagerWait.
 */
public class UserManagerWait {
    public static void waitForUserManagerVeto( Object progressListener, SetupStep<?> step ) {
    }
}
