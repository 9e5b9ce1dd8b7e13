package com.inet.cowork.server.handler;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.LeaveDMRequest;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handler to leave a direct message channel
 */
public class LeaveDMHandler extends CoWorkHandler<LeaveDMRequest, Void>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public Void handle( HttpServletRequest request, HttpServletResponse response, LeaveDMRequest data ) throws IOException
  {
    return leaveDirectMessage( request, response, data );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "cowork.leavedm";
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
   * @param data {@link LeaveDMRequest}
   * @return void
   * @throws IOException on error
   */
  public Void leaveDirectMessage( HttpServletRequest request, HttpServletResponse response, LeaveDMRequest data ) throws IOException
  {
    // The current account leaves the channel named in the request. This handler checks neither
    // that the channel exists nor that the user belongs to it, and it returns nothing.
    CoWorkManager.getInstance().leaveDirectMessageChannel( data.getChannelId(), UserManager.getInstance().getCurrentUserAccountID() );
    return null;
  }

}
