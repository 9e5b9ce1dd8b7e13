package com.inet.cowork.server.handler;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.UserStatus;
import com.inet.cowork.api.ui.CoWorkHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Handles "cowork.setstatus" by storing the given status object as received.
 */
public class SetStatusHandler extends CoWorkHandler<UserStatus, Void>
{
    /**
     * Saves the given user status.
     *
     * @param request the Request
     * @param response the Response
     * @param status the description of the status
     * @return always null
     * @throws IOException possible Exception
     */
    public Void setStatus( final HttpServletRequest request, final HttpServletResponse response, UserStatus status ) throws IOException
    {
        CoWorkManager coWorkManager = CoWorkManager.getInstance();
        // The status object is passed on unchanged. No check of the current user is made here.
        coWorkManager.saveUserStatus( status );
        return null;
    }

    @Override
    public String getMethodName()
    {
        return "cowork.setstatus";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    @Nullable
    public Void handle( HttpServletRequest request, HttpServletResponse response, UserStatus requestDescription ) throws IOException
    {
        return setStatus( request, response, requestDescription );
    }

}
