// Stands in for the host platform (com.inet.http.servlet); written from the project's calls, see README.
package com.inet.http.servlet;

import com.inet.lib.util.Scope;
import jakarta.servlet.http.HttpServletRequest;
import java.util.Locale;

/**
 * The locale of the client the current thread works for.
 */
public class ClientLocale {

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /**
     * Returns the locale set for this thread, else the current request's locale, else English.
     * @return the locale
     */
    public static Locale getThreadLocale() {
        Locale locale = LOCALE.get();
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        return locale != null ? locale : request != null ? request.getLocale() : Locale.ENGLISH;
    }

    /**
     * Sets the locale of this thread until the scope is closed.
     * @param locale the locale
     * @return the scope that restores the previous locale
     */
    public static Scope scope( Locale locale ) {
        Locale previous = LOCALE.get();
        LOCALE.set( locale );
        return () -> LOCALE.set( previous );
    }
}
