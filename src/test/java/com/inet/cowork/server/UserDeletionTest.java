/*
 * Gives user Dave a place in a team, one of its channels, a direct message and a stored status,
 * then deletes his account and checks what is left behind. The team and channel are saved through
 * CoWorkManager; the direct message is opened as alice and receives one message over HTTP. After
 * the warning text is compared, the deletion runs through UserManager. The checks then read
 * TeamPersistence, ChannelStore and UserStatusPersistence directly, so they see the stored state
 * after the clean-up.
 */
package com.inet.cowork.server;

import static com.inet.cowork.TestServer.call;
import static com.inet.cowork.TestServer.id;
import static com.inet.cowork.TestServer.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.junit.jupiter.api.Test;

import com.inet.cowork.TestServer;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.api.model.OnlineStatus;
import com.inet.cowork.api.model.UserStatus;
import com.inet.cowork.server.persistence.ChannelStore;
import com.inet.cowork.server.persistence.TeamPersistence;
import com.inet.cowork.server.persistence.UserStatusPersistence;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.api.UserDeletionMessageProvider;

/**
 * Deleting a user account, as the users-and-groups manager does it: first the warning, then the deletion, which the
 * core plugin's user event listener follows with its clean-up.
 */
public class UserDeletionTest {

    /**
     * A user who is member and admin of a team, member of a channel, in a direct message with alice and has a status
     * leaves them all; the direct message stays with alice, who sees that a deleted user left.
     */
    @Test
    void deletedUserLeavesTeamsAndChannels() {
        // The server is started before any manager instance is asked for.
        TestServer.start();
        CoWorkManager cm = CoWorkManager.getInstance();
        GUID alice = id( "alice" );
        // Dave gets the cowork permission, so he can be placed in teams and channels like any
        // other member.
        UserAccount dave = UserManager.getInstance().addUserAccount( "Dave", null, Set.of( CoWorkPermissions.PERMISSION_COWORK ) );
        GUID d = dave.getID();
        // Dave is both member and admin, so the checks after deletion cover both sets.
        CoWorkTeam team = CoWorkTeam.create( GUID.generateNew(), "user deletion", Set.of( alice, d ), null, Set.of( alice, d ), null );
        cm.saveTeam( team );
        CoWorkChannel channel = CoWorkChannel.create( GUID.generateNew(), team.getId(), "user deletion", null, Set.of( alice, d ), null );
        cm.saveChannel( channel );
        GUID dm;
        // Inside alice's scope alice is the current user and d the partner; the try-with-resources
        // closes the scope again.
        try( UserAccountScope scope = UserAccountScope.create( alice ) ) {
            dm = cm.getDirectMessageChannel( d, true ).getId();
        }
        // This message takes index 0 of the direct message, which puts the leave message checked
        // below at index 1.
        call( "alice", "cowork.sendmessage", map( "clientId", "ud", "channelId", dm.toString(), "text", "hi Dave" ) );
        // A stored status that the final assertNull must find removed.
        cm.saveUserStatus( new UserStatus( d, OnlineStatus.online, "here", null ) );

        // The first registered provider is taken, and its text is expected to be the cowork
        // warning.
        UserDeletionMessageProvider warning = DynamicExtensionManager.getInstance().get( UserDeletionMessageProvider.class ).get( 0 );
        assertEquals( CoWorkI18n.MSG_CLIENT.getMsg( "cowork.userdeletionwarningmessage" ), warning.getMessage( dave ) );
        UserManager.getInstance().deleteUserAccount( d );

        assertNull( UserManager.getInstance().getUserAccount( d ) );
        CoWorkTeam stored = new TeamPersistence().getTeam( team.getId() );
        assertEquals( Set.of( alice ), stored.getMemberUserIds() );
        assertEquals( Set.of( alice ), stored.getAdminUserIds() );
        ChannelStore channels = new ChannelStore();
        assertEquals( Set.of( alice ), channels.getChannel( channel.getId() ).getMemberUserIds() );
        assertEquals( Set.of( alice ), channels.getChannel( dm ).getMemberUserIds() );
        // The system message names the leaver by the mention text for a deleted user, because
        // Dave's account no longer exists.
        assertEquals( CoWorkI18n.MSG_SERVER.getMsg( "cowork.system.userLeft", CoWorkI18n.MSG_SERVER.getMsg( "cowork.mention.user.deleted" ) ),
                      cm.getMessagesInChannel( dm, null ).get( 1 ).getText() );
        assertNull( new UserStatusPersistence().getUserStatus( d ) );
    }
}
