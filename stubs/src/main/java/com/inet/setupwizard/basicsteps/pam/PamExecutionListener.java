// Stands in for the host platform (com.inet.setupwizard.basicsteps.pam); written from the project's calls, see README.
package com.inet.setupwizard.basicsteps.pam;

import com.inet.setupwizard.api.SetupStepsExecutionListener;

/**
 * Stand-in for the host platform type PamExecutionListener.
 */
public class PamExecutionListener implements SetupStepsExecutionListener {
    public PamExecutionListener( ShadowFileChecker checker, String user, String group ) {
    }
}
