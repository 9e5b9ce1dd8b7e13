// Stands in for the host platform (com.inet.usersandgroups.api.groups); written from the project's calls, see README.
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.search.index.IndexSearchEngine;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host platform type UserGroupManager.
 */
public class UserGroupManager {
    public static UserGroupManager getInstance() {
        return null;
    }

    public UserGroupInfo getGroup( GUID id ) {
        return null;
    }

    public List<UserGroupInfo> getGroupsForUser( GUID userId ) {
        return null;
    }

    public List<UserGroupInfo> getGroupsForUser( GUID userId, boolean arg1, boolean arg2 ) {
        return null;
    }

    public Collection<UserGroupInfo> getAllGroups() {
        return null;
    }

    public IndexSearchEngine<GUID> getSearchEngine() {
        return null;
    }

    public void updateGroupPermissions( GUID groupId, Set<Permission> grant, Set<Permission> revoke ) {
    }
}
