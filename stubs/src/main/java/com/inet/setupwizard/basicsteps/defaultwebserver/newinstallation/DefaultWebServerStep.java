// Stands in for the host platform (com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation); written from the project's calls, see README.
package com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation;

import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigurationUpdater;
import com.inet.shared.servlet.PortChecker;
import java.nio.file.Path;

/**
 * Stand-in for the host platform type DefaultWebServerStep.
 */
public class DefaultWebServerStep extends SetupStep<EmptyStepConfig> {
    public DefaultWebServerStep( Path dir, PortChecker checker, WebServerStepConfigurationUpdater updater, ProxySetupMetaDataInConfigurationIO io ) {
    }
}
