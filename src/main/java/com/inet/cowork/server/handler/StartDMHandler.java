package com.inet.cowork.server.handler;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.StartDMRequest;
import com.inet.cowork.server.data.StartDMResponse;
import com.inet.id.GUID;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Handles "cowork.startdm" and returns the id of the direct-message channel with the given user.
 */
public class StartDMHandler extends CoWorkHandler<StartDMRequest, StartDMResponse>
{
    /**
     * start a DM dialog with an user
     *
     * @param request the Request
     * @param response the Response
     * @param startDMRequest the request
     * @return return the channel of the dialog
     * @throws IOException possible Exception
     */
    public StartDMResponse startDM( final HttpServletRequest request, final HttpServletResponse response, StartDMRequest startDMRequest ) throws IOException
    {
        GUID userId = startDMRequest.getUserId();
        // true is passed to getDirectMessageChannel; the returned channel is used without a null
        // check.
        CoWorkChannel channel = CoWorkManager.getInstance().getDirectMessageChannel( userId, true );
        return new StartDMResponse( channel.getId() );
    }

    @Override
    public String getMethodName()
    {
        return "cowork.startdm";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    @Nullable
    public StartDMResponse handle( HttpServletRequest request, HttpServletResponse response, StartDMRequest requestDescription ) throws IOException
    {
        return startDM( request, response, requestDescription );
    }

}
