// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

/**
 * Stand-in for the host platform type Executable.
 */
public interface Executable {
    void execute();
}
