package com.inet.cowork.api;

import com.inet.cowork.CoWorkServerPlugin;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;

/**
 * The permissions of CoWork.
 */
public final class CoWorkPermissions
{
    /**
     * The permission to use CoWork.
     */
    public static final Permission PERMISSION_COWORK       = SystemPermissionManager.add( "cowork", "communication", null, 1000, true, CoWorkServerPlugin.class );

    /**
     * The permission to administer CoWork, e.g. to create teams.
     */
    public static final Permission PERMISSION_COWORK_ADMIN = SystemPermissionManager.add( "cowork.admin", "communication", "cowork", 1500, true, CoWorkServerPlugin.class );

    /**
     * Private so no instance exists; the first use of this class runs both
     * SystemPermissionManager.add calls, in field order, "cowork" first.
     */
    private CoWorkPermissions()
    {
        // constants only
    }
}
