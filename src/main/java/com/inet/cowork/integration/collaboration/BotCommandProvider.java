/*
 * Builds the command list for a channel from every BotCommand the plugin manager returns. Each
 * syntax example becomes its own description carrying that command's help text.
 */
package com.inet.cowork.integration.collaboration;

import com.inet.collaboration.bot.BotCommand;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides all registered {@link BotCommand}s as {@link CommandDescription}.
 */
public class BotCommandProvider implements CoWorkCommandProvider {

    @Override
    public List<CommandDescription> getCommands( GUID channelId ) {
        // The channel id is not consulted, so every channel gets the same list.
        List<CommandDescription> commands = new ArrayList<>();
        List<BotCommand> botCommands = ServerPluginManager.getInstance().get(BotCommand.class);
        for (BotCommand command : botCommands) {
            // A command with three syntax examples yields three entries sharing one help text, and
            // a command with none yields no entry.
            for( String syntax : command.getSyntaxExamples() ) {
                commands.add(new CommandDescription(syntax, command.getHelpDescription()));
            }
        }
        return commands;
    }
}
