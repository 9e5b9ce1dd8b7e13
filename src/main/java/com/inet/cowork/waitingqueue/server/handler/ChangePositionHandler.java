/*
 * Forwards a parsed ChangePositionRequest to the waiting queue manager, with the caller's own
 * account id as the room user. The request data names only whose entry moves and whether it goes
 * to the front or the end. The client gets no result.
 */
package com.inet.cowork.waitingqueue.server.handler;

import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.waitingqueue.server.WaitingQueueManager;
import com.inet.cowork.waitingqueue.server.data.ChangePositionRequest;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handles "cowork.waitingqueue.changeposition": the current user, as room user, moves a request in their queue.
 */
public class ChangePositionHandler extends CoWorkHandler<ChangePositionRequest, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Void handle( HttpServletRequest request, HttpServletResponse response, ChangePositionRequest data ) throws IOException
    {
        // The room user comes from the login, not from the data, so a client cannot choose another
        // user's queue.
        WaitingQueueManager.getInstance().changeRequestPosition( UserManager.getInstance().getCurrentUserAccountID(), data.getUserId(),
                                                                 data.isMoveFirst() );
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "cowork.waitingqueue.changeposition";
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
