// Stands in for the host platform (com.inet.permissions); written from the project's calls, see README.
package com.inet.permissions;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Stand-in for the host platform type SystemPermissionChecker.
 */
public class SystemPermissionChecker {
    public static boolean checkAccess( Permission... permissions ) {
        return false;
    }

    public static boolean hasAnyPermission( UserAccount account, Permission... permissions ) {
        return false;
    }

    public static boolean hasAnyPermission( GUID accountId, Permission... permissions ) {
        return false;
    }

    public static boolean isAdministrator() {
        return false;
    }
}
