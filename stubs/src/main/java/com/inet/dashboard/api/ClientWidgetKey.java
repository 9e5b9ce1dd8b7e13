// Stands in for the host platform (com.inet.dashboard.api); written from the project's calls, see README.
package com.inet.dashboard.api;

import com.inet.id.GUID;
import java.util.Objects;

/**
 * A widget shown to one client: the client's id and the widget's id; equal for equal ids.
 */
public class ClientWidgetKey {

    private final String clientID;

    private final GUID   widgetID;

    /**
     * Creates the key.
     * @param clientID the client, the polling id of its WebSocket connection
     * @param widgetID the id of the widget definition
     */
    public ClientWidgetKey( String clientID, GUID widgetID ) {
        this.clientID = clientID;
        this.widgetID = widgetID;
    }

    /**
     * Returns the client (host-internal).
     * @return the polling id
     */
    public String getClientID() {
        return clientID;
    }

    /**
     * Returns the widget (host-internal).
     * @return the id of the widget definition
     */
    public GUID getWidgetID() {
        return widgetID;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof ClientWidgetKey && Objects.equals( clientID, ((ClientWidgetKey)obj).clientID )
            && Objects.equals( widgetID, ((ClientWidgetKey)obj).widgetID );
    }

    @Override
    public int hashCode() {
        return Objects.hash( clientID, widgetID );
    }
}
