/*
 * Tests CoWorkManager on a started test server and reads each saved result twice: once through the
 * manager and once through persistence objects made anew. The static manager and the two user ids
 * are set once in start() and shared by every test. Each test builds its own team or channel, with
 * a generated GUID in its name, so the tests share the data folder without meeting each other's
 * data. Most calls run inside a UserAccountScope of alice or bob, and that scope decides which
 * teams, channels and direct message partners the manager returns.
 */
package com.inet.cowork.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.cowork.TestServer;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.api.model.OnlineStatus;
import com.inet.cowork.api.model.UISettings;
import com.inet.cowork.api.model.UserStatus;
import com.inet.cowork.server.persistence.ChannelStore;
import com.inet.cowork.server.persistence.MessagePersistence;
import com.inet.cowork.server.persistence.TeamPersistence;
import com.inet.cowork.server.persistence.UISettingsPersistence;
import com.inet.cowork.server.persistence.UserStatusPersistence;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The core model and its persistence, through {@link CoWorkManager} as the plugin uses it. The stores made anew over
 * the same data folder read what a restart of the program reads.
 */
public class CoWorkManagerTest {

    /**
     * Manager singleton used by every test; it is null until start() has run.
     */
    private static CoWorkManager manager;

    /**
     * Id of the user "alice": she is member and admin of every team the tests make.
     */
    private static GUID          alice;

    /**
     * Id of the user "bob": he is in a channel only where a test names him as a member.
     */
    private static GUID          bob;

    /**
     * Starts the program.
     */
    @BeforeAll
    public static void start() {
        // The server is started before the manager and the user ids are looked up, so they are
        // taken from the running program.
        TestServer.start();
        manager = CoWorkManager.getInstance();
        alice = TestServer.id( "alice" );
        bob = TestServer.id( "bob" );
    }

    /**
     * Creates a team of alice (member and admin) with a channel inheriting its members.
     */
    private static CoWorkChannel newChannel( String name ) {
        CoWorkTeam team = CoWorkTeam.create( null, name, Set.of( alice ), null, Set.of( alice ), null );
        // The team is saved before the channel is created, because the channel is made with the id
        // of the saved team.
        manager.saveTeam( team );
        CoWorkChannel channel = CoWorkChannel.create( null, team.getId(), name, null );
        manager.saveChannel( channel );
        return channel;
    }

    /**
     * A team with two channels is written to the data folder and read back as at a start; who may see them.
     */
    @Test
    public void teamWithTwoChannelsSurvivesRestart() {
        GUID teamId;
        CoWorkChannel own;
        try( UserAccountScope s = UserAccountScope.create( alice ) ) {
            // The generated GUID in the name keeps this team apart from the teams of the other
            // tests on the same data folder.
            CoWorkChannel inherited = newChannel( "persisted-" + GUID.generateNew() );
            teamId = inherited.getTeamId();
            // Unlike the inherited channel, this one lists its own members, and it names bob, who
            // is not in the team.
            own = CoWorkChannel.create( null, teamId, "second", "the second", Set.of( alice, bob ), null );
            manager.saveChannel( own );
            assertEquals( 2, manager.getChannels( teamId ).size() );

            CoWorkTeam team = new TeamPersistence().getTeam( teamId );
            // The team read anew must equal the one the manager holds.
            assertEquals( manager.getTeam( teamId ), team );
            assertEquals( inherited.getDisplayName(), team.getDisplayName() );
            assertTrue( team.isAdmin( alice ) );
            List<CoWorkChannel> channels = new ChannelStore().getAllChannelsInTeam( teamId );
            assertEquals( 2, channels.size() );
            assertTrue( channels.contains( inherited ) && channels.contains( own ) );
            // indexOf finds the channel because the order of getAllChannelsInTeam is not relied
            // on.
            assertEquals( Set.of( alice, bob ), channels.get( channels.indexOf( own ) ).getMemberUserIds() );
        }
        // bob is no member of the team: he sees only the channel that names him
        try( UserAccountScope s = UserAccountScope.create( bob ) ) {
            // getTeam gives null to a non-member, yet getChannels still lists the channel whose
            // members name him.
            assertNull( manager.getTeam( teamId ) );
            assertEquals( List.of( own ), manager.getChannels( teamId ) );
        }
    }

    /**
     * A message is added, edited, reacted to and deleted, each written to the data folder.
     */
    @Test
    public void messageAddedEditedReactedDeleted() {
        try( UserAccountScope s = UserAccountScope.create( alice ) ) {
            GUID channelId = newChannel( "messages-" + GUID.generateNew() ).getId();
            CoWorkMessage message = manager.addMessage( null, channelId, alice, null, "hello", null );
            GUID id = message.getId();
            assertEquals( "hello", new MessagePersistence().getMessage( channelId, id ).getText() );
            assertTrue( manager.hasMessagesInChannel( channelId ) );

            manager.updateMessage( channelId, id, "hello again" );
            assertEquals( "hello again", manager.getMessage( channelId, id ).getText() );
            // Editing changes only the text; the stored author stays alice.
            assertEquals( alice, new MessagePersistence().getMessage( channelId, id ).getUserId() );
            assertEquals( "hello again", new MessagePersistence().getMessage( channelId, id ).getText() );

            // toggleReaction returns true when it adds bob's reaction and false when the same call
            // removes it again.
            assertTrue( manager.toggleReaction( channelId, id, bob, "thumbsup" ) );
            CoWorkMessage read = new MessagePersistence().getMessage( channelId, id );
            // Reactions are kept per name, each with the users who gave it.
            assertEquals( bob, read.getReactions().get( "thumbsup" ).iterator().next().getUserId() );
            assertFalse( manager.toggleReaction( channelId, id, bob, "thumbsup" ) );
            // Once the last reaction of a name is gone, the name itself is absent from the map.
            assertNull( new MessagePersistence().getMessage( channelId, id ).getReactions().get( "thumbsup" ) );

            manager.deleteMessage( channelId, id );
            assertNull( manager.getMessage( channelId, id ) );
            // After deleteMessage, the message can be found neither in the manager nor in the
            // persisted data.
            assertNull( new MessagePersistence().getMessage( channelId, id ) );
        }
    }

    /**
     * An empty message (no text, no attachment) is refused; an attachment alone is content.
     */
    @Test
    public void emptyMessageRefused() {
        try( UserAccountScope s = UserAccountScope.create( alice ) ) {
            GUID channelId = newChannel( "empty-" + GUID.generateNew() ).getId();
            // An empty string counts as no text, and the refusal carries this exact message.
            ClientMessageException e = assertThrows( ClientMessageException.class, () -> manager.addMessage( null, channelId, alice, null, "", null ) );
            assertEquals( "The message has no content.", e.getMessage() );
            // No text and an empty attachment list are refused too; the next line checks that
            // neither failed call left a message.
            assertThrows( ClientMessageException.class, () -> manager.addMessage( null, channelId, alice, null, null, List.of() ) );
            assertFalse( manager.hasMessagesInChannel( channelId ) );
            GUID attachment = GUID.generateNew();
            // An attachment id alone is enough content, and it is stored as given.
            CoWorkMessage message = manager.addMessage( null, channelId, alice, null, null, List.of( attachment ) );
            assertEquals( List.of( attachment ), manager.getMessage( channelId, message.getId() ).getAttachmentsIds() );
        }
    }

    /**
     * The direct message channel of two users is made once and found again from both sides; it needs a signed-in user.
     */
    @Test
    public void directMessageChannelFoundOrMade() {
        CoWorkChannel channel;
        try( UserAccountScope s = UserAccountScope.create( alice ) ) {
            channel = manager.getDirectMessageChannel( bob, true );
            assertEquals( CoWorkManager.DIRECTMESSAGE_TEAM_ID, channel.getTeamId() );
            assertEquals( Set.of( alice, bob ), channel.getMemberUserIds() );
            // The second call returns the same id, so the channel is found rather than made again.
            assertEquals( channel.getId(), manager.getDirectMessageChannel( bob, true ).getId() );
        }
        try( UserAccountScope s = UserAccountScope.create( bob ) ) {
            // From bob's side, with alice as the partner, the same channel is found.
            assertEquals( channel.getId(), manager.getDirectMessageChannel( alice, false ).getId() );
        }
        assertNotNull( new ChannelStore().getChannel( channel.getId() ) );
        // Outside any UserAccountScope there is no signed-in user, and the lookup throws
        // AccessDeniedException.
        assertThrows( AccessDeniedException.class, () -> manager.getDirectMessageChannel( bob, false ) );
    }

    /**
     * A user's status and UI settings are saved and read back, also from the data folder.
     */
    @Test
    public void statusAndUISettingsSaved() {
        // The generated GUID makes the value read back one that this run has written.
        String text = "busy " + GUID.generateNew();
        manager.saveUserStatus( new UserStatus( bob, OnlineStatus.dnd, text, new HashSet<>( Set.of( "activecall" ) ) ) );
        // The status is read from a new UserStatusPersistence, so status, custom text and flags
        // are checked as stored.
        UserStatus status = new UserStatusPersistence().getUserStatus( bob );
        assertEquals( OnlineStatus.dnd, status.getStatus() );
        assertEquals( text, status.getCustomStatus() );
        assertTrue( status.getFlags().contains( "activecall" ) );
        assertEquals( text, manager.getUserStatus( bob ).getCustomStatus() );

        // UISettings is filled like a map; the test stores plain text under "selectedChannel".
        UISettings settings = new UISettings();
        settings.put( "selectedChannel", text );
        manager.saveUISettings( bob, settings );
        assertEquals( text, manager.getUISettings( bob ).get( "selectedChannel" ) );
        // The same value must come back from a new UISettingsPersistence as well as from the
        // manager.
        assertEquals( text, new UISettingsPersistence().getUISettings( bob ).get( "selectedChannel" ) );
    }
}
