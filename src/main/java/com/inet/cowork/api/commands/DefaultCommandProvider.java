package com.inet.cowork.api.commands;

import com.inet.id.GUID;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Lists the built-in commands of {@link DefaultCommandHandler}, which are none.
 */
public class DefaultCommandProvider implements CoWorkCommandProvider
{
    /**
     * {@inheritDoc}
     */
    @Override
    public List<CommandDescription> getCommands( @Nullable GUID channelId )
    {
        // An empty list rather than null, since there are no built-in commands to offer.
        return Collections.emptyList();
    }
}
