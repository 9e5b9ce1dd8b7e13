// Stands in for the host platform (com.inet.plugin.veto); written from the project's calls, see README.
package com.inet.plugin.veto;

/**
 * Stand-in for the host platform type VetoType.
 */
public enum VetoType {
    ;
}
