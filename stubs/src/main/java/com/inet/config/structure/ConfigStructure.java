// Stands in for the host platform (com.inet.config.structure); written from the project's calls, see README.
package com.inet.config.structure;

/**
 * Stand-in for the host platform type ConfigStructure.
 */
public interface ConfigStructure {
    /**
     * Stand-in for the host platform type ConfigStructure.SaveState.
     */
    public enum SaveState {
        SAVE;
    }
}
