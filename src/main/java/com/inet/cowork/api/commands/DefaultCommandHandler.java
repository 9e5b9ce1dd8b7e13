package com.inet.cowork.api.commands;

import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The handler of the built-in commands. CoWork has no built-in command, so it handles nothing and leaves every command
 * to the other handlers.
 */
public class DefaultCommandHandler implements CoWorkCommandHandler
{
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleCommandMessage( @Nonnull GUID channelId, @Nonnull GUID messageId, @Nullable GUID userId, @Nonnull String command )
    {
        // Always false, so the dispatcher goes on to the next handler and this one never takes a
        // command away from them.
        return false;
    }
}
