package com.inet.cowork.calls.server.sfu;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;

/**
 * Utilities to make logs readable for call problem analysis.
 */
public class ClientLogs {

    /**
     * Provides a description of the client for log files. The display name of the user will be added if possible.
     *
     * @param clientId The technical Client ID
     * @return the description
     */
    @Nonnull
    public static StringBuilder describeClient( String clientId ) {
        // Always starts with the raw client ID; the display name is appended only when the
        // connection, login and user account can all be resolved.
        StringBuilder sb = new StringBuilder( clientId );
        WebsocketConnection connection = WebSocketEventHandler.getInstance().getConnection( clientId );
        if (connection != null) {
            LoginProcessor login = LoginManager.getLoginProcessor( connection.getActiveHttpSession() );
            if (login != null) {
                GUID userId = login.getUserAccountID();
                UserAccount account = UserManager.getInstance().getUserAccount( userId );
                if (account != null) {
                    sb.append( " (" ).append( account.getDisplayName() ).append( ')' );
                }
            }
        }
        return sb;
    }
}
