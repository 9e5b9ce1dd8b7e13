// Stands in for the host platform (com.inet.setupwizard.api); written from the project's calls, see README.
package com.inet.setupwizard.api;

/**
 * Stand-in for the host platform type StepKey.
 */
public class StepKey {
    public StepKey( String key ) {
    }
}
