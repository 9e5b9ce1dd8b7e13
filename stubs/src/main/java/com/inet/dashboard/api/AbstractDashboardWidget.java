// Stands in for the host platform (com.inet.dashboard.api); written from the project's calls, see README.
package com.inet.dashboard.api;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.lib.ui.UIBuilder;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Stand-in for the host platform type AbstractDashboardWidget.
 */
public abstract class AbstractDashboardWidget implements DashboardWidget {
    public static List<String> ORIENTATIONS;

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

    protected void sendValue( ClientWidgetKey key, Number value, Supplier<String> format, Map<String, Object> settings ) {
    }

    protected void sendValues( ClientWidgetKey key, Supplier<MultiValue> values, Map<String, Object> settings ) {
    }
}
