// Stands in for the host platform (com.inet.logging); written from the project's calls, see README.
package com.inet.logging;

/**
 * Stand-in for the host platform type EventLog.
 */
public class EventLog<E> {
    public static <E extends Enum<E>> EventLog<E> register( String name ) {
        return null;
    }

    public void log( E event, String message, Object arg, String... data ) {
    }
}
