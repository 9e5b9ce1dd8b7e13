package com.inet.cowork.server.handler;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.DeleteMessageRequest;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handler to delete a message of a channel.
 */
public class DeleteMessageHandler extends CoWorkHandler<DeleteMessageRequest, Void> {

    /**
     * Deletes a message in a channel.
     *
     * @param request  the request
     * @param response the response (not used here)
     * @param input    the DeleteMessageRequest argument containing the {@link GUID} identifying the channel
     *                 and message to delete
     * @return null
     * @throws IOException if an output error occurs
     */
    public Void deleteMessage(HttpServletRequest request, HttpServletResponse response, DeleteMessageRequest input)
            throws IOException {
        // userId may be null; it then has to pass the membership check below.
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();

        CoWorkManager coworkManager = CoWorkManager.getInstance();
        // get all data
        GUID channelId = input.getChannelId();
        GUID messageId = input.getMessageId();
        // Each refusal returns null like a deletion, so the client sees no difference between
        // denied, missing and deleted.
        CoWorkChannel channel = coworkManager.getChannel(channelId);

        // has user access to this channel?
        if (channel == null || !coworkManager.isMemberOfChannel(channelId, userId)) {
            return null;
        }
        CoWorkTeam team = coworkManager.getTeam(channel.getTeamId());
        if (team == null) {
            return null;
        }
        // is message present?
        CoWorkMessage message = coworkManager.getMessage(channelId, messageId);
        // System messages are never deleted through this handler.
        if (message == null || message.isSystemMessage()) {
            return null;
        }

        // has user access to remove message?
        GUID messageUserId = message.getUserId();
        // A message without an author needs isAdmin(). Because of this check, a null author that
        // reaches the next condition is always deleted.
        if (messageUserId == null && !team.isAdmin()) {
            return null;
        }
        // An authored message is deleted for its author or when isAdmin() is true.
        if (messageUserId == null || messageUserId.equals(userId) || team.isAdmin()) {
            coworkManager.deleteMessage(channelId, messageId);
        }

        return null;
    }

    @Override
    public String getMethodName() {
        return "cowork.deletemessage";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Void handle(HttpServletRequest request, HttpServletResponse response, DeleteMessageRequest input) throws IOException {
        return deleteMessage(request, response, input);
    }
}
