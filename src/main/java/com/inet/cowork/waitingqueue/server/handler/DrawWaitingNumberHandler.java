/*
 * Puts the calling user into the waiting queue of the room user named in the request, but only
 * after checking that this id has a known account. The channel, message and topic, each possibly
 * null, are passed on unchanged, and the client gets no result.
 */
package com.inet.cowork.waitingqueue.server.handler;

import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.waitingqueue.server.WaitingQueueManager;
import com.inet.cowork.waitingqueue.server.data.DrawWaitingNumberRequest;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handles "cowork.waitingqueue.drawwaitingnumber": the current user draws a waiting number in the queue of a
 * room user.
 */
public class DrawWaitingNumberHandler extends CoWorkHandler<DrawWaitingNumberRequest, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Void handle( HttpServletRequest request, HttpServletResponse response, DrawWaitingNumberRequest data ) throws IOException
    {
        GUID roomUser = data.getRoomUserId();
        // a queue is only drawn at a known user
        if( UserManager.getInstance().getUserAccount( roomUser ) == null )
        {
            // For an id without an account, the call ends here with the same empty answer as on
            // success, and the manager is not called.
            return null;
        }
        // The waiting user is always the caller, taken from the login, never an id from the data.
        WaitingQueueManager.getInstance().addConsultationRequest( roomUser, UserManager.getInstance().getCurrentUserAccountID(),
                                                                  data.getChannelId(), data.getMessageId(), data.getTopic() );
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "cowork.waitingqueue.drawwaitingnumber";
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
