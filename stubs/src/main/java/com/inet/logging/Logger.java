// Stands in for the host platform (com.inet.logging); written from the project's calls, see README.
package com.inet.logging;

/**
 * Stand-in for the host platform type Logger.
 */
public interface Logger {
    void error( Object message );

    void error( String message, Throwable t );

    void warn( Object message );

    void warn( String message, Throwable t );

    void info( Object message );

    void debug( Object message );

    void status( Object message );

    boolean isDebug();

    boolean isInfo();
}
