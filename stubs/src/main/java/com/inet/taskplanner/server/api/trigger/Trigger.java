// Stands in for the host platform (com.inet.taskplanner.server.api.trigger); written from the project's calls, see README.
package com.inet.taskplanner.server.api.trigger;

import com.inet.id.GUID;
import java.util.Map;

/**
 * Stand-in for the host platform type Trigger.
 */
public interface Trigger {
    void activate( GUID taskId, Trigger.TriggerAction action );

    void deactivate();

    /**
     * Stand-in for the host platform type Trigger.TriggerAction.
     */
    public interface TriggerAction {
        void execute( Map<String, Object> properties );
    }
}
