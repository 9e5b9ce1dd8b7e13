package com.inet.cowork.api.commands;

import com.inet.id.GUID;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Extension point that lists commands for the suggestions and the help.
 */
public interface CoWorkCommandProvider
{
    /**
     * Returns the commands offered in a channel.
     *
     * @param channelId the channel, or null for all commands
     * @return the commands, or null
     */
    @Nullable
    List<CommandDescription> getCommands( @Nullable GUID channelId );
}
