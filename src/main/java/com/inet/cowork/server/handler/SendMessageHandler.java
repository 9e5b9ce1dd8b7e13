/*
 * Handles "cowork.sendmessage" by posting a message as the current user to a channel. The request
 * cannot choose the sender. After the channel's access check, the request's attachments are saved,
 * the text is normalized and the message is added. The new message id is then registered for the
 * request's client id.
 */
package com.inet.cowork.server.handler;

import com.inet.authentication.AccessForbiddenException;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.attachments.CoWorkAttachmentUtils;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.SendMessageRequest;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public class SendMessageHandler extends CoWorkHandler<SendMessageRequest, Void>
{
    /**
     * For security reason it's not possible to set a own sender.
     *
     * @param request the Request
     * @param response the Response
     * @param sendMessageRequest the description of the SendMessage-Request
     * @return always null
     * @throws IOException possible Exception
     */
    public Void sendMessage( final HttpServletRequest request, final HttpServletResponse response, SendMessageRequest sendMessageRequest ) throws IOException
    {
        CoWorkManager coWorkManager = CoWorkManager.getInstance();
        // The sender always comes from the logged-in account. A request without a current user
        // fails with AccessForbiddenException.
        GUID senderId = UserManager.getInstance().getCurrentUserAccountID();
        if( senderId == null )
        {
            throw new AccessForbiddenException();
        }
        // The channel's last-blurred state for the sender is updated before the channel is
        // checked. It runs even when the channel later turns out to be missing or unavailable.
        CoWorkManager.getInstance().updateChannelLastBlurred( senderId, sendMessageRequest.getChannelId(), null );
        CoWorkChannel channel = CoWorkManager.getInstance().getChannel( sendMessageRequest.getChannelId() );
        // A missing or unavailable channel gets a 403 error response. Nothing is saved in that
        // case.
        if( channel == null || !channel.isAvailable() )
        {
            // channel not found or not available to the user
            response.sendError( HttpServletResponse.SC_FORBIDDEN, "Access not granted" );
            return null;
        }
        // Attachments are stored before the message exists so that their ids can be passed to
        // addMessage.
        List<GUID> attachments = CoWorkAttachmentUtils.saveAttachmentsForRequest( sendMessageRequest.getChannelId(), sendMessageRequest.getAttachments(), request );
        String text = sendMessageRequest.getText();
        if( !StringFunctions.isEmpty( text ) )
        {
            // Non-breaking spaces are turned into normal spaces. Null or empty text is passed on
            // unchanged.
            text = text.replace( '\u00A0', ' ' );
        }
        CoWorkMessage msg = coWorkManager.addMessage( sendMessageRequest.getClientId(), sendMessageRequest.getChannelId(), senderId, sendMessageRequest.getParentId(), text,
            attachments );
        // Links the stored message id to the client-side id sent with the request.
        coWorkManager.setClientTargetMessage( msg.getId(), sendMessageRequest.getClientId() );
        return null;
    }

    @Override
    public String getMethodName()
    {
        return "cowork.sendmessage";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    @Nullable
    public Void handle( HttpServletRequest request, HttpServletResponse response, SendMessageRequest requestDescription ) throws IOException
    {
        // Handle just delegates to sendMessage.
        return sendMessage( request, response, requestDescription );
    }

}
