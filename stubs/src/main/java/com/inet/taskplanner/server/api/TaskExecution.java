// Stands in for the host platform (com.inet.taskplanner.server.api); written from the project's calls, see README.
package com.inet.taskplanner.server.api;

import com.inet.id.GUID;

/**
 * The execution of a task, with the task's owner.
 */
public class TaskExecution {
    private final GUID ownerId;

    /**
     * Creates the execution.
     * @param ownerId the owner of the task
     */
    TaskExecution( GUID ownerId ) {
        this.ownerId = ownerId;
    }

    /**
     * Returns the owner of the task.
     * @return the owner's id
     */
    public GUID getOwnerId() {
        return ownerId;
    }
}
