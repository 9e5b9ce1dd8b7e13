// Stands in for the host platform (com.inet.dashboard.api); written from the project's calls, see README.
package com.inet.dashboard.api;

import com.inet.classloader.I18nMessages;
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
     * Sends several values to the client of a widget, e.g. for a table.
     * @param key the client and widget
     * @param data gives the values
     */
    protected void sendData( ClientWidgetKey key, Supplier<MultiValue> data ) {
        sendValues( key, data, null );
    }
}
