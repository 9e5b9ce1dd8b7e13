// Stands in for the host platform (com.inet.setupwizard.basicsteps.defaultwebserver.update); written from the project's calls, see README.
package com.inet.setupwizard.basicsteps.defaultwebserver.update;

import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupStep;
import java.nio.file.Path;

/**
 * Stand-in for the host platform type DefaultUpdateWebServerStep.
 */
public class DefaultUpdateWebServerStep extends SetupStep<EmptyStepConfig> {
    public DefaultUpdateWebServerStep( Path dir ) {
    }
}
