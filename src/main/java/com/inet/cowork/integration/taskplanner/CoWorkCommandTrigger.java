package com.inet.cowork.integration.taskplanner;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.trigger.Trigger;

/**
 * Trigger which will be executed if a user executes the command.
 */
public class CoWorkCommandTrigger implements Trigger {

    private String command;
    private String description;
    private CoWorkCommandRegistry registry;
    private GUID registrationId;

    /**
     * Creates a new instance
     *
     * @param registry the tasks registry
     * @param command the command to hook
     * @param description the command description
     */
    public CoWorkCommandTrigger(CoWorkCommandRegistry registry, String command, String description) {
        this.registry = registry;
        this.command = command;
        this.description = description;
    }

    @Override
    public void activate(GUID taskId, TriggerAction triggerAction) {
        // Without a task id or a known task execution no registration is made, and registrationId
        // keeps its previous value.
        if (taskId == null) {
            return;
        }

        TaskExecution execution = TaskPlanner.getInstance().getTaskExecution(taskId);
        if (execution == null) {
            return;
        }

        // The returned id is kept so that deactivate removes exactly this registration and leaves
        // other tasks on the same command alone.
        registrationId = registry.register(command, description, execution.getOwnerId(), taskId, triggerAction);
    }

    @Override
    public void deactivate() {
        // If activate never registered, registrationId may be null, and unregister then matches no
        // entry.
        registry.unregister(command, registrationId);
    }

}
