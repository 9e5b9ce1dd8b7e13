// Stands in for the host platform (com.inet.permissions); written from the project's calls, see README.
package com.inet.permissions;

/**
 * Registers the permissions of the plugins.
 */
public class SystemPermissionManager {

    /**
     * Registers a permission.
     * @param key the key
     * @param category the category in the permission list (not shown by this stand-in)
     * @param parentKey the key of the parent permission, may be null
     * @param sortOrder the order in the permission list
     * @param arg a flag of the host's permission list
     * @param owner the class of the plugin
     * @return the permission of the key
     */
    public static Permission add( String key, String category, String parentKey, int sortOrder, boolean arg, Class<?> owner ) {
        return Permission.valueOfExistingOrCreate( key );
    }
}
