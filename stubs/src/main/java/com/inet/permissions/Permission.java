// Stands in for the host platform (com.inet.permissions); written from the project's calls, see README.
package com.inet.permissions;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A permission, identified by its key. The key "*" stands for all permissions (an administrator).
 */
public class Permission {

    private static final Map<String, Permission> KNOWN = new ConcurrentHashMap<>();

    /**
     * The permission to change the server configuration.
     */
    public static final Permission CONFIGURATION = valueOfExistingOrCreate( "configuration" );

    private final String key;

    private Permission( String key ) {
        this.key = key;
    }

    /**
     * Returns the permission of a key, created on the first request.
     * @param key the key
     * @return the permission
     */
    public static Permission valueOfExistingOrCreate( String key ) {
        return KNOWN.computeIfAbsent( key, Permission::new );
    }

    /**
     * Returns every permission known so far (host-internal: the user and group search index lists them for "*").
     * @return the permissions
     */
    public static Collection<Permission> values() {
        return Collections.unmodifiableCollection( KNOWN.values() );
    }

    /**
     * Returns the key.
     * @return the key
     */
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof Permission && ((Permission)obj).key.equals( key );
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
