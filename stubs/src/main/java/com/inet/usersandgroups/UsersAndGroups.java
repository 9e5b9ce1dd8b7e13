// Stands in for the host platform (com.inet.usersandgroups); written from the project's calls, see README.
package com.inet.usersandgroups;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

/**
 * Stand-in for the host platform type UsersAndGroups.
 */
public class UsersAndGroups {
    public static GUID GROUPID_ALLUSERS;

    public static GUID GROUPID_ADMIN;

    public static Permission PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN;

    public static Object FIELD_FIRSTNAME;

    public static String getFullGroupDisplayName( UserGroupInfo group ) {
        return null;
    }
}
