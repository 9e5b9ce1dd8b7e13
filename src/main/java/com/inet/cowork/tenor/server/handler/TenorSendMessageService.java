package com.inet.cowork.tenor.server.handler;

import com.inet.authentication.AccessForbiddenException;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.tenor.server.data.TenorSendMessageRequest;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Endpoint to send a message to a given channel and parent id
 */
public class TenorSendMessageService extends ServiceMethod<TenorSendMessageRequest, Void>
{

    /**
     * Sends a message to a given channel and parent id
     *
     * @param req      The http Servlet request (required by the interface)
     * @param resp     The http Servlet reponse (required by the interface)
     * @param data The data necessary to send the tenor attachment
     * @return The server response, always null
     * @throws IOException         if an IOException occurs
     */
    @Nullable
    public Void sendMessage( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, TenorSendMessageRequest data ) throws IOException
    {
        // Only users with the cowork permission may post a GIF message.
        if( !SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK ) )
        {
            throw new AccessForbiddenException( CoWorkPermissions.PERMISSION_COWORK );
        }
        GUID channelId = data.getChannelId();
        CoWorkChannel channel = CoWorkManager.getInstance().getChannel( channelId );
        // A missing channel and an unavailable channel throw the same exception, so the caller
        // cannot tell them apart.
        if( channel == null || !channel.isAvailable() )
        {
            throw new AccessForbiddenException();
        }
        final CoWorkAttachment attachment = CoWorkAttachment.create( null, "gif.json", 0 );
        attachment.addProperty( "type", data.getType() );
        attachment.addProperty( "url", data.getUrl() );
        attachment.addProperty( "tenorId", data.getTenorId() );
        // Width and height come from the client request and are not checked against Tenor.
        int width = data.getWidth();
        int height = data.getHeight();

        // Limit the image size to 500px
        if (width > 500) {
            // For example, 1000x600 becomes 500x300; widths up to 500 are kept as sent.
            double ratio = (width / 500.0);
            width = 500;
            height = (int)Math.ceil(height / ratio);
        }
        attachment.addProperty( "previewWidth", String.valueOf(width));
        attachment.addProperty( "previewHeight", String.valueOf(height));
        final String previewurl = data.getPreviewUrl();
        if( !StringFunctions.isEmpty( previewurl ) )
        {
            attachment.addProperty( "previewurl", previewurl );
        }
        // The client-supplied type becomes the suffix of the attachment type, as "tenor.mp4" or
        // "tenor.gif".
        attachment.setType( "tenor."+data.getType() );
        // The attachment is saved with empty content before the message that refers to it is
        // added.
        CoWorkManager.getInstance().saveAttachment( channelId, attachment, new FastByteArrayInputStream( new byte[0] ) );

        List<GUID> attachments = new ArrayList<>();
        attachments.add( attachment.getId() );

        // The message has no text and is posted as the current user, under the client id and
        // parent id from the request.
        CoWorkManager.getInstance().addMessage( data.getClientId(), channelId, UserManager.getInstance().getCurrentUserAccountID(), data.getParentId(), null, attachments );

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "cowork.tenor.sendmessage";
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
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, TenorSendMessageRequest value ) throws IOException
    {
        return sendMessage( req, resp, value);
    }
}
