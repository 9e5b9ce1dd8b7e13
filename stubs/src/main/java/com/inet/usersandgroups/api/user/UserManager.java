// Stands in for the host platform (com.inet.usersandgroups.api.user); written from the project's calls, see README.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.search.index.IndexSearchEngine;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Stand-in for the host platform type UserManager.
 */
public class UserManager {
    public static GUID PRIVILEGED_ACCOUNT_ID;

    public static UserManager getInstance() {
        return null;
    }

    public GUID getCurrentUserAccountID() {
        return null;
    }

    public UserAccount getCurrentUserAccount() {
        return null;
    }

    public UserAccount getUserAccount( GUID id ) {
        return null;
    }

    public IndexSearchEngine<GUID> getSearchEngine() {
        return null;
    }

    public InputStream getBinaryData( GUID userId, BinaryDataKey key ) throws IOException {
        return null;
    }

    public void updateUserPermissions( GUID userId, Set<Permission> grant, Set<Permission> revoke ) {
    }
}
