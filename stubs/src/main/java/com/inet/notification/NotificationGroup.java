// Stands in for the host platform (com.inet.notification); written from the project's calls, see README.
package com.inet.notification;

import com.inet.config.structure.model.LocalizedKey;
import java.net.URL;

/**
 * A group of notifications a user can switch on or off; registered as extension.
 */
public interface NotificationGroup {

    /** @return the unique name of the group */
    String getExtensionName();

    /** @return the parent group or null */
    LocalizedKey getParentGroup();

    /** @return the name shown to the user */
    String getDisplayName();

    /** @return the icon or null */
    URL getIconURL();

    /** @return whether web notifications of this group are on by default */
    boolean isDefaultActiveForWebnotifications();

    /** @return whether the user may switch the group */
    boolean canBeConfiguredByUser();
}
