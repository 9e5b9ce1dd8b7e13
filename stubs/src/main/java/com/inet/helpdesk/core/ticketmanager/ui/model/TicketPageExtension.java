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

    URL getTemplateURL();

    boolean isDefaultVisible();

    boolean isVisibleForTicket( int ticketID );

    boolean isAvailable( UserAccount user );
}
