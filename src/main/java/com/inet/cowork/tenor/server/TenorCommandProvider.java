/*
 * Adds a single localized Tenor command to the command autocomplete.
 */
package com.inet.cowork.tenor.server;

import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.cowork.tenor.CoWorkTenorServerPlugin;
import com.inet.id.GUID;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Provides the Tenor command for autocomplete
 */
public class TenorCommandProvider implements CoWorkCommandProvider
{

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public List<CommandDescription> getCommands( GUID channelID )
    {
        // The channel ID is ignored, so every channel gets the same single entry. Both the command
        // text and its description come from the language resources.
        return List.of(new CommandDescription(CoWorkTenorServerPlugin.MSG.getMsg("cowork.tenor.command.cmd"), CoWorkTenorServerPlugin.MSG.getMsg("cowork.tenor.command.description")));

    }

}
