// Stands in for the host platform (com.inet.authentication); written from the project's calls, see README.
package com.inet.authentication;

import com.inet.permissions.Permission;

/**
 * Stand-in for the host platform type AccessForbiddenException.
 */
public class AccessForbiddenException extends RuntimeException {
    public AccessForbiddenException() {
    }

    public AccessForbiddenException( String message ) {
    }

    public AccessForbiddenException( Permission permission ) {
    }
}
