// Stands in for the host platform (com.inet.authentication.base); written from the project's calls, see README.
package com.inet.authentication.base;

import com.inet.authentication.LoginProcessor;
import jakarta.servlet.http.HttpSession;

/**
 * Stand-in for the host platform type LoginManager.
 */
public class LoginManager {
    public static LoginProcessor getLoginProcessor( HttpSession session ) {
        return null;
    }

    public static boolean isGuestAccount() {
        return false;
    }
}
