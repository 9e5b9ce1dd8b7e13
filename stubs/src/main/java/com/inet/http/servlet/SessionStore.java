// Stands in for the host platform (com.inet.http.servlet); written from the project's calls, see README.
package com.inet.http.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import javax.annotation.Nullable;

/**
 * The HTTP request and session the current thread works for; the launcher sets them while a request runs.
 */
public class SessionStore {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private static final ThreadLocal<HttpSession>        SESSION = new ThreadLocal<>();

    private static volatile int                          port;

    /**
     * Sets the request and session of the current thread (host-internal, used by the launcher and the websocket dispatch).
     * @param request the request or null
     * @param session the session or null
     */
    public static void set( @Nullable HttpServletRequest request, @Nullable HttpSession session ) {
        REQUEST.set( request );
        SESSION.set( session );
    }

    /**
     * Sets the HTTP port the server listens on (host-internal, used by the launcher).
     * @param serverPort the port
     */
    public static void setPort( int serverPort ) {
        port = serverPort;
    }

    /**
     * Returns the request of the current thread.
     * @return the request, null outside a request
     */
    @Nullable
    public static HttpServletRequest getHttpServletRequest() {
        return REQUEST.get();
    }

    /**
     * Returns the session of the current thread.
     * @param create whether a request's session is created if it has none
     * @return the session or null
     */
    @Nullable
    public static HttpSession getHttpSession( boolean create ) {
        HttpSession session = SESSION.get();
        HttpServletRequest request = REQUEST.get();
        return session != null || request == null ? session : request.getSession( create );
    }

    /**
     * Returns the root URL of the server, ending with a slash.
     * @return e.g. "http://127.0.0.1:8099/"
     */
    public static String getRootURL() {
        return "http://127.0.0.1:" + port + "/";
    }
}
