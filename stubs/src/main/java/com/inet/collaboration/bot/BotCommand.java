// Stands in for the host platform (com.inet.collaboration.bot); written from the project's calls, see README.
package com.inet.collaboration.bot;

import java.util.List;

/**
 * Stand-in for the host platform type BotCommand.
 */
public interface BotCommand {
    List<String> getSyntaxExamples();

    String getHelpDescription();

    boolean canHandle( BotCommandContext context, String command );

    void respondToCommand( BotCommandContext context, String command, BotResponseFormatter formatter );
}
