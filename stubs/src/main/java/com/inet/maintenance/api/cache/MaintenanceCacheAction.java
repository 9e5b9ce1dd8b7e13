// Stands in for the host platform (com.inet.maintenance.api.cache); written from the project's calls, see README.
package com.inet.maintenance.api.cache;

import com.inet.http.ClientMessageException;

/**
 * Stand-in for the host platform type MaintenanceCacheAction.
 */
public abstract class MaintenanceCacheAction {
    public MaintenanceCacheAction( String key ) {
    }

    public String executeAction() throws ClientMessageException {
        return null;
    }

    public void updateAction() {
    }

    protected void setDefaultState( boolean enabled ) {
    }

    protected String getDefaultExecuteActionMessage() {
        return null;
    }
}
