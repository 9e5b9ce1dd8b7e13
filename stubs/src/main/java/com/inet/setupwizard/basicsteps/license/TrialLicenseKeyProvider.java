// Stands in for the host platform (com.inet.setupwizard.basicsteps.license); written from the project's calls, see README.
package com.inet.setupwizard.basicsteps.license;

import com.inet.setupwizard.api.StepExecutionException;

import java.util.Map;

/**
 * Requests trial licences. The stand-in has no licence server: every request is refused.
 */
public class TrialLicenseKeyProvider {
    public TrialLicenseKeyProvider() {
    }

    /**
     * Requests a trial licence for this system.
     * @param systemInformation the details of the system sent with the request
     * @return never
     * @throws StepExecutionException always: the request is refused
     */
    public String requestTrialLicense( Map<String, String> systemInformation ) throws StepExecutionException {
        throw new StepExecutionException( "No licence server: the trial licence request is refused." );
    }
}
