/*
 * Handles "cowork.updatemessage" by replacing a message's text. The change only happens when the
 * current user is a channel member and sent the message, and the message is not a system message.
 * Each failed check simply returns null without an error response.
 */
package com.inet.cowork.server.handler;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.UpdateMessageRequest;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nullable;

public class UpdateMessageHandler extends CoWorkHandler<UpdateMessageRequest, Void>
{
    /**
     * Only the sender of a message may change its text.
     *
     * @param request the Request
     * @param response the Response
     * @param updateMessage the description of the UpdateMessage-Request
     * @return always null
     * @throws IOException possible Exception
     */
    public Void updateMessage( final HttpServletRequest request, final HttpServletResponse response, UpdateMessageRequest updateMessage ) throws IOException
    {
        GUID currentUser = UserManager.getInstance().getCurrentUserAccountID();
        GUID channelId = updateMessage.getChannelId();
        GUID messageId = updateMessage.getMessageId();
        CoWorkManager coWorkManager = CoWorkManager.getInstance();
        // An unknown channel ends the request quietly, with no error sent to the client.
        CoWorkChannel channel = coWorkManager.getChannel( channelId );
        if( channel == null )
        {
            // channel not found
            return null;
        }
        // Membership is checked for the current user id. Non-members fall through to the final
        // return with nothing changed.
        if( coWorkManager.isMemberOfChannel( channelId, currentUser ) )
        {
            CoWorkMessage msg = coWorkManager.getMessage( channelId, messageId );
            // System messages and message ids that no longer resolve are never edited.
            if( msg == null || msg.isSystemMessage() )
            {
                // no message found or I'm not allowed to replace this text message
                return null;
            }
            GUID senderId = msg.getUserId();
            // Only the original sender may edit. A message with no user id can never be edited
            // through this handler.
            if( senderId != null && senderId.equals( currentUser ) )
            {
                String text = updateMessage.getText();
                if( !StringFunctions.isEmpty( text ) )
                {
                    // As when sending, non-breaking spaces become normal spaces. Null or empty
                    // text is passed to updateMessage unchanged.
                    text = text.replace( '\u00A0', ' ' );
                }
                coWorkManager.updateMessage( channelId, messageId, text );
            }
        }
        return null;
    }

    @Override
    public String getMethodName()
    {
        return "cowork.updatemessage";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    @Nullable
    public Void handle( HttpServletRequest request, HttpServletResponse response, UpdateMessageRequest requestDescription ) throws IOException
    {
        // Handle just delegates to updateMessage.
        return updateMessage( request, response, requestDescription );
    }

}
