// Stands in for the host platform (com.inet.setupwizard.api); written from the project's calls, see README.
package com.inet.setupwizard.api;

/**
 * Stand-in for the host platform type EmptyStepConfig.
 */
public class EmptyStepConfig implements StepConfiguration {
    public EmptyStepConfig() {
    }
}
