// Stands in for the host platform (com.inet.authentication.base); written from the project's calls, see README.
package com.inet.authentication.base;

import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;

import jakarta.servlet.http.HttpSession;

/**
 * The sign-ins of the HTTP sessions.
 */
public class LoginManager {

    /**
     * The session attribute that holds the GUID of the signed-in user; the launcher sets it.
     */
    private static final String USER_ATTRIBUTE = "cowork.userid";

    /**
     * Returns the sign-in of a session.
     * @param session the session, may be null
     * @return the sign-in, null if the session has no user
     */
    public static LoginProcessor getLoginProcessor( HttpSession session ) {
        Object userId = session == null ? null : session.getAttribute( USER_ATTRIBUTE );
        return userId instanceof GUID ? () -> (GUID)userId : null;
    }

    /**
     * Whether guests may sign in.
     * @return false: this stand-in has no guest accounts
     */
    public static boolean isGuestAccount() {
        return false;
    }
}
