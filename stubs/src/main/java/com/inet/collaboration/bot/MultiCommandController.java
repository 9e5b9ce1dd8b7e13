// Stands in for the host platform (com.inet.collaboration.bot); written from the project's calls, see README.
package com.inet.collaboration.bot;

/**
 * Stand-in for the host platform type MultiCommandController.
 */
public class MultiCommandController {
    private static final MultiCommandController INSTANCE = new MultiCommandController();

    public static MultiCommandController getInstance() {
        return INSTANCE;
    }

    public MultiCommand getRunningMultiCommandFor( BotCommandContext context ) {
        return null;
    }
}
