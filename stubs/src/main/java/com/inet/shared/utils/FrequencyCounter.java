// Stands in for the host platform (com.inet.shared.utils); written from the project's calls, see README.
package com.inet.shared.utils;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host platform type FrequencyCounter.
 */
public class FrequencyCounter {
    public FrequencyCounter( int window, TimeUnit unit ) {
    }

    public void increment() {
    }

    public int getCount() {
        return 0;
    }

    public long getLastTime() {
        return 0;
    }
}
