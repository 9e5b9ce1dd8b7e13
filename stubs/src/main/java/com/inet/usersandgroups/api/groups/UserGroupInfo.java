// Stands in for the host platform (com.inet.usersandgroups.api.groups); written from the project's calls, see README.
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import java.util.Set;

/**
 * Stand-in for the host platform type UserGroupInfo.
 */
public class UserGroupInfo {
    public GUID getID() {
        return null;
    }

    public String getDisplayName() {
        return null;
    }

    public Set<GUID> getMemberIDs() {
        return null;
    }

    public Set<Permission> getPermissions() {
        return null;
    }
}
