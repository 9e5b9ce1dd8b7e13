// Stands in for the host platform (com.inet.logging); written from the project's calls, see README.
package com.inet.logging;

/**
 * Stand-in for the host platform type CoreLoggers.
 */
public class CoreLoggers {
    public static void addLoggers( String name ) {
    }
}
