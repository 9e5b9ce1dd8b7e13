// Stands in for the host platform (com.inet.permissions); written from the project's calls, see README.
package com.inet.permissions;

/**
 * Stand-in for the host platform type Permission.
 */
public class Permission {
    public static Permission CONFIGURATION;

    public static Permission valueOfExistingOrCreate( String key ) {
        return null;
    }

    public String getKey() {
        return null;
    }
}
