// Stands in for the host platform (com.inet.permissions); written from the project's calls, see README.
package com.inet.permissions;

/**
 * Stand-in for the host platform type SystemPermissionManager.
 */
public class SystemPermissionManager {
    public static Permission add( String key, String category, String parentKey, int sortOrder, boolean arg, Class<?> owner ) {
        return null;
    }
}
