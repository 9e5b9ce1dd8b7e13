// Stands in for the host platform (com.inet.setupwizard.api); written from the project's calls, see README.
package com.inet.setupwizard.api;

/**
 * The place of a setup step in the order the setup wizard runs the steps: lower first.
 */
public class SetupStepPriority implements Comparable<SetupStepPriority> {

    private final int priority;

    /**
     * Creates the priority.
     * @param priority the priority, lower runs first
     */
    public SetupStepPriority( int priority ) {
        this.priority = priority;
    }

    @Override
    public int compareTo( SetupStepPriority other ) {
        return Integer.compare( priority, other.priority );
    }
}
