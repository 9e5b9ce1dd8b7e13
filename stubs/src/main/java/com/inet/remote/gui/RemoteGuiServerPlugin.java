// Stands in for the host platform (com.inet.remote.gui); written from the project's calls, see README.
package com.inet.remote.gui;

import com.inet.id.GUID;

/**
 * The web client's part of the host.
 */
public class RemoteGuiServerPlugin {

    /**
     * The id of this server run; it changes at each start.
     */
    public static GUID serverSessionUID = GUID.generateNew();
}
