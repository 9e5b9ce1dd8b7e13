// Stands in for the host platform (com.inet.taskplanner.server.api.error); written from the project's calls, see README.
package com.inet.taskplanner.server.api.error;

/**
 * Stand-in for the host platform type TaskExecutionException.
 */
public class TaskExecutionException extends Exception {
    public TaskExecutionException( Throwable cause ) {
        super( cause );
    }
}
