// Stands in for the host platform (com.inet.dashboard.api); written from the project's calls, see README.
package com.inet.dashboard.api;

import com.inet.classloader.I18nMessages;

/**
 * Stand-in for the host platform type AbstractMultiValueDashboardWidget.
 */
public abstract class AbstractMultiValueDashboardWidget extends AbstractDashboardWidget {
    public AbstractMultiValueDashboardWidget( String extensionName, I18nMessages messages, String messagePrefix ) {
        super( extensionName, messages, messagePrefix );
    }
}
