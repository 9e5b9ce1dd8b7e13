package com.inet.cowork.server.event;

import static com.inet.cowork.TestServer.call;
import static com.inet.cowork.TestServer.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inet.cowork.TestServer;
import com.inet.cowork.TestServer.Socket;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.ClientInChannelState;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.api.model.OnlineStatus;
import com.inet.cowork.api.model.UISettings;
import com.inet.cowork.api.model.UserStatus;
import com.inet.id.GUID;
import com.inet.notification.NotificationManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The WebSocket events of the core and the pushes to the connected clients, with two users on their own connections.
 */
public class WebSocketEventsTest {

    private static CoWorkManager manager;

    private static GUID          alice, bob, admin;

    /**
     * JUnit creates a new instance for each test method by default, so this list starts empty in
     * every test.
     */
    private final List<Socket>   sockets = new ArrayList<>();

    /**
     * The server is started once for the whole class, so teams, channels, statuses and settings
     * made by one test stay for the later ones; every name below is made unique for that reason.
     */
    @BeforeAll
    static void start() {
        TestServer.start();
        manager = CoWorkManager.getInstance();
        alice = TestServer.id( "alice" );
        bob = TestServer.id( "bob" );
        admin = TestServer.id( "admin" );
    }

    @AfterEach
    void closeSockets() {
        // Closes every connection the test opened, so none keeps receiving pushes once the test is
        // over.
        sockets.forEach( Socket::close );
    }

    /** A new team of the given users, administered by alice, with one channel inheriting its members. */
    private static GUID newChannel( GUID... members ) {
        // Creating in alice's scope makes her the acting user for both saves.
        try( UserAccountScope s = UserAccountScope.create( alice ) ) {
            // A generated suffix keeps the name apart from teams made by earlier tests against the
            // same server.
            CoWorkTeam team = CoWorkTeam.create( null, "ws " + GUID.generateNew(), Set.of( members ), null, Set.of( alice ), null );
            manager.saveTeam( team );
            CoWorkChannel channel = CoWorkChannel.create( null, team.getId(), "channel " + GUID.generateNew(), null );
            manager.saveChannel( channel );
            return channel.getId();
        }
    }

    private Socket socket( String login ) {
        Socket socket = new Socket( login );
        sockets.add( socket );
        return socket;
    }

    /** A connection that has asked for its teams and channels, so it gets the user's pushes. */
    private Socket connect( String login ) {
        Socket socket = socket( login );
        // Until this request a connection only gets answers to its own calls; tests that expect
        // pushes of the user connect this way.
        socket.send( "cowork.getteamsandchannels", null );
        // Any tree will do; it only shows the request has been handled.
        socket.await( "cowork.teamsandchannels", t -> true );
        return socket;
    }

    /** Opens a channel and waits for its message list. */
    private static JsonObject join( Socket socket, GUID channel, String messageId ) {
        socket.send( "cowork.joinchannel", map( "channelId", channel.toString(), "messageId", messageId, "focused", true ) );
        // Other channels may push message changes too, so only the one for this channel counts.
        return socket.await( "cowork.messages.changed", m -> channel.toString().equals( str( m, "channelId" ) ) ).getAsJsonObject();
    }

    private static String str( JsonElement object, String key ) {
        JsonElement value = object.getAsJsonObject().get( key );
        // A missing key and a JSON null both give null, so a null check covers an absent field as
        // well.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Whether a member list shows the user idle. */
    private static boolean idle( JsonElement groups, GUID user ) {
        // Only the first group holding the user decides.
        for( JsonElement group : groups.getAsJsonArray() ) {
            for( JsonElement member : group.getAsJsonObject().getAsJsonArray( "members" ) ) {
                if( user.toString().equals( str( member, "id" ) ) ) {
                    return member.getAsJsonObject().get( "idle" ).getAsBoolean();
                }
            }
        }
        // A user in no group counts as not idle, so an await on it keeps waiting.
        return false;
    }

    private static void sendMessage( String login, GUID channel, String text ) {
        assertEquals( 200, call( login, "cowork.sendmessage", map( "clientId", "test", "channelId", channel.toString(), "text", text ) ).statusCode() );
    }

    private static void until( BooleanSupplier condition ) throws InterruptedException {
        // Polls at most 100 times with 100 ms between, about 10 seconds in all.
        for( int i = 0; i < 100 && !condition.getAsBoolean(); i++ ) {
            Thread.sleep( 100 );
        }
        // Checks once more so a timeout fails with the condition's last value.
        assertTrue( condition.getAsBoolean() );
    }

    /**
     * cowork.getteamsandchannels: drafts, UI settings, own status and the tree arrive, the tree again when a channel is added;
     * direct messages are named by the partner; a user without the cowork permission is refused.
     */
    @Test
    public void teamsAndChannels() {
        GUID channel = newChannel( alice, bob );
        try( UserAccountScope s = UserAccountScope.create( alice ) ) {
            // Direct messages to bob and admin, so the tree holds direct channels besides the team
            // channel.
            manager.getDirectMessageChannel( bob, true );
            manager.getDirectMessageChannel( admin, true );
        }
        Socket socket = socket( "alice" );
        socket.send( "cowork.getteamsandchannels", null );
        // The test awaits drafts, UI settings, own status and tree in this order.
        assertTrue( socket.await( "cowork.drafts", d -> true ).isJsonObject() );
        assertTrue( socket.await( "cowork.uisettings", d -> true ).isJsonObject() );
        assertEquals( alice.toString(), str( socket.await( "cowork.currentuserstatus", d -> true ), "id" ) );
        // Tree pushes that don't yet hold the new channel are skipped.
        String tree = socket.await( "cowork.teamsandchannels", t -> t.toString().contains( channel.toString() ) ).toString();
        // The direct message with bob carries the partner's name as its display name.
        assertTrue( tree.contains( "\"displayName\":\"Bob\"" ), tree );

        GUID teamId = manager.getChannel( channel ).getTeamId();
        CoWorkChannel added = CoWorkChannel.create( null, teamId, "added", null );
        try( UserAccountScope s = UserAccountScope.create( alice ) ) {
            manager.saveChannel( added );
        }
        // Saving a channel pushes the tree again without a new request.
        socket.await( "cowork.teamsandchannels", t -> t.toString().contains( added.getId().toString() ) );

        Socket carol = socket( "carol" );
        carol.send( "cowork.getteamsandchannels", null );
        // The refusal carries a JSON null as payload.
        assertTrue( carol.await( "cowork.forbidden", d -> true ).isJsonNull() );
    }

    /**
     * cowork.joinchannel: the channel's messages and members arrive, a message of the other user arrives as
     * cowork.messages.changed; a channel the user may not see or a bad message id is refused.
     */
    @Test
    public void joinChannelGetsMessagesAndMembers() {
        GUID channel = newChannel( alice, bob );
        Socket a = socket( "alice" );
        Socket b = socket( "bob" );
        join( a, channel, null );
        assertTrue( a.await( "cowork.channelmembers", m -> true ).toString().contains( bob.toString() ) );
        join( b, channel, null );

        sendMessage( "bob", channel, "hello from bob" );
        JsonObject changed = a.await( "cowork.messages.changed", m -> m.toString().contains( "hello from bob" ) ).getAsJsonObject();
        // The new message comes first both in the changed messages and in the visible ids.
        JsonElement message = changed.getAsJsonArray( "changedMessages" ).get( 0 );
        assertEquals( bob.toString(), str( message, "userId" ) );
        assertEquals( str( message, "id" ), changed.getAsJsonArray( "visibleMessageIds" ).get( 0 ).getAsString() );

        GUID hidden = newChannel( alice );
        b.send( "cowork.joinchannel", map( "channelId", hidden.toString() ) );
        // The refusal names the channel that was asked for.
        assertEquals( hidden.toString(), b.await( "cowork.channelnotfound", d -> true ).getAsString() );
        b.send( "cowork.joinchannel", map( "channelId", channel.toString(), "messageId", "no id!" ) );
        // A malformed message id on join is answered with the channel id, whereas
        // cowork.checkchannelaccess answers with the message id.
        assertEquals( channel.toString(), b.await( "cowork.messagenotfound", d -> true ).getAsString() );
    }

    /**
     * cowork.userwriting: the other user in the channel sees who is typing, and when it stops.
     */
    @Test
    public void typingShownToOthers() {
        GUID channel = newChannel( alice, bob );
        Socket a = socket( "alice" );
        Socket b = socket( "bob" );
        join( a, channel, null );
        join( b, channel, null );
        // The message names no channel; b has joined the channel above.
        b.send( "cowork.userwriting", map( "writing", true ) );
        assertEquals( "Bob", str( a.await( "cowork.userswriting", d -> d.getAsJsonObject().has( bob.toString() ) ), bob.toString() ) );
        b.send( "cowork.userwriting", map( "writing", false ) );
        // Once nobody writes, the pushed map is empty.
        a.await( "cowork.userswriting", d -> d.getAsJsonObject().size() == 0 );
    }

    /**
     * cowork.savedraft: a draft reaches the same user's other connection; a null draft removes it.
     */
    @Test
    public void draftSyncedToOtherConnection() {
        GUID channel = newChannel( alice );
        // Two connections of the same user, both set up to receive its pushes.
        Socket first = connect( "alice" );
        Socket second = connect( "alice" );
        first.send( "cowork.savedraft", map( "channelId", channel.toString(), "draft", map( "text", "half written" ) ) );
        JsonElement drafts = second.await( "cowork.drafts", d -> d.getAsJsonObject().has( channel.toString() ) );
        assertEquals( "half written", str( drafts.getAsJsonObject().get( channel.toString() ), "text" ) );
        // Without a "draft" entry the channel's draft is removed.
        first.send( "cowork.savedraft", map( "channelId", channel.toString() ) );
        second.await( "cowork.drafts", d -> !d.getAsJsonObject().has( channel.toString() ) );
    }

    /**
     * cowork.saveuisettings: the settings come back with the next cowork.getteamsandchannels; a selected channel the user may not
     * see is dropped then.
     */
    @Test
    public void uiSettingsSaved() throws InterruptedException {
        GUID channel = newChannel( alice, bob );
        Socket b = socket( "bob" );
        b.send( "cowork.saveuisettings", map( "selectedChannel", channel.toString(), "sidebar", "wide" ) );
        // This call sends nothing the test could await, so it polls the stored settings instead.
        until( () -> "wide".equals( sidebar() ) );
        // A fresh connection shows what a new client gets for the saved settings.
        Socket next = socket( "bob" );
        next.send( "cowork.getteamsandchannels", null );
        JsonElement settings = next.await( "cowork.uisettings", d -> true );
        assertEquals( channel.toString(), str( settings, "selectedChannel" ) );
        assertEquals( "wide", str( settings, "sidebar" ) );

        GUID hidden = newChannel( alice );
        b.send( "cowork.saveuisettings", map( "selectedChannel", hidden.toString(), "sidebar", "narrow" ) );
        // Waiting for "narrow" proves the second save went through before reading again.
        until( () -> "narrow".equals( sidebar() ) );
        next.send( "cowork.getteamsandchannels", null );
        // The hidden channel is dropped both from the reply and from the stored settings.
        assertFalse( next.await( "cowork.uisettings", d -> true ).getAsJsonObject().has( "selectedChannel" ) );
        assertFalse( manager.getUISettings( bob ).containsKey( "selectedChannel" ) );
    }

    private static String sidebar() {
        UISettings settings = manager.getUISettings( bob );
        // Null while the user has no settings stored.
        return settings == null ? null : settings.get( "sidebar" );
    }

    /**
     * cowork.checkchannelaccess: granted for a visible channel (the request comes back), not found for a hidden or malformed
     * channel, message not found for a malformed message id.
     */
    @Test
    public void channelAccessChecked() {
        GUID channel = newChannel( alice, bob );
        GUID hidden = newChannel( alice );
        Socket b = socket( "bob" );
        b.send( "cowork.checkchannelaccess", map( "channelId", hidden.toString() ) );
        assertEquals( hidden.toString(), b.await( "cowork.channelnotfound", d -> true ).getAsString() );
        b.send( "cowork.checkchannelaccess", map( "channelId", "no id!" ) );
        // A malformed channel id is echoed back as sent.
        assertEquals( "no id!", b.await( "cowork.channelnotfound", d -> true ).getAsString() );
        b.send( "cowork.checkchannelaccess", map( "channelId", channel.toString(), "messageId", "no id!" ) );
        assertEquals( "no id!", b.await( "cowork.messagenotfound", d -> true ).getAsString() );
        b.send( "cowork.checkchannelaccess", map( "channelId", channel.toString(), "messageId", "abc" ) );
        // The request comes back in the grant.
        assertEquals( "abc", str( b.await( "cowork.channelaccessgranted", d -> true ), "messageId" ) );
    }

    /**
     * cowork.channeltargetmessage: the target is kept for the channel and the next join opens there; the newest message as
     * target clears it. A join with a message id opens at that message.
     */
    @Test
    public void targetMessageKept() {
        GUID channel = newChannel( alice, bob );
        List<GUID> ids = new ArrayList<>();
        try( UserAccountScope s = UserAccountScope.create( bob ) ) {
            for( String text : List.of( "one", "two", "three" ) ) {
                // Added oldest first, so ids.get( 2 ) is the newest message.
                ids.add( manager.addMessage( null, channel, bob, null, text, null ).getId() );
            }
        }
        Socket a = socket( "alice" );
        assertEquals( null, str( join( a, channel, null ), "targetMessageId" ) );
        // The request names no channel; it applies to the channel a joined above.
        a.send( "cowork.channeltargetmessage", map( "messageId", ids.get( 0 ).toString() ) );
        assertEquals( ids.get( 0 ).toString(), str( join( a, channel, null ), "targetMessageId" ) );
        a.send( "cowork.channeltargetmessage", map( "messageId", ids.get( 2 ).toString() ) );
        // Setting the newest message as target clears the kept target.
        assertEquals( null, str( join( a, channel, null ), "targetMessageId" ) );
        // A message id given with the join takes precedence.
        assertEquals( ids.get( 1 ).toString(), str( join( a, channel, ids.get( 1 ).toString() ), "targetMessageId" ) );
    }

    /**
     * cowork.clientisidle and cowork.clientbacktovisible: the user is idle (shown away) only when all its clients are idle, and
     * back when one is visible again; the other member sees it in the member list.
     */
    @Test
    public void idleAndBackToVisible() throws InterruptedException {
        GUID channel = newChannel( alice, bob, admin );
        // Two connections of admin, so one idle client alone can be checked.
        Socket x1 = connect( "admin" );
        Socket x2 = connect( "admin" );
        Socket b = socket( "bob" );
        join( x1, channel, null );
        join( x2, channel, null );
        join( b, channel, null );

        x1.send( "cowork.clientisidle", null );
        // Waits until the server has recorded the idle client before checking that the user is
        // still not idle.
        until( () -> manager.getClientsOfUser( admin ).stream().anyMatch( ClientInChannelState::isIdle ) );
        assertFalse( manager.getUserStatus( admin ).isIdle() );
        x2.send( "cowork.clientisidle", null );
        // The connection that went idle still receives the status push; idle is shown as "away".
        JsonElement status = x1.await( "cowork.currentuserstatus", d -> d.getAsJsonObject().get( "idle" ).getAsBoolean() );
        assertEquals( "away", str( status, "status" ) );
        // Skips member lists pushed before the change.
        b.await( "cowork.channelmembers", d -> idle( d, admin ) );

        // One visible client is enough to make the user not idle.
        x1.send( "cowork.clientbacktovisible", null );
        status = x2.await( "cowork.currentuserstatus", d -> !d.getAsJsonObject().get( "idle" ).getAsBoolean() );
        assertEquals( "online", str( status, "status" ) );
        assertFalse( manager.getUserStatus( admin ).isIdle() );
    }

    /**
     * cowork.clientisfocused: a blur records the time the channel was left, a focus on the read channel clears it.
     */
    @Test
    public void focusChangesLastBlurred() {
        GUID channel = newChannel( alice, bob );
        Socket a = socket( "alice" );
        join( a, channel, null );
        // The payload is a bare boolean, not an object.
        a.send( "cowork.clientisfocused", false );
        // A positive time marks when the channel was left.
        assertTrue( a.await( "cowork.channellastblurred", d -> !d.isJsonNull() ).getAsLong() > 0 );
        a.send( "cowork.clientisfocused", true );
        // Focusing again pushes a JSON null.
        a.await( "cowork.channellastblurred", JsonElement::isJsonNull );
    }

    /**
     * A mention of the other user reaches them as notification, and so does every direct message; a user who has the channel
     * in focus gets none.
     */
    @Test
    public void mentionNotifies() {
        GUID channel = newChannel( alice, bob );
        GUID dm;
        try( UserAccountScope s = UserAccountScope.create( alice ) ) {
            dm = manager.getDirectMessageChannel( bob, true ).getId();
        }
        manager.saveUserStatus( new UserStatus( bob, OnlineStatus.online, null, null ) );
        Socket b = connect( "bob" );

        // A mention is written as "@user:" followed by the user's id and rendered with the display
        // name, so "look @user:<bob>" becomes "look @Bob".
        sendMessage( "alice", channel, "look @user:" + bob );
        // Other notifications may arrive, so only the one pointing at this channel counts.
        JsonElement notification = b.await( "notification", n -> str( n, "targetUrl" ).contains( channel.toString() ) );
        assertEquals( "look @Bob", str( notification, "message" ) );
        assertEquals( "cowork.mentions", str( notification, "groupingKey" ) );
        sendMessage( "alice", dm, "psst" );
        // A direct message is notified as well; the title is the sender's display name and the
        // text is the message.
        assertEquals( "Alice", str( b.await( "notification", n -> "psst".equals( str( n, "message" ) ) ), "title" ) );

        // join() sends "focused": true, so bob now has the channel in focus.
        join( b, channel, null );
        // A missing push can't be awaited, so the stored notifications are counted before and
        // after.
        int count = NotificationManager.getInstance().getNotifications( bob ).size();
        sendMessage( "alice", channel, "again @user:" + bob );
        assertEquals( count, NotificationManager.getInstance().getNotifications( bob ).size() );
    }
}
