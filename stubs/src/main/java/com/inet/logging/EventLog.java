// Stands in for the host platform (com.inet.logging); written from the project's calls, see README.
package com.inet.logging;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An event log of one kind of events. Each event is kept as an entry, the values: time (ms), log name, current user id,
 * event, message, additional value, then the further data; and written as one line to the logger of the log's name.
 * @param <E> the events
 */
public class EventLog<E> {

    private static final Map<String, EventLog<?>> LOGS    = new ConcurrentHashMap<>();

    private final String                          name;

    private final Logger                          logger;

    private final List<String[]>                  entries = new CopyOnWriteArrayList<>();

    private EventLog( String name ) {
        this.name = name;
        logger = LogManager.getLogger( "EventLog " + name );
    }

    /**
     * Registers an event log.
     * @param name the name of the log
     * @param <E> the events
     * @return the log, the same for the same name
     */
    @SuppressWarnings( "unchecked" )
    public static <E extends Enum<E>> EventLog<E> register( String name ) {
        return (EventLog<E>)LOGS.computeIfAbsent( name, EventLog::new );
    }

    /**
     * Returns the entries of an event log, oldest first (host-internal, for the statistics' event log view).
     * @param name the name of the log
     * @return the entries, empty if the log is not registered
     */
    public static List<String[]> getEntries( String name ) {
        EventLog<?> log = LOGS.get( name );
        return log == null ? List.of() : new ArrayList<>( log.entries );
    }

    /**
     * Writes an event.
     * @param event the event
     * @param message the message
     * @param arg an additional value, may be null
     * @param data further columns
     */
    public void log( E event, String message, Object arg, String... data ) {
        GUID user = UserManager.getInstance().getCurrentUserAccountID();
        List<String> entry = new ArrayList<>( Arrays.asList( String.valueOf( System.currentTimeMillis() ), name, user == null ? null : user.toString(),
                                                             String.valueOf( event ), message, arg == null ? null : arg.toString() ) );
        entry.addAll( Arrays.asList( data ) );
        entries.add( entry.toArray( new String[0] ) );
        logger.info( event + ": " + message + ( arg != null ? " " + arg : "" ) + " " + Arrays.toString( data ) );
    }
}
