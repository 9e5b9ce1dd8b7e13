package com.inet.cowork;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.id.GUID;
import com.inet.plugin.launcher.Launcher;
import com.inet.plugin.launcher.Settings;

/**
 * The program as the tests use it: the launcher with the plugins of the build on a free port of 127.0.0.1 and a fresh data
 * folder, started once per test run, and small HTTP and WebSocket clients for its users.
 */
public class TestServer {

    /**
     * Null until the first start() and never reset after that; start() is synchronized so
     * concurrent tests cannot launch twice.
     */
    private static Launcher          launcher;

    /**
     * One client serves every HTTP request and every Socket of the test run.
     */
    private static final HttpClient  CLIENT = HttpClient.newHttpClient();

    /** The users of the test settings: admin (all permissions), alice and bob (cowork, group staff), carol (none). */
    public static final String       SETTINGS = "http.port=0\n"
        + "plugins=com.inet.cowork.CoWorkServerPlugin, com.inet.cowork.calls.CoWorkCallsServerPlugin, com.inet.cowork.gptbot.CoWorkGPTBotServerPlugin,"
        + " com.inet.cowork.integration.ticketlist.CoWorkInTicketsServerPlugin, com.inet.cowork.klipy.CoWorkKlipyServerPlugin,"
        + " com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin, com.inet.cowork.tenor.CoWorkTenorServerPlugin,"
        + " com.inet.cowork.waitingqueue.CoWorkWaitingQueueServerPlugin\n"
        + "config.cowork.calls.stunserver=[]\nconfig.cowork.calls.turnserver=[]\nconfig.cowork.calls.nat=[]\n"
        + "user.admin.password=admin\nuser.admin.permissions=*\n"
        + "user.alice.password=alice\nuser.alice.displayname=Alice\nuser.alice.permissions=cowork\nuser.alice.groups=staff\n"
        + "user.bob.password=bob\nuser.bob.displayname=Bob\nuser.bob.permissions=cowork\nuser.bob.groups=staff\n"
        + "user.carol.password=carol\nuser.carol.permissions=\n";

    /**
     * Starts the program once and waits until the core manager is there.
     * @return the port
     */
    public static synchronized int start() {
        // Only the first call starts the program. Later calls reuse it and its data folder, so
        // tests share state and give their objects unique names.
        if( launcher == null ) {
            try {
                // Backslashes become forward slashes, so no backslash reaches the settings text.
                String data = Files.createTempDirectory( "cowork-test" ).toString().replace( '\\', '/' );
                launcher = Launcher.start( Settings.parse( SETTINGS + "data.folder=" + data + "\n" ) );
                // The result is dropped; the call makes sure the core manager exists before
                // start() returns.
                CoWorkManager.getInstance();
            } catch( Exception e ) {
                // If Launcher.start fails, launcher stays null and the next call tries again; if
                // only this call fails, later calls return the port of the started program.
                throw new IllegalStateException( e );
            }
        }
        // With http.port=0 the system picks the port, so it is only known from the running
        // launcher.
        return launcher.getPort();
    }

    /**
     * Returns the id of a user of the test settings.
     * @param login the login name
     * @return the id
     */
    public static GUID id( String login ) {
        return GUID.valueOf( Settings.get().getUser( login ).getId() );
    }

    /**
     * Creates a team of alice and bob, administered by alice, with one channel; both are named alike.
     * @param name the name
     * @return the channel's id
     */
    public static GUID channel( String name ) {
        // The arguments are members alice and bob, and admins alice only.
        CoWorkTeam team = CoWorkTeam.create( null, name, Set.of( id( "alice" ), id( "bob" ) ), null, Set.of( id( "alice" ) ), null );
        // The team is saved before the channel that names its id.
        CoWorkManager.getInstance().saveTeam( team );
        CoWorkChannel channel = CoWorkChannel.create( null, team.getId(), name, null );
        CoWorkManager.getInstance().saveChannel( channel );
        return channel.getId();
    }

    private static String auth( String login ) {
        // Each password equals the login, so "alice" gives "Basic YWxpY2U6YWxpY2U=".
        return "Basic " + Base64.getEncoder().encodeToString( ( login + ":" + login ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Sends an HTTP request as a user.
     * @param login the user, the password is the same
     * @param method GET, POST, DELETE
     * @param path the path with query, e.g. "/cowork?method=cowork.emojis"
     * @param body the JSON body or null
     * @return the response
     */
    public static HttpResponse<String> http( String login, String method, String path, String body ) {
        // Calling start() here lets the first request launch the program; each request may take up
        // to 30 seconds.
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + start() + path ) ).timeout( Duration.ofSeconds( 30 ) );
        // A null login sends no Authorization header, so the request is anonymous.
        if( login != null ) {
            request.header( "Authorization", auth( login ) );
        }
        request.method( method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ) );
        try {
            return CLIENT.send( request.build(), HttpResponse.BodyHandlers.ofString() );
        } catch( IOException | InterruptedException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Calls a service method of /cowork with a JSON input.
     * @param login the user
     * @param method the method name
     * @param input the input, serialized with Gson, or null
     * @return the response
     */
    public static HttpResponse<String> call( String login, String method, Object input ) {
        // Gson writes a null input as the text "null", so the body is never empty.
        return http( login, "POST", "/cowork?method=" + method, new Gson().toJson( input ) );
    }

    /**
     * Parses JSON.
     * @param json the text
     * @return the tree
     */
    public static JsonElement json( String json ) {
        return JsonParser.parseString( json );
    }

    /**
     * Makes a JSON object of key and value pairs.
     * @param keysAndValues key, value, key, value …
     * @return the object
     */
    public static Map<String, Object> map( Object... keysAndValues ) {
        // The insertion order is kept, so the JSON fields follow the argument order.
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        // An odd count fails on the last key, a non-String key fails the cast, and a repeated key
        // keeps its last value.
        for( int i = 0; i < keysAndValues.length; i += 2 ) {
            map.put( (String)keysAndValues[i], keysAndValues[i + 1] );
        }
        return map;
    }

    /**
     * A WebSocket client of one user that collects the events it receives.
     */
    public static class Socket implements WebSocket.Listener {

        /**
         * The WebSocket's listener thread fills this queue and await() drains it.
         */
        private final LinkedBlockingQueue<JsonObject> events = new LinkedBlockingQueue<>();

        /**
         * Holds the fragments of one text message until its last part arrives.
         */
        private final StringBuilder                   part   = new StringBuilder();

        private final WebSocket                       socket;

        /**
         * Connects as a user.
         * @param login the user
         */
        public Socket( String login ) {
            // join() blocks until the handshake is done, so a refused connection fails here.
            socket = CLIENT.newWebSocketBuilder().header( "Authorization", auth( login ) ).buildAsync( URI.create( "ws://127.0.0.1:" + start() + "/ws?app=cowork" ), this ).join();
        }

        @Override
        public CompletionStage<?> onText( WebSocket webSocket, CharSequence data, boolean last ) {
            part.append( data );
            if( last ) {
                // Every message must be a JSON object; anything else throws inside the listener.
                events.add( JsonParser.parseString( part.toString() ).getAsJsonObject() );
                part.setLength( 0 );
            }
            // The WebSocket delivers nothing more until the next message is requested.
            webSocket.request( 1 );
            // Returning null lets the client reuse data at once, which is fine because it was
            // already copied into part.
            return null;
        }

        /**
         * Sends an event.
         * @param event the name
         * @param data the data, serialized with Gson
         */
        public void send( String event, Object data ) {
            // Every event goes out as {"event": name, "data": data}.
            socket.sendText( new Gson().toJson( map( "event", event, "data", data ) ), true ).join();
        }

        /**
         * Waits for an event, dropping the others before it.
         * @param event the name
         * @param test what the data must fulfil
         * @return the data
         */
        public JsonElement await( String event, Predicate<JsonElement> test ) {
            // The 10 seconds bound the whole wait, not each event.
            long end = System.currentTimeMillis() + 10000;
            try {
                // Once time is up, poll still returns events already queued and stops only when
                // the queue is empty.
                for( JsonObject e; ( e = events.poll( end - System.currentTimeMillis(), TimeUnit.MILLISECONDS ) ) != null; ) {
                    // An event that does not match is dropped and is not seen by a later await.
                    if( event.equals( e.get( "event" ).getAsString() ) && test.test( e.get( "data" ) ) ) {
                        return e.get( "data" );
                    }
                }
            } catch( InterruptedException ex ) {
                // The interrupt flag is set again before the AssertionError is thrown.
                Thread.currentThread().interrupt();
            }
            throw new AssertionError( "no event " + event );
        }

        /**
         * Closes the connection.
         */
        public void close() {
            // This only sends the close frame; it does not wait for the server's close.
            socket.sendClose( WebSocket.NORMAL_CLOSURE, "" ).join();
        }

        /**
         * Returns the events received and not yet awaited.
         * @return the events
         */
        public List<JsonObject> pending() {
            // The list is a snapshot, so later events do not change it.
            return List.copyOf( events );
        }
    }
}
