// Stands in for the host platform (com.inet.logging); written from the project's calls, see README.
package com.inet.logging;

import java.util.Arrays;

/**
 * An event log of one kind of events; each event is written as one line to the logger of the log's name.
 * @param <E> the events
 */
public class EventLog<E> {

    private final Logger logger;

    private EventLog( String name ) {
        logger = LogManager.getLogger( "EventLog " + name );
    }

    /**
     * Registers an event log.
     * @param name the name of the log
     * @param <E> the events
     * @return the log
     */
    public static <E extends Enum<E>> EventLog<E> register( String name ) {
        return new EventLog<>( name );
    }

    /**
     * Writes an event.
     * @param event the event
     * @param message the message
     * @param arg an additional value, may be null
     * @param data further columns
     */
    public void log( E event, String message, Object arg, String... data ) {
        logger.info( event + ": " + message + ( arg != null ? " " + arg : "" ) + " " + Arrays.toString( data ) );
    }
}
