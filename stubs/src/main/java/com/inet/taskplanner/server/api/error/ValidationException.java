// Stands in for the host platform (com.inet.taskplanner.server.api.error); written from the project's calls, see README.
package com.inet.taskplanner.server.api.error;

/**
 * Stand-in for the host platform type ValidationException.
 */
public class ValidationException extends Exception {
    public ValidationException( String message ) {
        super( message );
    }
}
