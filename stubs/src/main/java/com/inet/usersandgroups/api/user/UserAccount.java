// Stands in for the host platform (com.inet.usersandgroups.api.user); written from the project's calls, see README.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;
import java.util.List;

/**
 * Stand-in for the host platform type UserAccount.
 */
public class UserAccount {
    public GUID getID() {
        return null;
    }

    public String getDisplayName() {
        return null;
    }

    public boolean isActive() {
        return false;
    }

    public UserAccountType getAccountType() {
        return null;
    }

    public List<?> getLoginSettingsFor( String provider ) {
        return null;
    }

    public Object getValue( Object field ) {
        return null;
    }
}
