// Stands in for the host platform (com.inet.dashboard.api); written from the project's calls, see README.
package com.inet.dashboard.api;

import com.inet.id.GUID;
import java.util.Objects;

/**
 * Stand-in for the host platform type ClientWidgetKey.
 */
public class ClientWidgetKey {
    private final String clientID;

    private final GUID   widgetID;

    /**
     * Creates the key of a widget shown by a dashboard client.
     * @param clientID the client
     * @param widgetID the id of the widget's definition
     */
    public ClientWidgetKey( String clientID, GUID widgetID ) {
        this.clientID = clientID;
        this.widgetID = widgetID;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof ClientWidgetKey && Objects.equals( clientID, ((ClientWidgetKey)obj).clientID ) && Objects.equals( widgetID, ((ClientWidgetKey)obj).widgetID );
    }

    @Override
    public int hashCode() {
        return Objects.hash( clientID, widgetID );
    }
}
