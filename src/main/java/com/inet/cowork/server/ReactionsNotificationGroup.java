/*
 * Declares the notification group for CoWork reactions, placed under a "cowork" parent that it
 * shares with the mentions group. It is active by default for web notifications. Whether a user
 * may configure it depends on an access check for the CoWork permission.
 */
package com.inet.cowork.server;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.notification.NotificationGroup;
import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Notification for reactions
 */
public class ReactionsNotificationGroup implements NotificationGroup {

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getExtensionName()
    {
        return "cowork.reactions";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalizedKey getParentGroup()
    {
        // Builds a new key on each call. The key "cowork" is the same one the mentions group uses,
        // so both are listed under one parent.
        return new LocalizedKey( "cowork", CoWorkI18n.MSG_CLIENT.getMsg( "cowork.notificationparent" ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return CoWorkI18n.MSG_CLIENT.getMsg( "cowork.notificationgroup.reactions" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIconURL()
    {
        return getClass().getResource( "/com/inet/cowork/images/cowork_reactions_256.png" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDefaultActiveForWebnotifications()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canBeConfiguredByUser()
    {
        return SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK );
    }
}
