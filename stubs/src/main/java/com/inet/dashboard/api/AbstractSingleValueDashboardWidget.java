// Stands in for the host platform (com.inet.dashboard.api); written from the project's calls, see README.
package com.inet.dashboard.api;

import com.inet.classloader.I18nMessages;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Stand-in for the host platform type AbstractSingleValueDashboardWidget.
 */
public abstract class AbstractSingleValueDashboardWidget extends AbstractDashboardWidget {
    public AbstractSingleValueDashboardWidget( String extensionName, I18nMessages messages, String messagePrefix ) {
        super( extensionName, messages, messagePrefix );
    }

    public String getRenderer( Map<String, Object> settings ) {
        return null;
    }

    /**
     * Returns the representations offered for the single value: a new list on each call.
     * @return the representations
     */
    @Override
    protected List<String> getRepresentations() {
        return new ArrayList<>( List.of( "value", "trafficlight", "rating" ) );
    }

    /**
     * Sends several values to the client of a widget, e.g. for a table.
     * @param key the client and widget
     * @param data gives the values
     */
    protected void sendData( ClientWidgetKey key, Supplier<MultiValue> data ) {
        sendValues( key, data, null );
    }
}
