// Stands in for the host platform (com.inet.setupwizard.api); written from the project's calls, see README.
package com.inet.setupwizard.api;

import com.inet.shared.utils.Version;
import java.util.Map;

/**
 * Stand-in for the host platform type SetupStep.
 */
public abstract class SetupStep<C extends StepConfiguration> {
    public StepKey stepKey() {
        return null;
    }

    public String getStepDisplayName() {
        return null;
    }

    public boolean hasPendingTasks() {
        return false;
    }

    public SetupStepPriority getPriority() {
        return null;
    }

    public Version getMigrationVersion() {
        return null;
    }

    public C updateConfiguration( StepConfigurationStorage storage, StepsRepository repo, C current, StepKey key ) {
        return null;
    }

    public InfoMessageGetter getExecutionInfoMessage( C config ) {
        return null;
    }

    public void execute( C config, Map<String, String> inputData ) throws StepExecutionException {
    }

    public boolean willPerformIrreversibleMigration( C config ) {
        return false;
    }

    public boolean doesRequireToRestartServerAfterExecution( C config ) {
        return false;
    }

    protected Object getStepExecutionProgressListener() {
        return null;
    }
}
