// Stands in for the host platform (com.inet.collaboration.bot); written from the project's calls, see README.
package com.inet.collaboration.bot;

/**
 * Stand-in for the host platform type BotCommandContext.
 */
public class BotCommandContext {
    public BotCommandContext( String channelId, String messageId, String userId ) {
    }

    public String getChannelId() {
        return null;
    }

    public String getUserId() {
        return null;
    }
}
