// Stands in for the host platform (com.inet.collaboration.bot); written from the project's calls, see README.
package com.inet.collaboration.bot;

/**
 * Stand-in for the host platform type MultiCommandController.
 */
public class MultiCommandController {
    public static MultiCommandController getInstance() {
        return null;
    }

    public MultiCommand getRunningMultiCommandFor( BotCommandContext context ) {
        return null;
    }
}
