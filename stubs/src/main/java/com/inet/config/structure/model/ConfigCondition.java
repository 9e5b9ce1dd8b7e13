// Stands in for the host platform (com.inet.config.structure.model); written from the project's calls, see README.
package com.inet.config.structure.model;

/**
 * Stand-in for the host platform type ConfigCondition.
 */
public class ConfigCondition {
    public ConfigCondition or( ConfigCondition other ) {
        return null;
    }
}
