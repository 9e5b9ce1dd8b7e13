// Stands in for the host platform (com.inet.setupwizard.basicsteps.webserver); written from the project's calls, see README.
package com.inet.setupwizard.basicsteps.webserver;

import com.inet.shared.servlet.PortChecker;

/**
 * Stand-in for the host platform type WebServerStepConfigurationUpdater.
 */
public class WebServerStepConfigurationUpdater {
    public WebServerStepConfigurationUpdater( WebServerStepInitialConfigurationCreator creator, ProxySetupMetaDataInConfigurationIO io, PortChecker checker ) {
    }
}
