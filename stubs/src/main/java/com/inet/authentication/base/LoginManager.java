// Stands in for the host platform (com.inet.authentication.base); written from the project's calls, see README.
package com.inet.authentication.base;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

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
     * The session attribute that holds the GUID of the user signed in by {@link #login}, who needs no password on each
     * request.
     */
    private static final String LOGIN_ATTRIBUTE = "cowork.login";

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

    /**
     * Signs a session in as a user, e.g. a guest under a temporary account, and tells the {@link LoginListener}s.
     * @param session the session
     * @param account the user
     */
    public static void login( HttpSession session, UserAccount account ) {
        session.setAttribute( USER_ATTRIBUTE, account.getID() );
        session.setAttribute( LOGIN_ATTRIBUTE, account.getID() );
        for( LoginListener listener : ServerPluginManager.getInstance().get( LoginListener.class ) ) {
            listener.userLoggedIn( account, account::getID );
        }
    }

    /**
     * Ends the sign-in of a session made by {@link #login} and tells the {@link LoginListener}s.
     * @param session the session, may be null
     */
    public static void logout( HttpSession session ) {
        Object userId = session == null ? null : session.getAttribute( LOGIN_ATTRIBUTE );
        if( userId == null ) {
            return;
        }
        session.removeAttribute( LOGIN_ATTRIBUTE );
        session.removeAttribute( USER_ATTRIBUTE );
        UserAccount account = UserManager.getInstance().getUserAccount( (GUID)userId );
        if( account != null ) {
            for( LoginListener listener : ServerPluginManager.getInstance().get( LoginListener.class ) ) {
                listener.userLoggedOut( account );
            }
        }
    }

    /**
     * Returns the user a session was signed in as by {@link #login} (host-internal, for the launcher).
     * @param session the session, may be null
     * @return the user's id, null if the session has no such sign-in or the account is gone
     */
    public static GUID getLoggedInUserID( HttpSession session ) {
        Object userId = session == null ? null : session.getAttribute( LOGIN_ATTRIBUTE );
        return userId instanceof GUID && UserManager.getInstance().getUserAccount( (GUID)userId ) != null ? (GUID)userId : null;
    }
}
