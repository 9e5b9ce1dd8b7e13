// Stands in for the host platform (com.inet.logging); written from the project's calls, see README.
package com.inet.logging;

/**
 * Stand-in for the host platform type JavaLogHandler.
 */
public class JavaLogHandler {
    public JavaLogHandler( String julLoggerName, Logger target, boolean arg ) {
    }
}
