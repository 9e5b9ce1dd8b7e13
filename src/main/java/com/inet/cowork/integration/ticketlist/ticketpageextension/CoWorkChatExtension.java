/*
 * Describes the chat panel on the ticket page: a fixed key, localized name and description from
 * the plugin's MSG bundle, and an HTML template from the classpath. The panel is hidden by
 * default, allowed on every ticket, and offered only to users who hold the CoWork permission.
 */
package com.inet.cowork.integration.ticketlist.ticketpageextension;

import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.integration.ticketlist.CoWorkInTicketsServerPlugin;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Show the CoWork chat on the ticket page
 */
public class CoWorkChatExtension implements TicketPageExtension {

    /**
     * Returned by getExtensionName as this extension's identifier.
     */
    public static final String EXTENSION_KEY = "coworkchat";

    @Override
    public @Nonnull String getExtensionName() {
        return EXTENSION_KEY;
    }

    @Override
    public String getDisplayName() {
        return CoWorkInTicketsServerPlugin.MSG.getMsg( "cowork.integration.ticketlist.coworkchat.displayname" );
    }

    public String getDescription() {
        return CoWorkInTicketsServerPlugin.MSG.getMsg( "cowork.integration.ticketlist.coworkchat.description" );
    }

    @Override
    public URL getTemplateURL() {
        // An absolute classpath path, so getResource yields null if the template is not packaged.
        return getClass().getResource( "/com/inet/cowork/integration/ticketlist/ticketpageextension/coworkchatextension.html" );
    }

    @Override
    public boolean isDefaultVisible() {
        // The panel is not shown until it is enabled, even for users who may use it.
        return false;
    }

    @Override
    public boolean isVisibleForTicket( int ticketID ) {
        // There is no per-ticket filter, so whether the panel is offered depends only on
        // isAvailable.
        return true;
    }

    @Override
    public boolean isAvailable( UserAccount user ) {
        // Users without the CoWork permission are never offered the chat panel.
        return SystemPermissionChecker.hasAnyPermission( user, CoWorkPermissions.PERMISSION_COWORK );
    }

}
