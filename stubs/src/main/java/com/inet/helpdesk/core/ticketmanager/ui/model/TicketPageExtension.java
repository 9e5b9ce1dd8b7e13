// Stands in for the host platform (com.inet.helpdesk.core.ticketmanager.ui.model); written from the project's calls, see README.
package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.usersandgroups.api.user.UserAccount;
import java.net.URL;

/**
 * Stand-in for the host platform type TicketPageExtension.
 */
public interface TicketPageExtension {
    String getExtensionName();

    String getDisplayName();

    /**
     * Returns the description shown with the display name.
     * @return the description, null for none
     */
    default String getDescription() {
        return null;
    }

    URL getTemplateURL();

    boolean isDefaultVisible();

    boolean isVisibleForTicket( int ticketID );

    boolean isAvailable( UserAccount user );
}
