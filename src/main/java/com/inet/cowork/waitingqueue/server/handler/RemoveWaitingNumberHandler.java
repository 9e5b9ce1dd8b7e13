/*
 * Lets the calling user, as room user, take one user's entry out of their own queue. With accept
 * set, the manager's acceptRequest is used, otherwise removeRequest. The client gets no result
 * either way.
 */
package com.inet.cowork.waitingqueue.server.handler;

import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.waitingqueue.server.WaitingQueueManager;
import com.inet.cowork.waitingqueue.server.data.RemoveWaitingNumberRequest;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handles "cowork.waitingqueue.removewaitingnumber": the current user, as room user, removes a request from their
 * queue; an accepted request is done and its user is notified.
 */
public class RemoveWaitingNumberHandler extends CoWorkHandler<RemoveWaitingNumberRequest, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Void handle( HttpServletRequest request, HttpServletResponse response, RemoveWaitingNumberRequest data ) throws IOException
    {
        // The queue is always the caller's own, taken from the login; the data only names the
        // waiting user.
        GUID roomUser = UserManager.getInstance().getCurrentUserAccountID();
        // Exactly one of the two manager calls runs per request, chosen only by the accept flag.
        if( data.isAccept() )
        {
            WaitingQueueManager.getInstance().acceptRequest( roomUser, data.getUserId() );
        }
        else
        {
            WaitingQueueManager.getInstance().removeRequest( roomUser, data.getUserId() );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "cowork.waitingqueue.removewaitingnumber";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }
}
