// Stands in for the host platform (com.inet.shared.utils); written from the project's calls, see README.
package com.inet.shared.utils;

import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

/**
 * Counts events within a sliding time window, e.g. packets in the last minute.
 */
public class FrequencyCounter {
    private final long             windowMillis;

    private final ArrayDeque<Long> times = new ArrayDeque<>();

    private long                   lastTime;

    /**
     * Creates the counter.
     * @param window the length of the window
     * @param unit the unit of the length
     */
    public FrequencyCounter( int window, TimeUnit unit ) {
        windowMillis = unit.toMillis( window );
    }

    /**
     * Counts one event now.
     */
    public synchronized void increment() {
        lastTime = System.currentTimeMillis();
        times.addLast( lastTime );
        purge( lastTime );
    }

    /**
     * Returns the number of events within the window.
     * @return the count
     */
    public synchronized int getCount() {
        purge( System.currentTimeMillis() );
        return times.size();
    }

    /**
     * Returns the time of the last event.
     * @return milliseconds since the epoch, 0 if none
     */
    public synchronized long getLastTime() {
        return lastTime;
    }

    private void purge( long now ) {
        while( !times.isEmpty() && times.peekFirst() <= now - windowMillis ) {
            times.removeFirst();
        }
    }
}
