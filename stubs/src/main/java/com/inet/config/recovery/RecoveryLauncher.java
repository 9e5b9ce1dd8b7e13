// Stands in for the host platform (com.inet.config.recovery); written from the project's calls, see README.
package com.inet.config.recovery;

/**
 * Stand-in for the host platform type RecoveryLauncher.
 */
public class RecoveryLauncher {
    public RecoveryLauncher() {
    }
}
