// Stands in for the host platform (com.inet.usersandgroups.api.groups); written from the project's calls, see README.
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.permissions.Permission;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A group of users (see {@link UserGroupManager}).
 */
public class UserGroupInfo {

    private final GUID            id;

    private final String          displayName;

    final Set<GUID>               members     = ConcurrentHashMap.newKeySet();

    final Set<Permission>         permissions = ConcurrentHashMap.newKeySet();

    UserGroupInfo( GUID id, String displayName ) {
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * Returns the id.
     * @return the id
     */
    public GUID getID() {
        return id;
    }

    /**
     * Returns the display name.
     * @return the name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the ids of the members.
     * @return a read-only view
     */
    public Set<GUID> getMemberIDs() {
        return Collections.unmodifiableSet( members );
    }

    /**
     * Returns the permissions the group gives its members.
     * @return a read-only view
     */
    public Set<Permission> getPermissions() {
        return Collections.unmodifiableSet( permissions );
    }
}
