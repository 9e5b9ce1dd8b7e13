// Stands in for the host platform (com.inet.logging); written from the project's calls, see README.
package com.inet.logging;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the named console loggers.
 */
public class LogManager {

    private static final ConcurrentHashMap<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    /**
     * Returns the logger of a name, the same one for every call.
     * @param name the name
     * @return the logger
     */
    public static Logger getLogger( String name ) {
        return LOGGERS.computeIfAbsent( name, StaticLogger::new );
    }

    /**
     * Returns the logger of the configuration.
     * @return the logger
     */
    public static Logger getConfigLogger() {
        return getLogger( "Configuration" );
    }
}
