// Stands in for the host platform (com.inet.usersandgroups.api.user); written from the project's calls, see README.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A user of the settings in force (see {@link UserManager}).
 */
public class UserAccount {

    private final GUID            id;

    private final String          displayName;

    private final Set<Permission> permissions = ConcurrentHashMap.newKeySet();

    private final UserAccountType type;

    UserAccount( GUID id, String displayName, Set<Permission> permissions ) {
        this( id, displayName, permissions, null );
    }

    /**
     * Creates an account; the type null takes it from the permissions (see {@link #getAccountType()}).
     */
    UserAccount( GUID id, String displayName, Set<Permission> permissions, UserAccountType type ) {
        this.id = id;
        this.displayName = displayName;
        this.permissions.addAll( permissions );
        this.type = type;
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
     * Whether the account may sign in.
     * @return always true
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Returns the type: the one given at creation, else Administrator for a holder of "*", else Standard.
     * @return the type
     */
    public UserAccountType getAccountType() {
        return type != null ? type : permissions.contains( Permission.valueOfExistingOrCreate( "*" ) ) ? UserAccountType.Administrator : UserAccountType.Standard;
    }

    /**
     * Returns the login settings of a login provider.
     * @param provider the provider
     * @return an empty list: the users of this stand-in sign in with a password only
     */
    public List<?> getLoginSettingsFor( String provider ) {
        return Collections.emptyList();
    }

    /**
     * Returns a field of the account.
     * @param field the field; only {@link UsersAndGroups#FIELD_FIRSTNAME} is known: the first word of the display name
     * @return the value or null
     */
    public Object getValue( Object field ) {
        return UsersAndGroups.FIELD_FIRSTNAME.equals( field ) ? displayName.trim().split( "\\s+" )[0] : null;
    }

    /**
     * Returns the permissions granted to the user directly (host-internal, for SystemPermissionChecker).
     * @return the live set of permissions
     */
    public Set<Permission> getPermissions() {
        return permissions;
    }
}
