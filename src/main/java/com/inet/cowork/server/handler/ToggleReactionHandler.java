/*
 * Handles "cowork.togglereaction" by switching one reaction on or off for the current user on a
 * message. The user is checked first, then the channel, and only then is the toggle passed to
 * CoWorkManager.
 */
package com.inet.cowork.server.handler;

import com.inet.authentication.AccessForbiddenException;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.ToggleReactionRequest;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nullable;

public class ToggleReactionHandler extends CoWorkHandler<ToggleReactionRequest, Void>
{
    /**
     * The reaction is always toggled for the current user.
     *
     * @param request the Request
     * @param response the Response
     * @param message the description of the message
     * @return always null
     * @throws IOException possible Exception
     */
    public Void toggleReaction( final HttpServletRequest request, final HttpServletResponse response, ToggleReactionRequest message ) throws IOException
    {
        CoWorkManager coWorkManager = CoWorkManager.getInstance();
        // The reacting user always comes from the logged-in account. Without one,
        // AccessForbiddenException is thrown.
        GUID senderId = UserManager.getInstance().getCurrentUserAccountID();
        if( senderId == null )
        {
            throw new AccessForbiddenException();
        }
        CoWorkChannel channel = CoWorkManager.getInstance().getChannel( message.getChannelId() );
        // A missing or unavailable channel gets a 403 error response, and no reaction is changed.
        if( channel == null || !channel.isAvailable() )
        {
            // channel not found or not available to the user
            response.sendError( HttpServletResponse.SC_FORBIDDEN, "Access not granted" );
            return null;
        }
        // The message id is not checked here. CoWorkManager receives the channel, message, user
        // and reaction short name as given.
        coWorkManager.toggleReaction( message.getChannelId(), message.getMessageId(), senderId, message.getReactionShortName() );
        return null;
    }

    @Override
    public String getMethodName()
    {
        return "cowork.togglereaction";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    @Nullable
    public Void handle( HttpServletRequest request, HttpServletResponse response, ToggleReactionRequest requestDescription ) throws IOException
    {
        // Handle just delegates to toggleReaction.
        return toggleReaction( request, response, requestDescription );
    }

}
