/*
 * Lets the logged-in user choose whether the activecall flag appears in their CoWork user status.
 * Turning sharing off removes the flag. Turning it on adds the flag only while the user is in at
 * least one call. The status is saved only when the flag set actually changed.
 */
package com.inet.cowork.calls.server.event;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.UserStatus;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

/**
 * Event to inform the server that we changed our share call status
 */
public class ShareCallStatusEvent extends WebSocketEvent<Boolean> {

  @Override
  public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, Boolean share ) throws IOException {
    GUID userID = UserManager.getInstance().getCurrentUserAccountID();
    if( userID == null ) {
      return; // no logged in user
    }
    if( !share.booleanValue() ) {
      UserStatus userStatus = CoWorkManager.getInstance().getUserStatus( userID );
      // The set's remove and add return whether the set changed, so a status that stays the same
      // is not saved again.
      if( userStatus.getFlags().remove( "activecall" ) ) {
        CoWorkManager.getInstance().saveUserStatus( userStatus );
      }
    } else {
      // Outside a call, a request to share does nothing, so the flag never shows without a call.
      if( CoWorkCallsManager.getInstance().getUserCalls( userID ).size() > 0 ) {
        // only set the flag if the user is currently in a call
        UserStatus userStatus = CoWorkManager.getInstance().getUserStatus( userID );
        if( userStatus.getFlags().add( "activecall" ) ) {
          CoWorkManager.getInstance().saveUserStatus( userStatus );
        }
      }
    }
  }

  @Override
  public String getEventName() {
    return "cowork.call.sharecallstatus.changed";
  }
}
