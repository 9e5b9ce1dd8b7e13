// Stands in for the host platform (com.inet.permissions); written from the project's calls, see README.
package com.inet.permissions;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Answers whether users hold permissions: their own ones and those of their groups; "*" means all, and the
 * privileged account holds all.
 */
public class SystemPermissionChecker {

    private static final Permission ALL = Permission.valueOfExistingOrCreate( "*" );

    /**
     * Whether the current user holds any of the permissions.
     * @param permissions the permissions
     * @return true if so
     */
    public static boolean checkAccess( Permission... permissions ) {
        return hasAnyPermission( UserManager.getInstance().getCurrentUserAccountID(), permissions );
    }

    /**
     * Whether a user holds any of the permissions.
     * @param account the user, may be null
     * @param permissions the permissions
     * @return true if so
     */
    public static boolean hasAnyPermission( UserAccount account, Permission... permissions ) {
        return account != null && hasAnyPermission( account.getID(), permissions );
    }

    /**
     * Whether a user holds any of the permissions.
     * @param accountId the id of the user, may be null
     * @param permissions the permissions
     * @return true if so
     */
    public static boolean hasAnyPermission( GUID accountId, Permission... permissions ) {
        if( accountId == null ) {
            return false;
        }
        if( accountId.equals( UserManager.PRIVILEGED_ACCOUNT_ID ) ) {
            return true;
        }
        UserAccount account = UserManager.getInstance().getUserAccount( accountId );
        if( account == null ) {
            return false;
        }
        Set<Permission> held = new HashSet<>( account.getPermissions() );
        for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( accountId ) ) {
            held.addAll( group.getPermissions() );
        }
        if( held.contains( ALL ) ) {
            return true;
        }
        for( Permission permission : permissions ) {
            if( held.contains( permission ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the current user is an administrator: holds "*" or is the privileged account.
     * @return true if so
     */
    public static boolean isAdministrator() {
        return hasAnyPermission( UserManager.getInstance().getCurrentUserAccountID() );
    }
}
