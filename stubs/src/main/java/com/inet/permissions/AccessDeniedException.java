// Stands in for the host platform (com.inet.permissions); written from the project's calls, see README.
package com.inet.permissions;

import com.inet.error.BaseErrorCode;

/**
 * Stand-in for the host platform type AccessDeniedException.
 */
public class AccessDeniedException extends RuntimeException {
    public AccessDeniedException() {
    }

    public AccessDeniedException( String message, BaseErrorCode code ) {
    }
}
