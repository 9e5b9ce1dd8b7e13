// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

/**
 * An action, e.g. one run only if a plugin is loaded.
 */
@FunctionalInterface
public interface Executable {
    /**
     * Runs the action.
     */
    void execute();
}
