/*
 * Posts a gif the user picked in the web client as a new chat message. After the CoWork permission
 * and channel checks it saves a content-less attachment whose properties carry the Klipy type,
 * address, id, scaled preview size and optional preview address. It then adds a message from the
 * current user that references only that attachment. It builds the same property set as
 * GifCommandHandler, so both paths produce attachments of type "klipy." plus the media type.
 */
package com.inet.cowork.klipy.server.handler;

import com.inet.authentication.AccessForbiddenException;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.klipy.server.data.KlipySendMessageRequest;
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

public class KlipySendMessageMethod extends ServiceMethod<KlipySendMessageRequest, Void>
{

    /**
     * @see ServiceMethod#invoke(HttpServletRequest, HttpServletResponse, Object)
     */
    @Override
    public Object invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, KlipySendMessageRequest requestData) throws IOException
    {
        return sendMessage(request, response, requestData);
    }

    public Void sendMessage(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, KlipySendMessageRequest requestData)
            throws IOException
    {
        // Same gate as the proxy method: CoWork permission is required before anything is read or
        // stored.
        if (!SystemPermissionChecker.checkAccess(CoWorkPermissions.PERMISSION_COWORK))
        {
            throw new AccessForbiddenException(CoWorkPermissions.PERMISSION_COWORK);
        }

        GUID channelID = requestData.getChannelId();
        CoWorkChannel channel = CoWorkManager.getInstance().getChannel(channelID);
        // An unknown or unavailable channel is rejected the same way as a missing permission, with
        // no permission named.
        if (channel == null || !channel.isAvailable())
        {
            throw new AccessForbiddenException();
        }

        // save message as attachment
        CoWorkAttachment ca = CoWorkAttachment.create(null, "gif.json", 0); //$NON-NLS-1$
        ca.addProperty("type", requestData.getType()); //$NON-NLS-1$
        ca.addProperty("url", requestData.getUrl()); //$NON-NLS-1$
        ca.addProperty("klipyId", requestData.getKlipyId()); //$NON-NLS-1$

        // resize when gifs is wide than max width. Keep aspect ratio
        int width = requestData.getWidth();
        int height = requestData.getHeight();
        // Example: 1000 x 600 gives scale 2.0, so the preview is stored as 500 x 300; widths up to
        // 500 pass unchanged.
        if (width > 500)
        {
            double scale = width / 500.0;
            width = 500;
            height = (int)Math.ceil(height / scale);
        }

        ca.addProperty("previewWidth", String.valueOf(width)); //$NON-NLS-1$
        ca.addProperty("previewHeight", String.valueOf(height)); //$NON-NLS-1$
        String previewUrl = requestData.getPreviewUrl();
        // A null or empty preview address adds no previewurl property.
        if (!StringFunctions.isEmpty(previewUrl))
        {
            ca.addProperty("previewurl", previewUrl); //$NON-NLS-1$
        }

        // The type comes from the request as sent, for example "gif" becomes "klipy.gif".
        ca.setType("klipy." + requestData.getType()); //$NON-NLS-1$

        CoWorkManager.getInstance().saveAttachment(channelID, ca, new FastByteArrayInputStream(new byte[0]));

        // send message
        List<GUID> attachments = new ArrayList<>();
        attachments.add(ca.getId());
        // The author is the logged-in user's account, not a value from the request; client id and
        // parent id are passed through unchanged.
        CoWorkManager.getInstance().addMessage(requestData.getClientId(), channelID, UserManager.getInstance().getCurrentUserAccountID(),
                                               requestData.getParentId(), null, attachments);

        // Nothing is returned to the client; the message reaches it through CoWork's normal
        // message flow.
        return null;
    }

    /**
     * @see com.inet.remote.gui.angular.ServiceMethod#getMethodName()
     */
    @Override
    public String getMethodName()
    {
        // Name the web client uses to send a picked gif.
        return "cowork.klipy.sendmessage"; //$NON-NLS-1$
    }

    /**
     * @see com.inet.remote.gui.angular.ServiceMethod#getMethodType()
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

}
