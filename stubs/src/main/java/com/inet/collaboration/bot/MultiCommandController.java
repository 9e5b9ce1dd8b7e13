// Stands in for the host platform (com.inet.collaboration.bot); written from the project's calls, see README.
package com.inet.collaboration.bot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows the command of several steps that runs for a user in a channel.
 */
public class MultiCommandController {
    private static final MultiCommandController INSTANCE = new MultiCommandController();

    private final Map<String, MultiCommand> running = new ConcurrentHashMap<>();

    /**
     * Returns the controller.
     * @return the only instance
     */
    public static MultiCommandController getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the command that runs for the user and channel of a context.
     * @param context the context
     * @return the command or null
     */
    public MultiCommand getRunningMultiCommandFor( BotCommandContext context ) {
        return running.get( context.getChannelId() + '/' + context.getUserId() );
    }

    /**
     * Starts or ends the command for the user and channel of a context (host-internal: the bot commands do so).
     * @param context the context
     * @param command the command, null to end the running one
     */
    public void setRunningMultiCommand( BotCommandContext context, MultiCommand command ) {
        String key = context.getChannelId() + '/' + context.getUserId();
        if( command == null ) {
            running.remove( key );
        } else {
            running.put( key, command );
        }
    }
}
