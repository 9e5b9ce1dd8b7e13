// Stands in for the host platform (com.inet.taskplanner.server.api); written from the project's calls, see README.
package com.inet.taskplanner.server.api;

import com.inet.id.GUID;

/**
 * Stand-in for the host platform type TaskPlanner.
 */
public class TaskPlanner {
    public static TaskPlanner getInstance() {
        return null;
    }

    public TaskExecution getTaskExecution( GUID taskId ) {
        return null;
    }
}
