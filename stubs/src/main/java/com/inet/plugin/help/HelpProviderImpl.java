// Stands in for the host platform (com.inet.plugin.help); written from the project's calls, see README.
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/**
 * Offers a help section to the users with the given permissions; the stand-in only keeps it.
 */
public abstract class HelpProviderImpl {

    private final String       key;

    private final int          sortOrder;

    private final Permission[] permissions;

    /**
     * Creates the provider.
     * @param key the help key
     * @param sortOrder the position in the help
     * @param permissions the permissions a user needs, any of them
     */
    public HelpProviderImpl( String key, int sortOrder, Permission... permissions ) {
        this( key, sortOrder, false, permissions );
    }

    /**
     * Creates the provider.
     * @param key the help key
     * @param sortOrder the position in the help
     * @param arg a flag of the host, not used by the stand-in
     * @param permissions the permissions a user needs
     */
    public HelpProviderImpl( String key, int sortOrder, boolean arg, Permission... permissions ) {
        this.key = key;
        this.sortOrder = sortOrder;
        this.permissions = permissions;
    }

    /**
     * Returns the help key.
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the position in the help.
     * @return the sort order
     */
    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * Returns the permissions a user needs.
     * @return the permissions
     */
    public Permission[] getPermissions() {
        return permissions;
    }
}
