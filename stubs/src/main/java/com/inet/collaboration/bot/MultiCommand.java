// Stands in for the host platform (com.inet.collaboration.bot); written from the project's calls, see README.
package com.inet.collaboration.bot;

/**
 * Stand-in for the host platform type MultiCommand.
 */
public interface MultiCommand {
    void handleNextStep( BotCommandContext context, String message, BotResponseFormatter formatter );
}
