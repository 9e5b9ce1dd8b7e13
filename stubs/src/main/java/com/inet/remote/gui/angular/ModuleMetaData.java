// Stands in for the host platform (com.inet.remote.gui.angular); written from the project's calls, see README.
package com.inet.remote.gui.angular;

import java.net.URL;

/**
 * Stand-in for the host platform type ModuleMetaData.
 */
public class ModuleMetaData {
    public ModuleMetaData( String path, URL template ) {
    }

    public void setName( String name ) {
    }

    public void setPWAEnabled( boolean on ) {
    }

    public void setShowPwaPrompt( boolean on ) {
    }

    public void addJsPath( String path ) {
    }
}
