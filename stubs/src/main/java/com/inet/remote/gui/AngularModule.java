// Stands in for the host platform (com.inet.remote.gui); written from the project's calls, see README.
package com.inet.remote.gui;

import com.inet.permissions.Permission;
import java.net.URL;

/**
 * An application of the web client that is served by an angular application servlet; the subclass gives its data.
 */
public abstract class AngularModule implements IModule {

    /**
     * Returns the name shown on the tile.
     * @return the name
     */
    public String getName() {
        return null;
    }

    /**
     * Returns the path of the application's servlet.
     * @return the path, e.g. "/cowork"
     */
    public String getPath() {
        return null;
    }

    /**
     * Returns the description shown on the tile.
     * @return the description
     */
    public String getDescription() {
        return null;
    }

    /**
     * Returns the icon of the tile.
     * @param size the size in pixels
     * @return the icon or null
     */
    public URL getBigIconUrl( int size ) {
        return null;
    }

    /**
     * Returns whether the application is hidden from the start page.
     * @return true if internal
     */
    public boolean isInternal() {
        return false;
    }

    /**
     * Returns the permission a user needs to see the application.
     * @return the permission or null for all users
     */
    public Permission getRequiredPermission() {
        return null;
    }

    /**
     * Returns the colour of the tile.
     * @return the colour, e.g. "#2a7ab0", or null
     */
    public String getColor() {
        return null;
    }
}
