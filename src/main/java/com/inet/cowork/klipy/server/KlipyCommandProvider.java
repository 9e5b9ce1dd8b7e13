/*
 * Supplies the single command description for the gif command, with its name and help text taken
 * from the plugin's message bundle. The channel id is not used, so every channel gets the same
 * list.
 */
package com.inet.cowork.klipy.server;

import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.cowork.klipy.CoWorkKlipyServerPlugin;
import com.inet.id.GUID;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Provides the description of the gif command.
 *
 */
public class KlipyCommandProvider implements CoWorkCommandProvider
{

    /**
     * @see CoWorkCommandProvider#getCommands(GUID)
     */
    @Override
    public @Nullable List<CommandDescription> getCommands(GUID channelID)
    {
        return List.of(new CommandDescription(CoWorkKlipyServerPlugin.MSG.getMsg("cowork.klipy.command.cmd"), //$NON-NLS-1$
                CoWorkKlipyServerPlugin.MSG.getMsg("cowork.klipy.command.description") //$NON-NLS-1$
        ));
    }
}
