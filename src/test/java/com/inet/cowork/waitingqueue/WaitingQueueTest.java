/*
 * Tests alice's waiting queue, where bob and admin draw numbers through the HTTP service methods
 * and alice reorders, accepts or removes them. Each user's WebSocket is awaited for queue update
 * and notification events, and the positions in those events are checked. The queue lives in the
 * server shared by all tests, so every test starts by emptying it, and every socket a test opens
 * is closed after it. The last test copies the data folder, starts the launcher in a second JVM on
 * that copy, reads the port from its log and checks the queue order over a raw WebSocket.
 */
package com.inet.cowork.waitingqueue;

import static com.inet.cowork.TestServer.call;
import static com.inet.cowork.TestServer.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inet.cowork.TestServer;
import com.inet.cowork.TestServer.Socket;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.id.GUID;
import com.inet.plugin.launcher.Settings;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The waiting queue through the /cowork service methods and the WebSocket: bob and admin draw numbers in alice's queue.
 */
public class WaitingQueueTest {

    /**
     * The data of this event holds "rooms", keyed by room user id with the receiver's position and
     * topic, and "waitingUsers", the room user's queue.
     */
    private static final String UPDATE = "cowork.waitingqueue.update";

    /**
     * The ids are resolved once, after the server has started.
     */
    private static GUID         alice, bob, admin;

    /**
     * JUnit creates a new instance for each test by default, so this list holds only the running
     * test's sockets.
     */
    private final List<Socket>  sockets = new ArrayList<>();

    @BeforeAll
    static void start() {
        // This must run first, because the id lookups below need the running server.
        TestServer.start();
        alice = TestServer.id( "alice" );
        bob = TestServer.id( "bob" );
        admin = TestServer.id( "admin" );
    }

    /** Empties alice's queue. */
    @BeforeEach
    void emptyQueue() {
        // The status is not checked here, so removing a user who isn't waiting does not fail the
        // setup.
        call( "alice", "cowork.waitingqueue.removewaitingnumber", map( "userId", bob.toString() ) );
        call( "alice", "cowork.waitingqueue.removewaitingnumber", map( "userId", admin.toString() ) );
    }

    @AfterEach
    void closeSockets() {
        // Closing every socket keeps its events out of the next test.
        sockets.forEach( Socket::close );
    }

    /**
     * Registering the socket lets closeSockets close it after the test.
     */
    private Socket socket( String login ) {
        Socket socket = new Socket( login );
        sockets.add( socket );
        return socket;
    }

    private static void call200( String login, String method, Object input ) {
        // Any status other than 200 fails the test.
        assertEquals( 200, call( login, "cowork.waitingqueue." + method, input ).statusCode() );
    }

    private static void draw( String login, GUID channelId, GUID messageId ) {
        // A null channel or message id is sent as JSON null. The topic is built from the login, so
        // bob's draw carries "topic of bob", which is read back in the first test.
        call200( login, "drawwaitingnumber", map( "roomUserId", alice.toString(), "channelId", channelId == null ? null : channelId.toString(), "messageId",
                                                  messageId == null ? null : messageId.toString(), "topic", "topic of " + login ) );
    }

    /** The position of the update's user in alice's queue, 0 if not waiting there. */
    private static int position( JsonElement update ) {
        // A missing entry for alice means the update's receiver is not waiting in her queue, so 0
        // is returned.
        JsonElement room = update.getAsJsonObject().getAsJsonObject( "rooms" ).get( alice.toString() );
        return room == null ? 0 : room.getAsJsonObject().get( "position" ).getAsInt();
    }

    /** The user ids of the update's waiting users, in the order of their positions. */
    private static List<String> waiting( JsonElement update ) {
        List<String> users = new ArrayList<>();
        JsonArray list = update.getAsJsonObject().getAsJsonArray( "waitingUsers" );
        for( int i = 0; i < list.size(); i++ ) {
            // Positions must run 1, 2, and so on in array order; two users listed as 1 then 3
            // would fail here.
            assertEquals( i + 1, list.get( i ).getAsJsonObject().get( "position" ).getAsInt() );
            users.add( list.get( i ).getAsJsonObject().get( "userId" ).getAsString() );
        }
        return users;
    }

    @Test
    void drawnNumbersShowEachTheirPosition() {
        // The sockets open before the draws, so the updates the draws cause reach them.
        Socket bobSocket = socket( "bob" );
        Socket adminSocket = socket( "admin" );
        draw( "bob", null, null );
        draw( "admin", null, null );
        // Bob drew first, so his update has position 1 and carries his own topic.
        assertEquals( "topic of bob", bobSocket.await( UPDATE, u -> position( u ) == 1 ).getAsJsonObject().getAsJsonObject( "rooms" )
                                                .getAsJsonObject( alice.toString() ).get( "topic" ).getAsString() );
        adminSocket.await( UPDATE, u -> position( u ) == 2 );
        draw( "bob", null, null );
        // Alice's newly opened socket gets an update with the current queue; bob is still first
        // after drawing again.
        assertEquals( List.of( bob.toString(), admin.toString() ), waiting( socket( "alice" ).await( UPDATE, u -> true ) ), "a second draw keeps the first number" );
    }

    @Test
    void roomUserSeesBothWaitingAndIsNotified() {
        GUID channelId;
        // The team and channel are created with alice as the acting user.
        try( UserAccountScope s = UserAccountScope.create( alice ) ) {
            CoWorkTeam team = CoWorkTeam.create( null, "wq " + GUID.generateNew(), Set.of( alice, bob ), null, Set.of( alice ), null );
            CoWorkManager.getInstance().saveTeam( team );
            // The channel name reappears on bob's entry in alice's queue.
            CoWorkChannel channel = CoWorkChannel.create( null, team.getId(), "consultation", null );
            CoWorkManager.getInstance().saveChannel( channel );
            channelId = channel.getId();
        }
        // The message id is never saved; it only goes into the notification's link.
        GUID messageId = GUID.generateNew();
        Socket aliceSocket = socket( "alice" );
        draw( "bob", channelId, messageId );
        JsonObject notification = aliceSocket.await( "notification", n -> n.getAsJsonObject().get( "message" ).getAsString().contains( "Bob" ) ).getAsJsonObject();
        // The target URL is built from the channel and message of the draw.
        assertEquals( "cowork/channel/" + channelId + "/message/" + messageId, notification.get( "targetUrl" ).getAsString() );
        assertTrue( notification.get( "critical" ).getAsBoolean() );
        // A draw without a channel still notifies alice; that message starts with the drawer's
        // login.
        draw( "admin", null, null );
        aliceSocket.await( "notification", n -> n.getAsJsonObject().get( "message" ).getAsString().startsWith( "admin " ) );
        // Earlier updates may list only bob, so the wait is for the one listing both.
        JsonElement update = aliceSocket.await( UPDATE, u -> waiting( u ).size() == 2 );
        assertEquals( List.of( bob.toString(), admin.toString() ), waiting( update ) );
        assertEquals( "consultation", update.getAsJsonObject().getAsJsonArray( "waitingUsers" ).get( 0 ).getAsJsonObject().get( "channelName" ).getAsString() );
    }

    @Test
    void roomUserMovesTheSecondToTheFront() {
        // The sockets open after the draws; the awaits rely on a new socket receiving the current
        // state, as in the first test.
        draw( "bob", null, null );
        draw( "admin", null, null );
        Socket bobSocket = socket( "bob" );
        Socket adminSocket = socket( "admin" );
        bobSocket.await( UPDATE, u -> position( u ) == 1 );
        adminSocket.await( UPDATE, u -> position( u ) == 2 );
        // With moveFirst set, admin goes to position 1 and bob moves down to 2.
        call200( "alice", "changeposition", map( "userId", admin.toString(), "moveFirst", true ) );
        adminSocket.await( UPDATE, u -> position( u ) == 1 );
        bobSocket.await( UPDATE, u -> position( u ) == 2 );
    }

    @Test
    void roomUserAcceptsOneAndRemovesTheOther() {
        draw( "bob", null, null );
        draw( "admin", null, null );
        Socket bobSocket = socket( "bob" );
        Socket adminSocket = socket( "admin" );
        // Waiting for position 2 ensures both numbers are in place before the removal.
        adminSocket.await( UPDATE, u -> position( u ) == 2 );
        // With accept set to true, bob receives a notification that alice is ready for him.
        call200( "alice", "removewaitingnumber", map( "userId", bob.toString(), "accept", true ) );
        JsonElement notification = bobSocket.await( "notification", n -> true );
        assertEquals( "Alice is ready for you", notification.getAsJsonObject().get( "title" ).getAsString() );
        // Bob leaves the queue, which shows as position 0, and admin moves up to 1.
        bobSocket.await( UPDATE, u -> position( u ) == 0 );
        adminSocket.await( UPDATE, u -> position( u ) == 1 );

        // With accept set to false, the number is removed without a notification.
        call200( "alice", "removewaitingnumber", map( "userId", admin.toString(), "accept", false ) );
        adminSocket.await( UPDATE, u -> position( u ) == 0 );
        // Only events still pending on admin's socket are checked; none of them may be a
        // notification.
        assertFalse( adminSocket.pending().stream().anyMatch( e -> "notification".equals( e.get( "event" ).getAsString() ) ), "only an accepted request is notified" );
    }

    @Test
    void unknownRoomUserIsIgnored() {
        GUID unknown = GUID.generateNew();
        // The draw for a room user that doesn't exist still returns 200.
        call200( "bob", "drawwaitingnumber", map( "roomUserId", unknown.toString() ) );
        JsonElement update = socket( "bob" ).await( UPDATE, u -> true );
        // The unknown id never shows up as a room in bob's update.
        assertFalse( update.getAsJsonObject().getAsJsonObject( "rooms" ).has( unknown.toString() ) );
    }

    /**
     * The queues are read back by a second start of the program, in its own JVM, on a copy of the data folder.
     */
    @Test
    void queuesSurviveARestart() throws Exception {
        draw( "bob", null, null );
        draw( "admin", null, null );
        // After the move the order is admin then bob, the reverse of the draws, so the check after
        // the restart shows the changed order was stored.
        call200( "alice", "changeposition", map( "userId", admin.toString(), "moveFirst", true ) );

        Path data = Files.createTempDirectory( "cowork-wq-restart" );
        Path source = Settings.get().getDataFolder();
        try( Stream<Path> files = Files.walk( source ) ) {
            // Only regular files are copied; parent folders are created as needed, and each
            // relative path is applied to the copy as a string.
            for( Path file : (Iterable<Path>)files::iterator ) {
                if( Files.isRegularFile( file ) ) {
                    Path target = data.resolve( source.relativize( file ).toString() );
                    Files.createDirectories( target.getParent() );
                    Files.copy( file, target );
                }
            }
        }
        Path settings = data.resolve( "restart.properties" );
        // The restart uses the shared settings plus a data folder written with forward slashes, so
        // C:\tmp\d becomes C:/tmp/d.
        Files.writeString( settings, TestServer.SETTINGS + "data.folder=" + data.toString().replace( '\\', '/' ) + "\n" );
        File log = data.resolve( "restart.log" ).toFile();
        // The child uses this JVM's executable, or "java" if that is unknown, and this JVM's class
        // path. Its output and errors go to one log file.
        Process process = new ProcessBuilder( ProcessHandle.current().info().command().orElse( "java" ), "-Dice4j.harvest.mapping.aws.enabled=false", "-cp",
                                              System.getProperty( "java.class.path" ), "com.inet.plugin.launcher.Launcher", settings.toString() )
                        .redirectErrorStream( true ).redirectOutput( log ).start();
        try {
            Pattern serving = Pattern.compile( "Serving http://127\\.0\\.0\\.1:(\\d+)/" );
            String port = null;
            // The log is read every 200 ms for up to 60 s, and the loop stops early if the child
            // exits; the port comes from the first "Serving" line.
            for( long end = System.currentTimeMillis() + 60000; port == null && process.isAlive() && System.currentTimeMillis() < end; Thread.sleep( 200 ) ) {
                Matcher m = serving.matcher( Files.readString( log.toPath() ) );
                port = m.find() ? m.group( 1 ) : null;
            }
            // If no port was found, the log content becomes the failure message.
            assertNotNull( port, Files.readString( log.toPath() ) );

            LinkedBlockingQueue<String> texts = new LinkedBlockingQueue<>();
            StringBuilder part = new StringBuilder();
            WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                            .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( "alice:alice".getBytes( StandardCharsets.UTF_8 ) ) )
                            .buildAsync( URI.create( "ws://127.0.0.1:" + port + "/ws?app=cowork" ), new WebSocket.Listener() {
                                @Override
                                public CompletionStage<?> onText( WebSocket webSocket, CharSequence text, boolean last ) {
                                    // A message may arrive in several frames, so the text is
                                    // collected until the frame marked last.
                                    part.append( text );
                                    if( last ) {
                                        texts.add( part.toString() );
                                        part.setLength( 0 );
                                    }
                                    // The WebSocket delivers the next frame only after this
                                    // request. Returning null marks the text as handled, which
                                    // holds because it was already copied.
                                    webSocket.request( 1 );
                                    return null;
                                }
                            } ).join();
            JsonElement update = null;
            // Each message is awaited for up to 10 s; the loop ends at the first queue update or
            // when nothing arrives in time.
            for( String text; update == null && ( text = texts.poll( 10, TimeUnit.SECONDS ) ) != null; ) {
                JsonObject event = TestServer.json( text ).getAsJsonObject();
                update = UPDATE.equals( event.get( "event" ).getAsString() ) ? event.get( "data" ) : null;
            }
            socket.abort();
            assertNotNull( update );
            // The restarted program kept admin ahead of bob.
            assertEquals( List.of( admin.toString(), bob.toString() ), waiting( update ) );
        } finally {
            // The child is stopped and awaited for up to 10 s, even when an assertion failed.
            process.destroy();
            process.waitFor( 10, TimeUnit.SECONDS );
        }
    }
}
