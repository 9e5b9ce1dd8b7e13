// Stands in for the host platform's sign-in: HTTP Basic authentication against the users of the settings.
package com.inet.plugin.launcher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Checks the HTTP Basic credentials of a request against the users of the {@link Settings}.
 */
public class Authenticator {

    /**
     * Returns the user of an "Authorization: Basic ..." header.
     * @param authorization the header value, may be null
     * @return the user, or null if the header is missing, malformed or the password is wrong
     */
    public static Settings.Account authenticate( String authorization ) {
        if( authorization == null || !authorization.regionMatches( true, 0, "Basic ", 0, 6 ) ) {
            return null;
        }
        String decoded;
        try {
            decoded = new String( Base64.getDecoder().decode( authorization.substring( 6 ).trim() ), StandardCharsets.UTF_8 );
        } catch( IllegalArgumentException e ) {
            return null;
        }
        int colon = decoded.indexOf( ':' );
        if( colon < 0 ) {
            return null;
        }
        Settings.Account user = Settings.get().getUser( decoded.substring( 0, colon ) );
        if( user == null || user.getPassword() == null ) {
            return null;
        }
        byte[] given = decoded.substring( colon + 1 ).getBytes( StandardCharsets.UTF_8 );
        return MessageDigest.isEqual( given, user.getPassword().getBytes( StandardCharsets.UTF_8 ) ) ? user : null;
    }
}
