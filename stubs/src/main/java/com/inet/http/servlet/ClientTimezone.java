// Stands in for the host platform (com.inet.http.servlet); written from the project's calls, see README.
package com.inet.http.servlet;

import java.util.TimeZone;

/**
 * The time zone of the client; the stand-in uses the server's zone.
 */
public class ClientTimezone {

    /**
     * Returns the client's time zone.
     * @return the default time zone of this machine
     */
    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
