// Stands in for the host platform (com.inet.http.servlet); written from the project's calls, see README.
package com.inet.http.servlet;

import com.inet.lib.util.Scope;
import java.util.Locale;

/**
 * Stand-in for the host platform type ClientLocale.
 */
public class ClientLocale {
    public static Locale getThreadLocale() {
        return null;
    }

    public static Scope scope( Locale locale ) {
        return null;
    }
}
