// Stands in for the host platform (com.inet.usersandgroups); written from the project's calls, see README.
package com.inet.usersandgroups;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

/**
 * Constants of users and groups.
 */
public class UsersAndGroups {

    /**
     * The group every user is a member of.
     */
    public static final GUID       GROUPID_ALLUSERS                          = GUID.valueOf( "groupallusers" );

    /**
     * The group of the administrators.
     */
    public static final GUID       GROUPID_ADMIN                             = GUID.valueOf( "groupadministrators" );

    /**
     * The permission to manage users and groups.
     */
    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN = Permission.valueOfExistingOrCreate( "usersandgroupsmanager" );

    /**
     * The field of the first name, see UserAccount.getValue.
     */
    public static final Object     FIELD_FIRSTNAME                           = "firstname";

    /**
     * Returns the name of a group to show.
     * @param group the group
     * @return the display name
     */
    public static String getFullGroupDisplayName( UserGroupInfo group ) {
        return group.getDisplayName();
    }
}
