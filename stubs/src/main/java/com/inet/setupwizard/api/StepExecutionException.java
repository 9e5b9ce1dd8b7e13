// Stands in for the host platform (com.inet.setupwizard.api); written from the project's calls, see README.
package com.inet.setupwizard.api;

/**
 * A setup step could not be run.
 */
public class StepExecutionException extends Exception {

    /**
     * Creates the exception.
     * @param message the reason
     */
    public StepExecutionException( String message ) {
        super( message );
    }
}
