// Stands in for the host platform (com.inet.permissions); written from the project's calls, see README.
package com.inet.permissions;

import com.inet.error.BaseErrorCode;

/**
 * Thrown when the current user may not do something.
 */
public class AccessDeniedException extends RuntimeException {

    /**
     * Creates the exception.
     */
    public AccessDeniedException() {
    }

    /**
     * Creates the exception.
     * @param message the message
     * @param code the error code
     */
    public AccessDeniedException( String message, BaseErrorCode code ) {
        super( message );
    }
}
