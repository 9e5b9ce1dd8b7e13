// Stands in for the host platform (com.inet.taskplanner.server.api); written from the project's calls, see README.
package com.inet.taskplanner.server.api;

import com.inet.id.GUID;

/**
 * Stand-in for the host platform type TaskExecution.
 */
public class TaskExecution {
    public GUID getOwnerId() {
        return null;
    }
}
