// Stands in for the host platform (com.inet.setupwizard.basicsteps.webserver); written from the project's calls, see README.
package com.inet.setupwizard.basicsteps.webserver;

import java.io.IOException;

/**
 * Stand-in for the host platform type ProxySetupMetaDataInConfigurationIO.
 */
public class ProxySetupMetaDataInConfigurationIO {
    public ProxySetupMetaDataInConfigurationIO() {
    }

    public void save( ProxySetupMetaData data ) throws IOException {
    }
}
