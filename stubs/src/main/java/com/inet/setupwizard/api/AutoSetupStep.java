// Stands in for the host platform (com.inet.setupwizard.api); written from the project's calls, see README.
package com.inet.setupwizard.api;

import com.inet.shared.utils.Version;

/**
 * Stand-in for the host platform type AutoSetupStep.
 */
public abstract class AutoSetupStep extends SetupStep<StepConfiguration> {
    protected Version getLastMigratedVersionOfThisPlugin() {
        return null;
    }
}
