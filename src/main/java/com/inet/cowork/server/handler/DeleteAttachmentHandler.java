package com.inet.cowork.server.handler;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.DeleteAttachmentRequest;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handler to delete an attachment of a message.
 */
public class DeleteAttachmentHandler extends CoWorkHandler<DeleteAttachmentRequest, Void> {

    /**
     * Deletes an attachment belongs to a message in a channel.
     *
     * @param request  the request
     * @param response the response (not used here)
     * @param input    the DeleteAttachmentRequest argument containing the {@link GUID} identifying the
     *                 channel, message and attachment
     * @return null
     * @throws IOException if an output error occurs
     */
    public Void deleteAttachment(HttpServletRequest request, HttpServletResponse response, DeleteAttachmentRequest input)
            throws IOException {
        // userId may be null; it then has to pass the membership check below.
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();

        CoWorkManager coworkManager = CoWorkManager.getInstance();
        // get all data
        GUID channelId = input.getChannelId();
        GUID messageId = input.getMessageId();
        GUID attachmentId = input.getAttachmentId();
        // Every refusal below returns null just like a deletion, so the client cannot tell a
        // denied or missing item from success.
        CoWorkChannel channel = coworkManager.getChannel(channelId);

        // has user access to this channel?
        if (channel == null || !coworkManager.isMemberOfChannel(channelId, userId)) {
            return null;
        }
        // A channel whose team cannot be loaded is treated like an inaccessible channel.
        CoWorkTeam team = coworkManager.getTeam(channel.getTeamId());
        if (team == null) {
            return null;
        }
        // is message present?
        CoWorkMessage message = coworkManager.getMessage(channelId, messageId);
        if (message == null) {
            return null;
        }

        // has user access to remove attachment?
        GUID messageUserId = message.getUserId();
        // && binds tighter than ||, so the message's author may delete, and so may anyone when
        // team.isAdmin() is true. An attachment on a message without an author is removed only
        // through isAdmin().
        if (messageUserId != null && messageUserId.equals(userId) || team.isAdmin()) {
            coworkManager.deleteAttachment(channelId, messageId, attachmentId);
        }

        return null;
    }

    @Override
    public String getMethodName() {
        return "cowork.deleteattachment";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Void handle(HttpServletRequest request, HttpServletResponse response, DeleteAttachmentRequest input) throws IOException {
        return deleteAttachment(request, response, input);
    }
}
