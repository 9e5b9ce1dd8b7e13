// Stands in for the host platform (com.inet.usersandgroups.api); written from the project's calls, see README.
package com.inet.usersandgroups.api;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

/**
 * Names a user or a group.
 */
public class Hash {

    private final Type type;

    private final GUID id;

    private Hash( Type type, GUID id ) {
        this.type = type;
        this.id = id;
    }

    /**
     * Names a group.
     * @param groupId the group
     * @return the hash
     */
    public static Hash forGroup( GUID groupId ) {
        return new Hash( Type.group, groupId );
    }

    /**
     * Names a user.
     * @param userId the user
     * @return the hash
     */
    public static Hash forUser( GUID userId ) {
        return new Hash( Type.user, userId );
    }

    /**
     * Returns whether a user or a group is named.
     * @return the type
     */
    public Type getType() {
        return type;
    }

    /**
     * Returns the id of the user or group.
     * @return the id
     */
    public GUID getId() {
        return id;
    }
}
