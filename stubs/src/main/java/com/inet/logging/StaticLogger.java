// Stands in for the host platform (com.inet.logging); written from the project's calls, see README.
package com.inet.logging;

import java.io.PrintStream;
import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

/**
 * A logger that prints to the console: errors and warnings to standard error, the rest to standard output.
 * Debug messages are printed only when the system property {@code cowork.debug} is {@code true}.
 */
public class StaticLogger implements Logger {

    private final String                                 name;

    private final List<BiPredicate<LogLevel, Object>>    filters = new CopyOnWriteArrayList<>();

    /**
     * Creates a logger.
     * @param name the name printed with each message
     */
    public StaticLogger( String name ) {
        this.name = name;
    }

    /**
     * Adds a filter; a message is printed only when every filter accepts it.
     * @param filter the filter, called with level and message
     */
    public void addFilter( BiPredicate<com.inet.logging.LogLevel, Object> filter ) {
        filters.add( filter );
    }

    private void log( LogLevel level, Object message, Throwable t ) {
        for( BiPredicate<LogLevel, Object> filter : filters ) {
            if( !filter.test( level, message ) ) {
                return;
            }
        }
        PrintStream out = level.ordinal() <= LogLevel.WARN.ordinal() ? System.err : System.out;
        out.println( LocalTime.now() + " " + level + " [" + name + "] " + message );
        Throwable thrown = t != null ? t : message instanceof Throwable ? (Throwable)message : null;
        if( thrown != null ) {
            thrown.printStackTrace( out );
        }
    }

    @Override
    public void error( Object message ) {
        log( LogLevel.ERROR, message, null );
    }

    @Override
    public void error( String message, Throwable t ) {
        log( LogLevel.ERROR, message, t );
    }

    @Override
    public void warn( Object message ) {
        log( LogLevel.WARN, message, null );
    }

    @Override
    public void warn( String message, Throwable t ) {
        log( LogLevel.WARN, message, t );
    }

    @Override
    public void info( Object message ) {
        log( LogLevel.INFO, message, null );
    }

    @Override
    public void debug( Object message ) {
        if( isDebug() ) {
            log( LogLevel.DEBUG, message, null );
        }
    }

    @Override
    public void status( Object message ) {
        log( LogLevel.STATUS, message, null );
    }

    @Override
    public boolean isDebug() {
        return Boolean.getBoolean( "cowork.debug" );
    }

    @Override
    public boolean isInfo() {
        return true;
    }
}
