/*
 * Exercises the CoWork web API over HTTP as the test users admin, alice, bob and carol, where
 * carol is refused any CoWork access. Each test builds its own team through newTeam, with alice
 * and bob as members and admin and alice as team admins, then channels and messages under it, so
 * the tests need none of one another's data. call checks the expected status and returns the body,
 * which the tests read with str or json; send is used where a content type or Accept header is
 * needed. Paths under /admin need team or CoWork admin rights, while the plain paths serve the
 * members.
 */
package com.inet.cowork.server.webapi;

import static com.inet.cowork.TestServer.http;
import static com.inet.cowork.TestServer.id;
import static com.inet.cowork.TestServer.json;
import static com.inet.cowork.TestServer.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.inet.cowork.TestServer;
import com.inet.id.GUID;

/**
 * The web API under /api/cowork, called over HTTP as the users of the test settings.
 */
public class WebApiTest {

    /**
     * Prefix of every request path; the tests pass only the part after it.
     */
    private static final String API = "/api/cowork";

    @BeforeAll
    static void start() {
        TestServer.start();
    }

    /** Sends a request and checks its status; returns the body. */
    private static String call( String user, String method, String path, Object body, int status ) {
        // A String body is sent as it is, so a test can pass raw JSON such as "{}"; other objects
        // are serialized with Gson, and null sends no body.
        HttpResponse<String> response = http( user, method, API + path, body == null ? null : body instanceof String ? (String)body : new Gson().toJson( body ) );
        // On a wrong status the failure message shows method, path and the response body.
        assertEquals( status, response.statusCode(), method + " " + path + ": " + response.body() );
        return response.body();
    }

    /** Checks that a plain user's admin request is refused: 404 while the admin path is hidden from the user, else 403. */
    private static void refused( String user, String method, String path, Object body ) {
        // Unlike call, the body is always serialized with Gson.
        HttpResponse<String> response = http( user, method, API + path, body == null ? null : new Gson().toJson( body ) );
        // Either refusal passes, since the status depends on whether the admin path is visible to
        // the user.
        assertTrue( response.statusCode() == 404 || response.statusCode() == 403, method + " " + path + ": " + response.body() );
    }

    /** Sends a request with own headers (multipart upload, Accept). */
    private static HttpResponse<String> send( String user, String method, String path, String contentType, String accept, byte[] body ) throws Exception {
        // The port is the value TestServer.start() returns; the password is the login itself, so
        // bob sends "bob:bob" base64-encoded.
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + TestServer.start() + API + path ) )
            .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( (user + ":" + user).getBytes( StandardCharsets.UTF_8 ) ) )
            .method( method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray( body ) );
        if( contentType != null ) {
            request.header( "Content-Type", contentType );
        }
        if( accept != null ) {
            request.header( "Accept", accept );
        }
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static String str( String json, String key ) {
        JsonElement value = json( json ).getAsJsonObject().get( key );
        // A JSON null becomes Java null; a key missing from the object makes get return null, and
        // isJsonNull then throws a NullPointerException.
        return value.isJsonNull() ? null : value.getAsString();
    }

    /** A new team of alice and bob, administered by admin and alice; the answer is the team list of the new team. */
    private static String newTeam( String name ) {
        // admin creates the team and gives it two members and two team admins.
        String body = call( "admin", "POST", "/admin/teams", map( "displayName", name, "memberUserIDs", List.of( id( "alice" ).toString(), id( "bob" ).toString() ),
                                                                 "adminUserIDs", List.of( id( "admin" ).toString(), id( "alice" ).toString() ) ), 200 );
        // Exactly one team is expected in the answer, so its first entry's id is the new team's.
        assertEquals( 1, json( body ).getAsJsonArray().size() );
        return json( body ).getAsJsonArray().get( 0 ).getAsJsonObject().get( "id" ).getAsString();
    }

    /** A new channel with the team's members, created by alice as team admin. */
    private static String newChannel( String team, String name ) {
        // The answer is an object; only its channelId is kept.
        return str( call( "alice", "POST", "/admin/teams/" + team + "/channels", map( "displayName", name, "description", "d", "membersInherited", true ), 200 ), "channelId" );
    }

    private static String newMessage( String user, String channelPath, String text ) {
        // The answer body is the new message id as a bare JSON string.
        return json( call( user, "POST", channelPath + "/messages", map( "text", text ), 200 ) ).getAsString();
    }

    @Test
    void teams() {
        String team = newTeam( "webapi team" );
        assertTrue( call( "admin", "GET", "/admin/teams", null, 200 ).contains( team ) );
        assertTrue( call( "alice", "GET", "/admin/teams/" + team, null, 200 ).contains( id( "bob" ).toString() ) );
        // The update drops admin from the team admins, which the 404 for admin below depends on.
        call( "alice", "POST", "/admin/teams/" + team, map( "displayName", "webapi team 2", "memberUserIDs", List.of( id( "alice" ).toString(), id( "bob" ).toString() ),
                                                             "adminUserIDs", List.of( id( "alice" ).toString() ) ), 200 );
        // bob, a member, reads the new name through the plain team path.
        assertEquals( "webapi team 2", str( call( "bob", "GET", "/teams/" + team, null, 200 ), "displayName" ) );
        assertTrue( call( "bob", "GET", "/teams", null, 200 ).contains( team ) );

        // refusals: no cowork permission, plain user on the admin path, team admin without cowork.admin, missing body, plain path changes
        call( "carol", "GET", "/teams", null, 403 );
        // bob is no admin, so creating and deleting teams through the admin path are refused.
        refused( "bob", "POST", "/admin/teams", map( "displayName", "no" ) );
        refused( "bob", "DELETE", "/admin/teams/" + team, null );
        // alice is a team admin but lacks cowork.admin, which creating a team needs; the reason is
        // in the JSON error field.
        assertEquals( "Missing permission: cowork.admin", json( call( "alice", "POST", "/admin/teams", map( "displayName", "no" ), 403 ) ).getAsJsonObject().get( "error" ).getAsString() );
        // A missing body is a bad request on both create and update.
        call( "admin", "POST", "/admin/teams", null, 400 );
        call( "alice", "POST", "/admin/teams/" + team, null, 400 );
        call( "bob", "DELETE", "/teams/" + team, null, 403 );
        // The plain team path refuses a change with 400 even for a member who sends a body.
        call( "bob", "POST", "/teams/" + team, "{}", 400 );
        call( "admin", "GET", "/admin/teams/" + team, null, 404 ); // neither member nor team admin after the update

        // Deletion answers 204, and afterwards the team is gone for members as well.
        call( "alice", "DELETE", "/admin/teams/" + team, null, 204 );
        call( "bob", "GET", "/teams/" + team, null, 404 );
    }

    @Test
    void channelsAndMembers() {
        String team = newTeam( "channel team" );
        String channel = newChannel( team, "first" );
        assertTrue( call( "alice", "GET", "/admin/teams/" + team + "/channels", null, 200 ).contains( channel ) );
        assertTrue( call( "bob", "GET", "/teams/" + team + "/channels", null, 200 ).contains( channel ) );
        // The plain channel path; the admin calls prefix it with /admin.
        String path = "/teams/" + team + "/channels/" + channel;
        assertEquals( "first", str( call( "bob", "GET", path, null, 200 ), "displayName" ) );
        // Both team members are channel members because the channel inherits the team's members.
        String members = call( "bob", "GET", path + "/members", null, 200 );
        assertTrue( members.contains( id( "alice" ).toString() ) && members.contains( id( "bob" ).toString() ) );

        // the admin channel handler answers POST and DELETE
        String body = call( "alice", "POST", "/admin" + path, map( "displayName", "renamed", "description", "new", "membersInherited", true ), 200 );
        assertEquals( "renamed", str( body, "displayName" ) );
        assertEquals( "new", str( call( "bob", "GET", path, null, 200 ), "description" ) );
        // A missing body is a bad request on update as well as on create.
        call( "alice", "POST", "/admin" + path, null, 400 );
        call( "alice", "POST", "/admin/teams/" + team + "/channels", null, 400 );
        // bob, a plain member, may neither change, delete nor create channels through the plain
        // paths.
        call( "bob", "POST", path, map( "displayName", "x" ), 403 );
        call( "bob", "DELETE", path, null, 403 );
        call( "bob", "POST", "/teams/" + team + "/channels", map( "displayName", "x" ), 403 );
        // A channel id that is not a GUID answers 404, not 400.
        call( "bob", "GET", "/teams/" + team + "/channels/notaguid!", null, 404 );

        // A trailing segment after the channel id is rejected with 400 rather than ignored.
        call( "alice", "DELETE", "/admin" + path + "/extra", null, 400 );
        // Deletes the channel, then the team, leaving no data behind for other tests.
        call( "alice", "DELETE", "/admin" + path, null, 204 );
        call( "bob", "GET", path, null, 404 );
        call( "alice", "DELETE", "/admin/teams/" + team, null, 204 );
    }

    @Test
    void messages() {
        String team = newTeam( "message team" );
        String path = "/teams/" + team + "/channels/" + newChannel( team, "talk" );
        // The text uses markdown, which the format parameter below either keeps or renders.
        String msg = newMessage( "alice", path, "Hello **web**" );
        assertTrue( call( "bob", "GET", path + "/messages", null, 200 ).contains( msg ) );
        // format=plain returns the text as written, and format=html renders the stars as a strong
        // element.
        assertEquals( "Hello **web**", str( call( "bob", "GET", path + "/messages/" + msg + "?format=plain", null, 200 ), "text" ) );
        assertTrue( str( call( "bob", "GET", path + "/messages/" + msg + "?format=html", null, 200 ), "text" ).contains( "<strong>web</strong>" ) );

        // only the owner edits; owner or team admin in the channel deletes
        call( "bob", "POST", path + "/messages/" + msg, map( "text", "bob was here" ), 403 );
        assertEquals( "edited", str( call( "alice", "POST", path + "/messages/" + msg, map( "text", "edited" ), 200 ), "text" ) );
        // Missing bodies on edit and on post both answer 400.
        call( "alice", "POST", path + "/messages/" + msg, null, 400 );
        call( "alice", "POST", path + "/messages", null, 400 );
        // bob is neither owner of alice's message nor a team admin, so he may not delete it.
        call( "bob", "DELETE", path + "/messages/" + msg, null, 403 );
        String bobs = newMessage( "bob", path, "mine" );
        // alice deletes bob's message as team admin and her own as owner.
        call( "alice", "DELETE", path + "/messages/" + bobs, null, 204 );
        call( "alice", "DELETE", path + "/messages/" + msg, null, 204 );
        call( "bob", "GET", path + "/messages/" + msg, null, 404 );

        // a bot message has no sender; the bot path only posts
        String bot = json( call( "alice", "POST", "/admin" + path + "/botmessage", map( "text", "beep" ), 200 ) ).getAsString();
        // The bot message's userId is a JSON null, which str turns into null.
        assertEquals( null, str( call( "bob", "GET", path + "/messages/" + bot, null, 200 ), "userId" ) );
        // The bot path refuses a GET with 403.
        call( "alice", "GET", "/admin" + path + "/botmessage", null, 403 );
        refused( "bob", "POST", "/admin" + path + "/botmessage", map( "text", "beep" ) );
    }

    @Test
    void attachments() throws Exception {
        String team = newTeam( "attachment team" );
        String path = "/teams/" + team + "/channels/" + newChannel( team, "files" );
        String boundary = "p7boundary";
        // Two form parts: "json" holds the message text with its list of attachment names, and
        // "attachment0" holds the file for the first entry; the closing boundary ends with "--".
        String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"json\"\r\nContent-Type: application/json\r\n\r\n"
            + "{\"text\":\"see file\",\"attachments\":[{\"name\":\"note.txt\"}]}\r\n--" + boundary
            + "\r\nContent-Disposition: form-data; name=\"attachment0\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nfile content\r\n--" + boundary + "--\r\n";
        HttpResponse<String> created = send( "alice", "POST", path + "/messages", "multipart/form-data; boundary=" + boundary, null, multipart.getBytes( StandardCharsets.UTF_8 ) );
        assertEquals( 200, created.statusCode(), created.body() );
        // A multipart post answers with the new message id, as a plain post does.
        String msg = json( created.body() ).getAsString();

        JsonElement list = json( call( "bob", "GET", path + "/messages/" + msg + "/attachments", null, 200 ) );
        assertEquals( "note.txt", list.getAsJsonArray().get( 0 ).getAsJsonObject().get( "name" ).getAsString() );
        String att = path + "/messages/" + msg + "/attachments/" + list.getAsJsonArray().get( 0 ).getAsJsonObject().get( "id" ).getAsString();
        // download=true returns the raw file content with an attachment Content-Disposition.
        HttpResponse<String> download = send( "bob", "GET", att + "?download=true", null, null, null );
        assertEquals( "file content", download.body() );
        assertTrue( download.headers().firstValue( "Content-Disposition" ).orElse( "" ).startsWith( "attachment" ) );
        // With Accept application/json the same path returns the attachment's metadata instead of
        // its content.
        assertEquals( "note.txt", str( send( "bob", "GET", att, null, "application/json", null ).body(), "name" ) );
        // An attachment id the message doesn't have answers 404.
        call( "bob", "GET", path + "/messages/" + msg + "/attachments/" + GUID.generateNew(), null, 404 );
        // carol, without CoWork permission, can't read the attachment.
        call( "carol", "GET", att, null, 403 );
    }

    @Test
    void reactions() {
        String team = newTeam( "reaction team" );
        String path = "/teams/" + team + "/channels/" + newChannel( team, "fun" );
        String reactions = path + "/messages/" + newMessage( "alice", path, "react" ) + "/reactions";
        // The emoji given with colons is stored under the key "smile", whose array holds the ids
        // of the users who reacted.
        String body = call( "bob", "POST", reactions, map( "toggleEmoji", ":smile:" ), 200 );
        assertTrue( json( body ).getAsJsonObject().getAsJsonArray( "smile" ).toString().contains( id( "bob" ).toString() ) );
        assertTrue( call( "alice", "GET", reactions, null, 200 ).contains( "smile" ) );
        // The second toggle, given without colons, removes bob's reaction, the only one, so the
        // key disappears.
        assertFalse( call( "bob", "POST", reactions, map( "toggleEmoji", "smile" ), 200 ).contains( "smile" ) );

        // The error text for a missing body comes from the extension's message bundle.
        assertEquals( CoWorkWebApiExtension.messages.getMsg( "response.noPostData" ), str( call( "bob", "POST", reactions, null, 400 ), "error" ) );
        // An unknown emoji name answers 400.
        call( "bob", "POST", reactions, map( "toggleEmoji", "nosuchemojiatall" ), 400 );
        // A message that doesn't exist answers 404.
        call( "bob", "GET", path + "/messages/" + GUID.generateNew() + "/reactions", null, 404 );
    }

    @Test
    void userStatus() {
        String body = call( "bob", "POST", "/user", map( "customStatus", "testing the web api", "onlineStatus", "away", "flags", List.of( "a", "b" ) ), 200 );
        assertEquals( "away", str( body, "onlineStatus" ) );
        // flags are replaced, not merged: posting ["c"] after ["a","b"] leaves only "c".
        body = call( "bob", "POST", "/user", map( "flags", List.of( "c" ) ), 200 );
        assertEquals( "[\"c\"]", json( body ).getAsJsonObject().get( "flags" ).toString() );
        // The custom status and online status of the first call remain, because the second call
        // didn't send them.
        body = call( "bob", "GET", "/user", null, 200 );
        assertEquals( "testing the web api", str( body, "customStatus" ) );
        assertEquals( "away", str( body, "onlineStatus" ) );
        // A status value outside the known set answers 400.
        call( "bob", "POST", "/user", map( "onlineStatus", "sleeping" ), 400 );
        // Resets bob's status and flags, so that other tests see the defaults.
        call( "bob", "POST", "/user", map( "customStatus", "", "onlineStatus", "online", "flags", List.of() ), 200 );
    }

    @Test
    void directMessages() {
        String bob = id( "bob" ).toString();
        // POST opens the direct message channel with bob, and GET then returns the same channel
        // id.
        String dm = str( call( "alice", "POST", "/teams/directmessages/" + bob, null, 200 ), "channelId" );
        assertEquals( dm, str( call( "alice", "GET", "/teams/directmessages/" + bob, null, 200 ), "channelId" ) );
        assertTrue( call( "alice", "GET", "/teams/directmessages", null, 200 ).contains( dm ) );
        // Leaving needs POST; a GET on the leave path answers 400.
        call( "alice", "GET", "/teams/directmessages/" + bob + "/leave", null, 400 );
        call( "alice", "POST", "/teams/directmessages/" + bob + "/leave", null, 204 );
        // After leaving, asking for the channel answers 400, and it is no longer listed.
        call( "alice", "GET", "/teams/directmessages/" + bob, null, 400 );
        assertFalse( call( "alice", "GET", "/teams/directmessages", null, 200 ).contains( dm ) );

        // leave by channel id, only for direct message channels
        String other = str( call( "bob", "POST", "/teams/directmessages/" + id( "admin" ), null, 200 ), "channelId" );
        // Leaving by channel id uses coworkdirectmessages as the team id.
        call( "bob", "POST", "/teams/coworkdirectmessages/channels/" + other + "/leave", null, 204 );
        assertFalse( call( "bob", "GET", "/teams/directmessages", null, 200 ).contains( other ) );
        String team = newTeam( "leave team" );
        // A channel of a normal team can't be left this way and answers 400.
        call( "bob", "POST", "/teams/" + team + "/channels/" + newChannel( team, "stay" ) + "/leave", null, 400 );
    }

    @Test
    void search() throws InterruptedException {
        String team = newTeam( "search team" );
        String path = "/teams/" + team + "/channels/" + newChannel( team, "find" );
        // A word unique to this run: the nano time in base 36 with its digits removed, leaving
        // only letters, so messages of earlier runs don't match.
        String word = "zanzibar" + Long.toString( System.nanoTime(), 36 ).replaceAll( "[0-9]", "" );
        String msg = newMessage( "alice", path, "look for " + word );
        String body = "";
        // A new message may not be found at once, so the search is repeated up to 50 times, 200 ms
        // apart, about ten seconds in all, until the message id appears.
        for( int i = 0; i < 50 && !body.contains( msg ); i++ ) {
            Thread.sleep( 200 );
            body = call( "bob", "POST", "/search", map( "query", word, "messageCount", 5, "textFormat", "Original" ), 200 );
        }
        // With textFormat Original the hit's text is the message exactly as written.
        assertEquals( "look for " + word, json( body ).getAsJsonArray().get( 0 ).getAsJsonObject().get( "text" ).getAsString() );
        // a later page begins at its offset
        String again = newMessage( "alice", path, "again " + word );
        for( int i = 0; i < 50 && !body.contains( again ); i++ ) {
            Thread.sleep( 200 );
            body = call( "bob", "POST", "/search", map( "query", word, "messageCount", 5 ), 200 );
        }
        // The second hit of a five-hit search equals the only hit of a one-hit search that starts
        // at offset 1.
        assertEquals( json( body ).getAsJsonArray().get( 1 ), json( call( "bob", "POST", "/search", map( "query", word, "messageCount", 1, "startOffset", 1 ), 200 ) ).getAsJsonArray().get( 0 ) );
        assertEquals( "[]", call( "admin", "POST", "/search", map( "query", word, "messageCount", 5 ), 200 ) ); // not a member
        // carol has no CoWork permission, so searching is refused outright.
        call( "carol", "POST", "/search", map( "query", word, "messageCount", 5 ), 403 );
        // A missing body and a messageCount of 0 both answer 400.
        call( "bob", "POST", "/search", null, 400 );
        call( "bob", "POST", "/search", map( "query", word, "messageCount", 0 ), 400 );
    }
}
