// Stands in for the host platform (com.inet.taskplanner.server.api.trigger); written from the project's calls, see README.
package com.inet.taskplanner.server.api.trigger;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;

/**
 * Stand-in for the host platform type TriggerFactory.
 */
public abstract class TriggerFactory<T extends Trigger> {
    private final String extensionName;

    public TriggerFactory( String extensionName ) {
        this.extensionName = extensionName;
    }

    public String getExtensionName() {
        return extensionName;
    }

    public TriggerInfo getInformation( GUID ownerId ) {
        return null;
    }

    public void validate( TriggerDefinition definition, GUID ownerId ) throws ValidationException {
    }

    public SummaryInfo getSummary( TriggerDefinition definition ) {
        return null;
    }

    public boolean isAvailable() {
        return false;
    }

    protected T createInstanceFrom( TriggerDefinition definition, GUID ownerId ) {
        return null;
    }
}
