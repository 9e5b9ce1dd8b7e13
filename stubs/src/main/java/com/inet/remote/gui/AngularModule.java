// Stands in for the host platform (com.inet.remote.gui); written from the project's calls, see README.
package com.inet.remote.gui;

import com.inet.permissions.Permission;
import java.net.URL;

/**
 * Stand-in for the host platform type AngularModule.
 */
public abstract class AngularModule implements IModule {
    public String getName() {
        return null;
    }

    public String getPath() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public URL getBigIconUrl( int size ) {
        return null;
    }

    public boolean isInternal() {
        return false;
    }

    public Permission getRequiredPermission() {
        return null;
    }

    public String getColor() {
        return null;
    }
}
