// Stands in for the host platform (com.inet.dashboard.api); written from the project's calls, see README.
package com.inet.dashboard.api;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.lib.ui.UIBuilder;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Stand-in for the host platform type AbstractDashboardWidget.
 */
public abstract class AbstractDashboardWidget implements DashboardWidget {
    public static List<String> ORIENTATIONS;

    /**
     * The data last sent to each dashboard client's widget; the dashboard client itself is not part of this program.
     */
    private final Map<ClientWidgetKey, Object> sent = new ConcurrentHashMap<>();

    public AbstractDashboardWidget( String extensionName, I18nMessages messages, String messagePrefix ) {
    }

    public String getCategory() {
        return null;
    }

    public String getDisplayName() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public URL getIcon() {
        return null;
    }

    public boolean isAvailable() {
        return false;
    }

    public void register( String clientID, DashboardWidgetDefinition definition ) {
    }

    public void unregister( String clientID, DashboardWidgetDefinition definition ) {
    }

    public UIBuilder getSettingsUI() {
        return null;
    }

    protected void appendSetting( UIBuilder ui ) {
    }

    protected String getDefaultLabel( Map<String, Object> settings ) {
        return null;
    }

    protected List<String> getRepresentations() {
        return null;
    }

    protected List<UnitConfigProperty.Unit> getUnits() {
        return null;
    }

    protected boolean isMultiValueRepresentation( String representation ) {
        return false;
    }

    /**
     * Sends a value to the dashboard client of a widget.
     * @param key the client and widget
     * @param value the value
     * @param format gives the format of the value, may give null
     * @param settings the settings of the widget
     */
    protected void sendValue( ClientWidgetKey key, Number value, Supplier<String> format, Map<String, Object> settings ) {
        send( key, value );
    }

    /**
     * Keeps the data sent to the dashboard client of a widget.
     */
    void send( ClientWidgetKey key, Object data ) {
        sent.put( key, data );
    }

    /**
     * Returns the data last sent to the dashboard client of a widget (host-internal).
     * @param key the client and widget
     * @return a Number or a MultiValue, null if none was sent
     */
    public Object getSentData( ClientWidgetKey key ) {
        return sent.get( key );
    }

    protected void sendValues( ClientWidgetKey key, Supplier<MultiValue> values, Map<String, Object> settings ) {
    }
}
