// Stands in for the host platform (com.inet.taskplanner.server.api.result); written from the project's calls, see README.
package com.inet.taskplanner.server.api.result;

/**
 * Stand-in for the host platform type ResultFlavor.
 */
public enum ResultFlavor {
    NONE, TEXT, FILE;
}
