// Stands in for the host platform (com.inet.usersandgroupsmanager.api); written from the project's calls, see README.
package com.inet.usersandgroupsmanager.api;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Stand-in for the host platform type UserDeletionMessageProvider.
 */
public interface UserDeletionMessageProvider {
    String getMessage( UserAccount account );
}
