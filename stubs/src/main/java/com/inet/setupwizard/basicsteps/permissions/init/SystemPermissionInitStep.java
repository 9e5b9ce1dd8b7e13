// Stands in for the host platform (com.inet.setupwizard.basicsteps.permissions.init); written from the project's calls, see README.
package com.inet.setupwizard.basicsteps.permissions.init;

import com.inet.permissions.Permission;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupStep;

/**
 * Stand-in for the host platform type SystemPermissionInitStep.
 */
public class SystemPermissionInitStep extends SetupStep<EmptyStepConfig> {
    public SystemPermissionInitStep( Permission[] permissions ) {
    }
}
