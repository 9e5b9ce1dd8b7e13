package com.inet.cowork.calls.server.sfu;

import com.inet.logging.LogLevel;
import com.inet.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;

import javax.annotation.Nonnull;

/**
 * A log filter that suppresses all entries and keeps them while buffering is active.
 */
class LogBuffer implements BiPredicate {

    /**
     * Target for the buffered entries when they are flushed.
     */
    private final Logger logger;

    /**
     * Null means buffering is off. In that state entries are dropped, not kept.
     */
    private List<Object> buffered;

    LogBuffer( @Nonnull Logger logger ) {
        this.logger = logger;
    }

    /**
     * Returns false to prevent entry and add it to buffered
     * @param level the log level
     * @param entry the entry
     * @return false
     */
    public boolean bufferEntry( LogLevel level, Object entry ) {
        List<Object> buffer = buffered;
        if( buffer != null ) {
            buffer.add( entry );
        }
        // Always false, so every entry is suppressed whether or not it is buffered.
        return false;
    }

    /**
     * Start to buffer log entries
     */
    void startBuffering() {
        // Synchronized because log entries may be added from ice4j threads while another thread
        // flushes.
        buffered = Collections.synchronizedList( new ArrayList<>() );
    }

    /**
     * Stop buffering and discard the buffered entries
     */
    void stopBuffering() {
        buffered = null;
    }

    /**
     * Log all buffered entries and stop buffering
     */
    void flushBuffered() {
        List<Object> buffer = buffered;
        if( buffer != null ) {
            // The field is cleared before replay, so flushed entries that go back through this
            // filter are not buffered again.
            buffered = null;
            for( Object entry : buffer ) {
                // Every buffered entry is written at error level, whatever its original level.
                logger.error( entry );
            }
        }
    }

    @Override
    public boolean test( Object t, Object u ) {
        return bufferEntry( (LogLevel)t, u );
    }
}
