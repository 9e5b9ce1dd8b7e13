package com.inet.cowork.api.commands;

import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension point that sees every new message before the command handlers, e.g. to continue a command of several
 * steps.
 */
public interface CoWorkCommand
{
    /**
     * Handles a new message.
     *
     * @param channelGUID the channel of the message
     * @param messageGUID the id of the message
     * @param userGUID the sender of the message, or null
     * @param message the text of the message
     * @return true if the message was consumed; it is not handled as a command then
     */
    boolean handleCommandMessage( @Nonnull GUID channelGUID, @Nonnull GUID messageGUID, @Nullable GUID userGUID, @Nonnull String message );
}
