// Stands in for the host platform (com.inet.authentication); written from the project's calls, see README.
package com.inet.authentication;

import com.inet.permissions.Permission;

/**
 * Thrown when the current user may not access something (answered 403).
 */
public class AccessForbiddenException extends RuntimeException {

    /**
     * Creates the exception.
     */
    public AccessForbiddenException() {
    }

    /**
     * Creates the exception.
     * @param message the message
     */
    public AccessForbiddenException( String message ) {
        super( message );
    }

    /**
     * Creates the exception for a missing permission.
     * @param permission the permission
     */
    public AccessForbiddenException( Permission permission ) {
        super( "Missing permission: " + permission );
    }
}
