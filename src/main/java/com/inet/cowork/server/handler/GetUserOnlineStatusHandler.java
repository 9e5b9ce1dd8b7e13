/*
 * Reports a user's online status to the client while hiding invisible users. handle delegates to
 * loadUserOnlineStatus, which looks the status up in CoWorkManager and substitutes offline when
 * none is known. It also masks invisible as offline unless the requested user is the current user.
 */
package com.inet.cowork.server.handler;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.OnlineStatus;
import com.inet.cowork.api.model.UserStatus;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.GetUserOnlineStatusRequest;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handler to load the online status of a user
 */
public class GetUserOnlineStatusHandler extends CoWorkHandler<GetUserOnlineStatusRequest, UserStatus>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public UserStatus handle( HttpServletRequest request, HttpServletResponse response, GetUserOnlineStatusRequest data ) throws IOException
  {
    return loadUserOnlineStatus( request, response, data );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "cowork.getuseronlinestatus";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * @param request {@link HttpServletRequest}
   * @param response {@link HttpServletResponse}
   * @param data {@link GetUserOnlineStatusRequest}
   * @return the {@link com.inet.cowork.api.model.UserStatus}
   * @throws IOException on error
   */
  public UserStatus loadUserOnlineStatus( HttpServletRequest request, HttpServletResponse response, GetUserOnlineStatusRequest data ) throws IOException
  {
    GUID userId = data.getUserId();
    // A request without a user id yields a null result instead of an error.
    if( userId == null )
    {
      return null;
    }

    UserStatus status = CoWorkManager.getInstance().getUserStatus( userId );
    // An unknown status becomes offline with no custom status and no flags.
    if( status == null )
    {
      // Fallback if no status is known
      status = new UserStatus( userId, OnlineStatus.offline, null, null );
    }
    // Example: user A is invisible. When B asks about A, the result shows A as offline with A's
    // custom status and flags kept. When A asks about itself, it still sees invisible.
    if (status.getStatus() == OnlineStatus.invisible && !userId.equals( UserManager.getInstance().getCurrentUserAccountID() ))
    {
      status = new UserStatus( userId, OnlineStatus.offline, status.getCustomStatus(), status.getFlags() );
    }
    return status;
  }

}
