// Stands in for the host platform (com.inet.collaboration.bot); written from the project's calls, see README.
package com.inet.collaboration.bot;

/**
 * Where a bot command was given: the channel, the message and the user, as text.
 */
public class BotCommandContext {
    private final String channelId;

    private final String userId;

    /**
     * Creates the context.
     * @param channelId the channel
     * @param messageId the message of the command
     * @param userId the user, empty for none
     */
    public BotCommandContext( String channelId, String messageId, String userId ) {
        this.channelId = channelId;
        this.userId = userId;
    }

    /**
     * Returns the channel.
     * @return the channel id
     */
    public String getChannelId() {
        return channelId;
    }

    /**
     * Returns the user.
     * @return the user id, empty for none
     */
    public String getUserId() {
        return userId;
    }
}
