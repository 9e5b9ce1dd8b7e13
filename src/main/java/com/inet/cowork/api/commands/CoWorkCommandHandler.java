package com.inet.cowork.api.commands;

import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension point to handle command messages, i.e. messages starting with a slash.
 */
public interface CoWorkCommandHandler
{
    /**
     * Handles a command message.
     *
     * @param channelId the channel of the message
     * @param messageId the id of the message
     * @param userId the sender of the message, or null
     * @param command the text of the message without the leading slash
     * @return true if the command was handled; no other handler is asked then
     */
    boolean handleCommandMessage( @Nonnull GUID channelId, @Nonnull GUID messageId, @Nullable GUID userId, @Nonnull String command );
}
