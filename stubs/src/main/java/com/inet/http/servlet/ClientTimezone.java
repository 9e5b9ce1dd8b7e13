// Stands in for the host platform (com.inet.http.servlet); written from the project's calls, see README.
package com.inet.http.servlet;

import java.util.TimeZone;

/**
 * Stand-in for the host platform type ClientTimezone.
 */
public class ClientTimezone {
    public static TimeZone getTimeZone() {
        return null;
    }
}
