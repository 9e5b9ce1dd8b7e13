/*
 * Dispatches a channel command message to the first BotCommand, in the order the plugin manager
 * returns them, whose canHandle accepts it. A bot context is built from the string forms of the
 * ids. The matching command answers through a ChannelResponseFormatter that posts into the same
 * channel.
 */
package com.inet.cowork.integration.collaboration;

import com.inet.collaboration.bot.BotCommand;
import com.inet.collaboration.bot.BotCommandContext;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Passes command messages to the first registered {@link BotCommand} that can handle them.
 *
 */
public class CommandMessageHandler implements CoWorkCommandHandler {

    @Override
    public boolean handleCommandMessage( @Nonnull GUID channelId,
                                         @Nonnull GUID messageId,
                                         @Nullable GUID userId,
                                         @Nonnull String command) {
        BotCommandContext context = new BotCommandContext(channelId.toString(),
                                                          messageId.toString(),
                                                          userId == null ? "" : userId.toString());

        List<BotCommand> commands = ServerPluginManager.getInstance().get(BotCommand.class);
        for (BotCommand botCommand : commands) {
           if (botCommand.canHandle(context, command)) {
               ChannelResponseFormatter formatter = new ChannelResponseFormatter(context);
               botCommand.respondToCommand(context, command, formatter);
               // Stops at the first match, so later commands never see the message; false is
               // returned only when no command accepted it.
               return true;
           }
        }

        return false;
    }
}
