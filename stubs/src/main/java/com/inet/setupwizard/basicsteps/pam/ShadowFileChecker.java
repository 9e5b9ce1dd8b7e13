// Stands in for the host platform (com.inet.setupwizard.basicsteps.pam); written from the project's calls, see README.
package com.inet.setupwizard.basicsteps.pam;

/**
 * Stand-in for the host platform type ShadowFileChecker.
 */
public class ShadowFileChecker {
    public ShadowFileChecker() {
    }
}
