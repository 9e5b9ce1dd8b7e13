// Stands in for the host platform (com.inet.setupwizard.basicsteps.license); written from the project's calls, see README.
package com.inet.setupwizard.basicsteps.license;

import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepExecutionException;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * The licence step of the setup wizard: while no licence is known (always, in this stand-in) it requests a trial
 * licence with the details of this system, which is refused.
 */
public class LicenseStep extends SetupStep<EmptyStepConfig> {

    private final TrialLicenseKeyProvider   provider;

    private final SystemInformationProvider info;

    public LicenseStep( LicenseStepConfigChecker checker, TrialLicenseKeyProvider provider, SystemInformationProvider info ) {
        this.provider = provider;
        this.info = info;
    }

    @Override
    public boolean hasPendingTasks() {
        return true;
    }

    /**
     * Names the details of this system that go with the trial licence request.
     */
    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config ) {
        return () -> info.getSystemInformations().entrySet().stream().map( e -> e.getKey() + ": " + e.getValue() ).sorted().collect( Collectors.joining( "\n" ) );
    }

    @Override
    public void execute( EmptyStepConfig config, Map<String, String> inputData ) throws StepExecutionException {
        provider.requestTrialLicense( info.getSystemInformations() );
    }
}
