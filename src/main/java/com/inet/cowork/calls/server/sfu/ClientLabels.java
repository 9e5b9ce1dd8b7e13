/*
 * Builds a readable label for a websocket client id, used in log messages: the id itself, followed
 * by the display name of the logged-in user account in parentheses when the connection, its login
 * processor and the account can all be found.
 */
package com.inet.cowork.calls.server.sfu;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;

public class ClientLabels
{

  /**
   * Returns a mutable builder so callers can append more text. Any lookup that yields null leaves
   * the bare id, e.g. "abc" instead of "abc (display name)".
   */
  public static @Nonnull StringBuilder describeClient( String clientId )
  {
    StringBuilder label = new StringBuilder( clientId );

    WebsocketConnection connection = WebSocketEventHandler.getInstance().getConnection( clientId );
    if( connection != null )
      {
        LoginProcessor loginProcessor = LoginManager.getLoginProcessor( connection.getActiveHttpSession() );
        if( loginProcessor != null )
          {
            GUID userAccountID = loginProcessor.getUserAccountID();
            UserAccount account = UserManager.getInstance().getUserAccount( userAccountID );
            if( account != null )
              label.append( " (" ).append( account.getDisplayName() ).append( ')' );
          }
      }

    return label;
  }
}
