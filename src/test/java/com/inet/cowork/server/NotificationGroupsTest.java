/*
 * Checks which notification group a mention and a reaction fall into. Two online users share a new
 * team and channel, alice sends a message mentioning bob, and bob then reacts to it. Each time,
 * the receiver's newest notification must carry the message's id, and its grouping key is resolved
 * to a registered NotificationGroup whose display name is compared.
 */
package com.inet.cowork.server;

import static com.inet.cowork.TestServer.call;
import static com.inet.cowork.TestServer.id;
import static com.inet.cowork.TestServer.map;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.inet.cowork.TestServer;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.api.model.OnlineStatus;
import com.inet.cowork.api.model.UserStatus;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationGroup;
import com.inet.notification.NotificationManager;
import com.inet.plugin.ServerPluginManager;

/**
 * The notification groups of the core plugin, as the host resolves a notification's group.
 */
public class NotificationGroupsTest {

    /** The last notification of a user and the registered group its grouping key names. */
    private static NotificationGroup groupOfLast( GUID user, GUID messageId ) {
        List<Notification> notifications = NotificationManager.getInstance().getNotifications( user );
        // The newest notification is the list's last one and must be the message's.
        Notification last = notifications.get( notifications.size() - 1 );
        assertEquals( messageId, last.getId() );
        // The grouping key is used as the name under which the group is registered.
        return ServerPluginManager.getInstance().getSingleInstanceByName( NotificationGroup.class, last.getGroupingKey(), false );
    }

    /**
     * Alice mentions bob, bob reacts to it: each reaches the other as a notification of its group.
     */
    @Test
    void mentionAndReactionReachTheOtherUser() {
        TestServer.start();
        CoWorkManager cm = CoWorkManager.getInstance();
        GUID alice = id( "alice" );
        GUID bob = id( "bob" );
        cm.saveUserStatus( new UserStatus( alice, OnlineStatus.online, null, null ) );
        cm.saveUserStatus( new UserStatus( bob, OnlineStatus.online, null, null ) );
        CoWorkTeam team = CoWorkTeam.create( GUID.generateNew(), "notification groups", Set.of( alice, bob ), null, Set.of( alice ), null );
        cm.saveTeam( team );
        CoWorkChannel channel = CoWorkChannel.create( GUID.generateNew(), team.getId(), "notification groups", null );
        cm.saveChannel( channel );

        // A mention is written as @user: followed by bob's GUID.
        call( "alice", "cowork.sendmessage", map( "clientId", "ng", "channelId", channel.getId().toString(), "text", "see @user:" + bob ) );
        List<CoWorkMessage> messages = cm.getMessagesInChannel( channel.getId(), null );
        // The channel's last message is the one just sent.
        GUID messageId = messages.get( messages.size() - 1 ).getId();
        assertEquals( "Mentions", groupOfLast( bob, messageId ).getDisplayName() );

        // Bob toggles a smile reaction on the same message, so alice's newest notification again
        // carries its id.
        call( "bob", "cowork.togglereaction", map( "channelId", channel.getId().toString(), "messageId", messageId.toString(), "reactionShortName", "smile" ) );
        assertEquals( "Reactions", groupOfLast( alice, messageId ).getDisplayName() );
    }
}
