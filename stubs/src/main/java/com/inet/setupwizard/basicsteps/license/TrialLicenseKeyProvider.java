// Stands in for the host platform (com.inet.setupwizard.basicsteps.license); written from the project's calls, see README.
package com.inet.setupwizard.basicsteps.license;

/**
 * Stand-in for the host platform type TrialLicenseKeyProvider.
 */
public class TrialLicenseKeyProvider {
    public TrialLicenseKeyProvider() {
    }
}
