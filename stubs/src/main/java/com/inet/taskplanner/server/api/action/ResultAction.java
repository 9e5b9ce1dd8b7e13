// Stands in for the host platform (com.inet.taskplanner.server.api.action); written from the project's calls, see README.
package com.inet.taskplanner.server.api.action;

import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import java.util.List;

/**
 * Stand-in for the host platform type ResultAction.
 */
public abstract class ResultAction {
    public void handle( List<JobResultContainer> results ) throws TaskExecutionException {
    }

    protected void setProgress( int percent ) {
    }
}
