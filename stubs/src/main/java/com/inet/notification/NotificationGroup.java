// Stands in for the host platform (com.inet.notification); written from the project's calls, see README.
package com.inet.notification;

import com.inet.config.structure.model.LocalizedKey;
import java.net.URL;

/**
 * Stand-in for the host platform type NotificationGroup.
 */
public interface NotificationGroup {
    String getExtensionName();

    LocalizedKey getParentGroup();

    String getDisplayName();

    URL getIconURL();

    boolean isDefaultActiveForWebnotifications();

    boolean canBeConfiguredByUser();
}
