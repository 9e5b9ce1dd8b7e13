// Stands in for the host platform (com.inet.taskplanner.server.api); written from the project's calls, see README.
package com.inet.taskplanner.server.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.id.GUID;

/**
 * The task planner: it knows the tasks, each with its owner. The stand-in runs no jobs; the tasks are added by the
 * one who plays the planner's part.
 */
public class TaskPlanner {
    private static final TaskPlanner INSTANCE = new TaskPlanner();

    private final Map<GUID, TaskExecution> tasks = new ConcurrentHashMap<>();

    /**
     * Returns the planner.
     * @return the only instance
     */
    public static TaskPlanner getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the execution of a task.
     * @param taskId the task
     * @return the execution, null for an unknown task
     */
    public TaskExecution getTaskExecution( GUID taskId ) {
        return tasks.get( taskId );
    }

    /**
     * Adds a task (host-internal: the planner does so when a task is saved).
     * @param taskId the task
     * @param ownerId the user who owns the task and as whom it runs
     */
    public void addTask( GUID taskId, GUID ownerId ) {
        tasks.put( taskId, new TaskExecution( ownerId ) );
    }
}
