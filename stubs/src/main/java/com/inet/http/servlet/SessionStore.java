// Stands in for the host platform (com.inet.http.servlet); written from the project's calls, see README.
package com.inet.http.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Stand-in for the host platform type SessionStore.
 */
public class SessionStore {
    public static HttpServletRequest getHttpServletRequest() {
        return null;
    }

    public static HttpSession getHttpSession( boolean create ) {
        return null;
    }

    public static String getRootURL() {
        return null;
    }
}
