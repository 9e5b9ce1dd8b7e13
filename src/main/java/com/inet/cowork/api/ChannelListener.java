package com.inet.cowork.api;

import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Receives the changes of one opened channel for one client.
 */
public interface ChannelListener
{
    /**
     * The list of visible messages of the channel has changed.
     *
     * @param channelId the channel
     * @param visibleMessageIds the ids of the messages the client should show
     * @param changedMessages the messages the client does not know yet or that have changed
     * @param targetMessageId the message to scroll to, or null
     * @param returnedFirstMessage true if the first message of the channel is part of the list
     * @param returnedLastMessage true if the last message of the channel is part of the list
     * @param scrollToEnd true if the client should scroll to the end
     */
    void onMessageListChanged( GUID channelId, List<GUID> visibleMessageIds, Set<CoWorkMessage> changedMessages, @Nullable GUID targetMessageId,
                               boolean returnedFirstMessage, boolean returnedLastMessage, boolean scrollToEnd );

    /**
     * The members or their states have changed.
     *
     * @param channelId the channel
     */
    void onMembersChanged( GUID channelId );

    /**
     * The unread state of a channel has changed.
     *
     * @param channelId the channel
     * @param hasUnread true if the channel has unread messages
     * @param unreadMentions the count of unread mentions
     */
    void channelSetUnread( GUID channelId, boolean hasUnread, int unreadMentions );

    /**
     * The users that are writing in the channel have changed.
     *
     * @param writingUserIds the ids of the writing users
     */
    void onUsersWriting( Set<GUID> writingUserIds );
}
