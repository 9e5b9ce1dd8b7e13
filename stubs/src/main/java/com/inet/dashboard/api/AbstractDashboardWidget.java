// Stands in for the host platform (com.inet.dashboard.api); written from the project's calls, see README.
package com.inet.dashboard.api;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.lib.ui.UIBuilder;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The base of the dashboard widgets: a widget that a client shows is registered with it, and the values the widget sends
 * for it are pushed to that client's WebSocket connection as the event "dashboard.widgetvalues".
 */
public abstract class AbstractDashboardWidget implements DashboardWidget {
    /** The orientations of a bar chart (setting "chart_orientation"), the default first. */
    public static final List<String> ORIENTATIONS = List.of( "BOTTOM", "TOP", "LEFT", "RIGHT" );

    /**
     * The data last sent to each dashboard client's widget.
     */
    private final Map<ClientWidgetKey, Object> sent = new ConcurrentHashMap<>();

    private final String extensionName;

    /**
     * Creates the widget.
     * @param extensionName the name the dashboards use for the widget
     * @param messages the texts of the widget
     * @param messagePrefix the prefix of its message keys
     */
    public AbstractDashboardWidget( String extensionName, I18nMessages messages, String messagePrefix ) {
        this.extensionName = extensionName;
    }

    @Override
    public String getExtensionName() {
        return extensionName;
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

    @Override
    public void register( String clientID, DashboardWidgetDefinition definition ) {
    }

    @Override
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

    /**
     * Returns the representations the widget offers, the default first.
     * @return a new mutable list
     */
    protected List<String> getRepresentations() {
        return new ArrayList<>( List.of( "value", "rating", "bar", "line", "doughnut", "pie", "table" ) );
    }

    protected List<UnitConfigProperty.Unit> getUnits() {
        return null;
    }

    /**
     * Whether a representation shows several values (a chart or table) rather than one.
     * @param representation the representation
     * @return false for "value" and "rating"
     */
    protected boolean isMultiValueRepresentation( String representation ) {
        return !"value".equals( representation ) && !"rating".equals( representation );
    }

    /**
     * Sends one value to the client of a widget.
     * @param key the client and widget
     * @param value the value
     * @param format gives the format of the value, e.g. "%.2f MB", or null
     * @param settings the settings of the widget
     */
    protected void sendValue( ClientWidgetKey key, Number value, Supplier<String> format, Map<String, Object> settings ) {
        push( key, "value", value, format );
    }

    /**
     * Sends several values to the client of a widget.
     * @param key the client and widget
     * @param values gives the values
     * @param settings the settings of the widget
     */
    protected void sendValues( ClientWidgetKey key, Supplier<MultiValue> values, Map<String, Object> settings ) {
        push( key, "values", values, () -> null );
    }

    /**
     * Pushes the value or values of a widget to its client as the event "dashboard.widgetvalues"; nothing if the client is gone.
     */
    private void push( ClientWidgetKey key, String name, Object value, Supplier<String> format ) {
        sent.put( key, value instanceof Supplier ? ((Supplier<?>)value).get() : value );
        WebSocketEventHandler.getInstance().sendEvent( key.getClientID(), () -> {
            Map<String, Object> data = new HashMap<>();
            data.put( "widget", key.getWidgetID() );
            data.put( name, sent.get( key ) );
            data.put( "format", format.get() );
            return new WebSocketEventData( "dashboard.widgetvalues", data );
        } );
    }

    /**
     * Returns the data last sent to the client of a widget (host-internal).
     * @param key the client and widget
     * @return a Number or a MultiValue, null if none was sent
     */
    public Object getSentData( ClientWidgetKey key ) {
        return sent.get( key );
    }
}
