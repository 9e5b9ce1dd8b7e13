/*
 * Routes a channel message to the multi-step command that the MultiCommandController reports as
 * running for this user and channel. The lookup key is a bot context built from the string ids. If
 * a command is found, it advances through handleNextStep and replies into the channel via a
 * ChannelResponseFormatter.
 */
package com.inet.cowork.integration.collaboration;

import com.inet.collaboration.bot.BotCommandContext;
import com.inet.collaboration.bot.MultiCommand;
import com.inet.collaboration.bot.MultiCommandController;
import com.inet.cowork.api.commands.CoWorkCommand;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Passes messages to the multi command that is currently running for the user in the channel.
 * The {@link MultiCommand#handleNextStep} is executed according to the running command.
 *
 */
public class MultiCommandMessageHandler implements CoWorkCommand {

     @Override
     public boolean handleCommandMessage( @Nonnull GUID channelGUID, @Nonnull GUID messageGUID, @Nullable GUID userGUID, @Nonnull String message ) {
          MultiCommandController controller = MultiCommandController.getInstance();
          // Without a user there is no per-user running command to look up, so the message is
          // declined before the controller is asked.
          if ( userGUID == null ) {
               return false;
          }
          String channelId = channelGUID.toString();
          String userId = userGUID.toString();

          BotCommandContext context = new BotCommandContext(channelId, messageGUID.toString(), userId);
          MultiCommand command = controller.getRunningMultiCommandFor(context);
          if (command != null ) {
               ChannelResponseFormatter formatter = new ChannelResponseFormatter(context);
               command.handleNextStep( context, message, formatter );
               // The return value is true when the running command consumed the message, and false
               // when nothing is running for this user in this channel.
               return true;
          }
          return false;
     }
}
