// Stands in for the host platform (com.inet.remote.gui); written from the project's calls, see README.
package com.inet.remote.gui;

import com.inet.id.GUID;

/**
 * Stand-in for the host platform type RemoteGuiServerPlugin.
 */
public class RemoteGuiServerPlugin {
    public static GUID serverSessionUID;
}
