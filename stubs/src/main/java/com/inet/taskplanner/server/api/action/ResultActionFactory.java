// Stands in for the host platform (com.inet.taskplanner.server.api.action); written from the project's calls, see README.
package com.inet.taskplanner.server.api.action;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import java.util.List;

/**
 * Stand-in for the host platform type ResultActionFactory.
 */
public abstract class ResultActionFactory<T extends ResultAction> {
    private final String extensionName;

    public ResultActionFactory( String extensionName ) {
        this.extensionName = extensionName;
    }

    public String getExtensionName() {
        return extensionName;
    }

    /**
     * Returns whether the value holds a placeholder [name], as the PlaceholderResolver replaces it.
     * @param value the value
     * @param ownerId the owner of the action
     * @return true if a placeholder is in the value
     */
    protected boolean hasPlaceholderSet( String value, GUID ownerId ) {
        return value != null && value.matches( "(?s).*\\[[^\\[\\]]+\\].*" );
    }

    public ResultActionInfo getInformation( GUID ownerId ) {
        return null;
    }

    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition ) {
        return null;
    }

    public SummaryInfo getSummary( ResultActionDefinition definition ) {
        return null;
    }

    public boolean isAvailable() {
        return false;
    }

    protected void validate( ResultActionDefinition definition, GUID ownerId ) throws ValidationException {
    }

    protected T createInstanceFrom( ResultActionDefinition definition, GUID ownerId ) {
        return null;
    }
}
