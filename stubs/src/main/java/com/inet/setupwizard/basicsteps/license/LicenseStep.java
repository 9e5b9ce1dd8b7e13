// Stands in for the host platform (com.inet.setupwizard.basicsteps.license); written from the project's calls, see README.
package com.inet.setupwizard.basicsteps.license;

import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupStep;

/**
 * Stand-in for the host platform type LicenseStep.
 */
public class LicenseStep extends SetupStep<EmptyStepConfig> {
    public LicenseStep( LicenseStepConfigChecker checker, TrialLicenseKeyProvider provider, SystemInformationProvider info ) {
    }
}
