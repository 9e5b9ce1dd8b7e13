/*
 * Calls the /cowork service methods over HTTP as the test users and checks both the JSON answers
 * and the state stored behind CoWorkManager. Fixtures are saved directly through the manager: a
 * team of alice and bob with only alice as admin, and optionally a channel that only alice may
 * see. Plain calls go through TestServer.call, while downloads and multipart uploads use a raw
 * HttpClient request with Basic authentication. Every test shares the server started once in
 * start, so state piles up between tests. For that reason possibleMembers compares only the tail
 * of the list, and firstTeamAndMobileInit relies on a team already existing.
 */
package com.inet.cowork.server.handler;

import static com.inet.cowork.TestServer.call;
import static com.inet.cowork.TestServer.id;
import static com.inet.cowork.TestServer.json;
import static com.inet.cowork.TestServer.map;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inet.cowork.TestServer;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.sun.net.httpserver.HttpServer;

/**
 * The service methods of /cowork, called over HTTP as the users of the test settings.
 */
public class ServiceMethodsTest {

    /**
     * Runs once for the class. The same call is repeated in send, where its result supplies the
     * port in the URL.
     */
    @BeforeAll
    static void start() {
        TestServer.start();
    }

    private static CoWorkManager cm() {
        return CoWorkManager.getInstance();
    }

    /** A new team of alice and bob, administered by alice, with one channel of the team's members. */
    private static GUID channel( String name ) {
        // Alice is the only admin and bob a plain member. The refusals of bob's edits and
        // deletions depend on this.
        CoWorkTeam team = CoWorkTeam.create( GUID.generateNew(), name, Set.of( id( "alice" ), id( "bob" ) ), null, Set.of( id( "alice" ) ), null );
        cm().saveTeam( team );
        // Only the channel id is returned; callers reach the team through
        // getChannel(...).getTeamId().
        CoWorkChannel channel = CoWorkChannel.create( GUID.generateNew(), team.getId(), name, null );
        cm().saveChannel( channel );
        return channel.getId();
    }

    /** A channel of the same team as the given one that only alice may see. */
    private static GUID aliceOnly( GUID beside ) {
        // The explicit member set of alice hides this channel from bob even though he is in the
        // team. It backs the 403, the 404, the empty mention list and the missing search hits.
        CoWorkChannel channel = CoWorkChannel.create( GUID.generateNew(), cm().getChannel( beside ).getTeamId(), "alice only", null, Set.of( id( "alice" ) ), null );
        cm().saveChannel( channel );
        return channel.getId();
    }

    private static String uid( String login ) {
        return id( login ).toString();
    }

    private static CoWorkMessage last( GUID channel ) {
        List<CoWorkMessage> messages = cm().getMessagesInChannel( channel, null );
        // Tests call this right after sending and treat the last entry as the newest message. An
        // empty channel makes get(-1) throw.
        return messages.get( messages.size() - 1 );
    }

    /** Calls a method, checks the status (default 200) and returns the answer. */
    private static JsonElement ok( String user, String method, Object input, int... status ) {
        HttpResponse<String> response = call( user, method, input );
        // Only the first value of status is used, and none means 200. The body is put into the
        // failure message so a refusal shows its text.
        assertEquals( status.length > 0 ? status[0] : 200, response.statusCode(), method + ": " + response.body() );
        return json( response.body() );
    }

    private static String str( JsonElement object, String key ) {
        // A missing key makes get return null, and getAsString then throws instead of returning
        // null.
        return object.getAsJsonObject().get( key ).getAsString();
    }

    /** Calls a method that must be refused with 400; returns the error text. */
    private static String error( String user, String method, Object input ) {
        // A refused method is expected to answer 400 with an error field.
        return str( ok( user, method, input, 400 ), "error" );
    }

    /** Sends a message as the client does. */
    private static void say( String user, Object channel, String text ) {
        // The clientId is fixed; the channel is taken as Object, so a GUID and a String both work
        // through toString.
        ok( user, "cowork.sendmessage", map( "clientId", "p5", "channelId", channel.toString(), "text", text ) );
    }

    /** Sends a request to /cowork?method=…: a GET, or a POST of a multipart body. */
    private static HttpResponse<byte[]> send( String user, String query, byte[] body ) throws Exception {
        // The credentials are the login twice. For "bob" the header carries the Base64 of
        // "bob:bob".
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + TestServer.start() + "/cowork?method=" + query ) )
            .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( ( user + ":" + user ).getBytes( UTF_8 ) ) );
        // A null body sends a GET. Otherwise the boundary b0 has to match the one upload writes.
        if( body != null ) {
            request.header( "Content-Type", "multipart/form-data; boundary=b0" ).POST( HttpRequest.BodyPublishers.ofByteArray( body ) );
        }
        // The body is read as bytes, so images and files can be compared exactly.
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofByteArray() );
    }

    /** Sends a message with files as the client does: JSON in part "data", files in "attachment0..n". */
    private static HttpResponse<byte[]> upload( String user, Object data, byte[]... files ) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each part opens with "--b0" and CRLF, headers end with a blank line, and the JSON of
        // data follows.
        out.write( ( "--b0\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n" + new Gson().toJson( data ) + "\r\n" ).getBytes( UTF_8 ) );
        for( int i = 0; i < files.length; i++ ) {
            // Part names follow the file index: attachment0, attachment1 and so on. They line up
            // with the order of the attachments described in data.
            out.write( ( "--b0\r\nContent-Disposition: form-data; name=\"attachment" + i + "\"; filename=\"f\"\r\n\r\n" ).getBytes( UTF_8 ) );
            out.write( files[i] );
            out.write( "\r\n".getBytes( UTF_8 ) );
        }
        // The closing boundary "--b0--" ends the multipart body.
        out.write( "--b0--\r\n".getBytes( UTF_8 ) );
        return send( user, "cowork.sendmessage", out.toByteArray() );
    }

    private static byte[] png( int width, int height ) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A black TYPE_INT_RGB image of the given size, encoded as PNG.
        ImageIO.write( new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB ), "png", out );
        return out.toByteArray();
    }

    private static int width( HttpResponse<byte[]> image ) throws Exception {
        // Status 200 is checked first, because ImageIO.read returns null for data that is not an
        // image and getWidth would then throw.
        assertEquals( 200, image.statusCode() );
        return ImageIO.read( new ByteArrayInputStream( image.body() ) ).getWidth();
    }

    @Test
    void sendEditDeleteAndReact() {
        GUID ch = channel( "p5 messages" );
        // The no-break space U+00A0 is expected back as a plain space in the stored text.
        say( "alice", ch, "hello\u00A0world" );
        CoWorkMessage msg = last( ch );
        assertEquals( "hello world", msg.getText() );
        assertEquals( id( "alice" ), msg.getUserId() );
        Object ids = map( "channelId", ch.toString(), "messageId", msg.getId().toString(), "reactionShortName", "smile" );
        // The first toggle adds bob's reaction and the second removes it. After that no entry for
        // "smile" remains at all, so get returns null rather than an empty set.
        ok( "bob", "cowork.togglereaction", ids );
        assertEquals( id( "bob" ), cm().getMessage( ch, msg.getId() ).getReactions().get( "smile" ).iterator().next().getUserId() );
        ok( "bob", "cowork.togglereaction", ids );
        assertNull( cm().getMessage( ch, msg.getId() ).getReactions().get( "smile" ) );

        // only the sender edits; bob, no team admin, can't delete alice's message, alice can
        ok( "bob", "cowork.updatemessage", map( "channelId", ch.toString(), "messageId", msg.getId().toString(), "text", "by bob" ) );
        // The refused edit still answers 200 through ok, so only the unchanged text shows the
        // refusal.
        assertEquals( "hello world", cm().getMessage( ch, msg.getId() ).getText() );
        ok( "alice", "cowork.updatemessage", map( "channelId", ch.toString(), "messageId", msg.getId().toString(), "text", "edited" ) );
        assertEquals( "edited", cm().getMessage( ch, msg.getId() ).getText() );
        ok( "bob", "cowork.deletemessage", ids );
        // Bob's delete also answers 200; the message still being there is the proof.
        assertNotNull( cm().getMessage( ch, msg.getId() ) );
        ok( "alice", "cowork.deletemessage", ids );
        assertNull( cm().getMessage( ch, msg.getId() ) );

        // For a channel bob can't see, the answer is 403, not 400. The raw call is used because ok
        // would only accept 200 by default.
        assertEquals( 403, call( "bob", "cowork.sendmessage", map( "channelId", aliceOnly( ch ).toString(), "text", "x" ) ).statusCode() );
    }

    @Test
    void attachments() throws Exception {
        GUID ch = channel( "p5 attachments" );
        // 600 × 300 is wider than the preview, which is expected to come back 500 wide.
        byte[] big = png( 600, 300 );
        Object data = map( "clientId", "p5", "channelId", ch.toString(), "text", "files", "attachments",
                           List.of( map( "name", "note.md" ), map( "name", "a.txt" ), map( "name", "big.png" ) ) );
        // The three files are in the same order as the descriptions, so atts index 0 is note.md, 1
        // is a.txt and 2 is big.png.
        assertEquals( 200, upload( "alice", data, "# Title\n".getBytes( UTF_8 ), "line".getBytes( UTF_8 ), big ).statusCode() );
        CoWorkMessage msg = last( ch );
        List<GUID> atts = msg.getAttachmentsIds();
        assertEquals( 3, atts.size() );

        String get = "cowork.getattachment&channel=" + ch + "&attachment=";
        // download=true is expected to set a Content-Disposition starting with "attachment".
        HttpResponse<byte[]> download = send( "bob", get + atts.get( 1 ) + "&download=true", null );
        assertEquals( "line", new String( download.body(), UTF_8 ) );
        assertTrue( download.headers().firstValue( "Content-Disposition" ).get().startsWith( "attachment" ) );
        // Without preview the original PNG bytes come back unchanged.
        assertArrayEquals( big, send( "bob", get + atts.get( 2 ), null ).body() );
        assertEquals( 500, width( send( "bob", get + atts.get( 2 ) + "&preview=true", null ) ) );

        String previewHtml = "cowork.getattachmentpreviewhtml";
        // The markdown file is rendered to HTML, so "# Title" is expected as <h1>Title</h1>. The
        // plain text file is refused with 400.
        assertTrue( str( ok( "bob", previewHtml, map( "channelId", ch.toString(), "attachmentId", atts.get( 0 ).toString() ) ), "previewHtml" ).contains( "<h1>Title</h1>" ) );
        assertEquals( "Preview html is not supported for this attachment type", error( "bob", previewHtml, map( "channelId", ch.toString(), "attachmentId", atts.get( 1 ).toString() ) ) );

        // a described attachment without its part is refused
        HttpResponse<byte[]> missing = upload( "alice", map( "channelId", ch.toString(), "text", "x", "attachments", List.of( map( "name", "a" ), map( "name", "b" ) ) ), big );
        // Two attachments are described but only the part attachment0 is sent, so the error names
        // attachment1.
        assertEquals( 400, missing.statusCode() );
        assertTrue( new String( missing.body(), UTF_8 ).contains( "attachment1" ) );

        // only the sender (or a team admin) deletes an attachment
        Object delete = map( "channelId", ch.toString(), "messageId", msg.getId().toString(), "attachmentId", atts.get( 2 ).toString() );
        // Bob's call answers 200, but the metadata checked next shows nothing was deleted.
        ok( "bob", "cowork.deleteattachment", delete );
        assertNotNull( cm().getAttachmentMetaData( ch, atts.get( 2 ) ) );
        ok( "alice", "cowork.deleteattachment", delete );
        assertNull( cm().getAttachmentMetaData( ch, atts.get( 2 ) ) );
        // Three attachments minus the deleted one leaves two ids on the message.
        assertEquals( 2, cm().getMessage( ch, msg.getId() ).getAttachmentsIds().size() );
    }

    @Test
    void directMessages() {
        String dm = str( ok( "alice", "cowork.startdm", map( "userId", uid( "bob" ) ) ), "channelId" );
        // Starting the direct message from either side gives the same channel id.
        assertEquals( dm, str( ok( "bob", "cowork.startdm", map( "userId", uid( "alice" ) ) ), "channelId" ) );
        GUID ch = GUID.valueOf( dm );
        say( "alice", dm, "hi bob" );

        ok( "bob", "cowork.leavedm", map( "channelId", dm ) );
        // After bob leaves, only alice is a member and a system message is the newest entry. When
        // the last member leaves, the channel is gone and getChannel returns null.
        assertEquals( Set.of( id( "alice" ) ), cm().getChannel( ch ).getMemberUserIds() );
        assertTrue( last( ch ).isSystemMessage() );
        ok( "alice", "cowork.leavedm", map( "channelId", dm ) );
        assertNull( cm().getChannel( ch ) );
    }

    @Test
    void onlineStatus() {
        Object admin = map( "userId", uid( "admin" ) );
        // The admin sets their own status together with a custom text.
        ok( "admin", "cowork.setstatus", map( "id", uid( "admin" ), "status", "away", "customStatus", "lunch" ) );
        JsonElement seen = ok( "bob", "cowork.getuseronlinestatus", admin );
        assertEquals( "away", str( seen, "status" ) );
        assertEquals( "lunch", str( seen, "customStatus" ) );

        // invisible is shown as offline to others, not to the user
        ok( "admin", "cowork.setstatus", map( "id", uid( "admin" ), "status", "invisible" ) );
        assertEquals( "offline", str( ok( "bob", "cowork.getuseronlinestatus", admin ), "status" ) );
        // The same stored status reads "offline" for bob and "invisible" for the admin.
        assertEquals( "invisible", str( ok( "admin", "cowork.getuseronlinestatus", admin ), "status" ) );
        // Puts admin back online, since the status stays stored on the server the other tests
        // share.
        ok( "admin", "cowork.setstatus", map( "id", uid( "admin" ), "status", "online" ) );
    }

    @Test
    void teamSettings() throws Exception {
        // A 2 × 2 PNG that travels as a data URL and must come back byte for byte.
        byte[] icon = png( 2, 2 );
        Object alice = map( uid( "alice" ), map() );
        // t1 and c1 are ids chosen by the client for new entries, marked isNew. The answer maps
        // them to the stored ids in mappedTeamIds and mappedChannelIds. User sets are maps keyed
        // by user id with empty objects as values.
        Object create = map( "changedTeams", List.of( map( "id", "t1", "displayName", "p5 settings", "isNew", true, "adminUsers", alice, "memberUsers", alice, "channels",
                             List.of( map( "id", "c1", "displayName", "icon", "isNew", true, "membersInherited", true,
                                           "iconData", "data:image/png;base64," + Base64.getEncoder().encodeToString( icon ) ) ) ) ) );
        JsonObject mapped = ok( "admin", "cowork.saveteamsettings", create ).getAsJsonObject();
        String team = str( mapped.get( "mappedTeamIds" ), "t1" );
        // The channel icon is served as the exact bytes that were uploaded.
        assertArrayEquals( icon, send( "alice", "cowork.channelicon&channel=" + str( mapped.get( "mappedChannelIds" ), "c1" ), null ).body() );

        String loaded = ok( "alice", "cowork.loadteamsettings", null ).toString();
        // The loaded settings must show the id right before the display name, and the icon as a
        // PNG data URL.
        assertTrue( loaded.contains( "\"id\":\"" + team + "\",\"displayName\":\"p5 settings\"" ) && loaded.contains( "\"iconData\":\"data:image/png;base64," ), loaded );

        // the team admin renames the team, adds bob and a channel; bob may not
        Object change = map( "changedTeams", List.of( map( "id", team, "displayName", "p5 renamed", "adminUsers", alice, "memberUsers",
                             map( uid( "alice" ), map(), uid( "bob" ), map() ), "channels",
                             List.of( map( "id", "c2", "displayName", "added", "isNew", true, "membersInherited", true ) ) ) ) );
        // Alice is admin of this team, so her change is accepted.
        ok( "alice", "cowork.saveteamsettings", change );
        CoWorkTeam saved = cm().getTeam( GUID.valueOf( team ), id( "alice" ) );
        assertEquals( "p5 renamed", saved.getDisplayName() );
        assertTrue( saved.getMemberUserIds().contains( id( "bob" ) ) );
        // Two channels: c1 from the creation and c2 from this change.
        assertEquals( 2, cm().getAllChannelsInTeam( saved.getId() ).size() );
        // Bob is not a team admin, so the error names the team by its new display name.
        assertEquals( CoWorkI18n.MSG_SERVER.getMsg( "error.noteamadmin", "p5 renamed" ), error( "bob", "cowork.saveteamsettings", change ) );
        // An empty display name is refused with its own message.
        assertEquals( CoWorkI18n.MSG_SERVER.getMsg( "error.emptyteamname" ),
                      error( "alice", "cowork.saveteamsettings", map( "changedTeams", List.of( map( "id", team, "displayName", "" ) ) ) ) );
    }

    /** The members the picker offers: users as their id, groups and headers as their name. */
    private static List<String> members( Object request ) {
        List<String> members = new ArrayList<>();
        // The user flag of each entry decides the key, so users give their id and groups and
        // headers give their display name.
        ok( "alice", "cowork.loadpossiblemembers", request ).getAsJsonObject().getAsJsonArray( "possibleMembers" )
            .forEach( m -> members.add( str( m, m.getAsJsonObject().get( "user" ).getAsBoolean() ? "id" : "displayName" ) ) );
        return members;
    }

    @Test
    void possibleMembers() {
        // sorted by name; carol lacks the cowork permission
        List<String> users = List.of( "Users", uid( "admin" ), uid( "alice" ), uid( "bob" ) );
        // Earlier entries depend on the groups and teams on the server, so only the last four are
        // compared: the header followed by admin, alice and bob in name order.
        List<String> all = members( map( "filter", "", "chunkSize", 50 ) );
        assertEquals( users, all.subList( all.size() - 4, all.size() ) );
        JsonElement page = ok( "alice", "cowork.loadpossiblemembers", map( "filter", "", "chunkSize", 2 ) );
        assertEquals( 2, page.getAsJsonObject().getAsJsonArray( "possibleMembers" ).size() );
        // A page of two entries reports 3 as nextOffset.
        assertEquals( 3, page.getAsJsonObject().get( "nextOffset" ).getAsInt() ); // more to come
        // With "channel" true and no team in the request, the only entry is the text for a team
        // without members.
        assertEquals( List.of( CoWorkI18n.MSG_CLIENT.getMsg( "cowork.teamsettings.team.nomemberinteam" ) ), members( map( "filter", "", "chunkSize", 50, "channel", true ) ) );
    }

    private static List<String> mentions( String user, GUID channel, String phrase ) {
        List<String> names = new ArrayList<>();
        // Each mention becomes "type:displayName", for example "user:Bob".
        ok( user, "cowork.mentions", map( "channelId", channel.toString(), "phrase", phrase ) ).getAsJsonObject().getAsJsonArray( "mentions" )
            .forEach( m -> names.add( str( m, "type" ) + ":" + str( m, "displayName" ) ) );
        return names;
    }

    @Test
    void mentions() {
        GUID ch = channel( "p5 mentions" );
        // An empty phrase lists users first, then the group, then the channel-wide mentions all
        // and online.
        assertEquals( List.of( "user:Alice", "user:Bob", "group:staff", "channel:all", "channel:online" ), mentions( "alice", ch, "" ) );
        // "b" matches only Bob, and "on" further down matches only the online mention.
        assertEquals( List.of( "user:Bob" ), mentions( "alice", ch, "b" ) );
        assertEquals( List.of( "channel:online" ), mentions( "alice", ch, "on" ) );
        // Bob asking in a channel he can't see gets an empty list.
        assertEquals( List.of(), mentions( "bob", aliceOnly( ch ), "" ) );
    }

    @Test
    void starredMessages() {
        GUID ch = channel( "p5 starred" );
        say( "alice", ch, "star me" );
        GUID secret = aliceOnly( ch );
        say( "alice", secret, "hidden" );
        // A random id that no message has, so this reference counts as missing.
        Object gone = map( "channelId", ch.toString(), "messageId", GUID.generateNew().toString() );
        Object request = map( "references", List.of( map( "channelId", ch.toString(), "messageId", last( ch ).getId().toString() ), gone,
                                                     map( "channelId", secret.toString(), "messageId", last( secret ).getId().toString() ) ) );

        // Three references are sent: an existing visible message, the missing one and the message
        // in the hidden channel.
        JsonObject count = ok( "bob", "cowork.countstarredmessages", request ).getAsJsonObject();
        assertEquals( 1, count.get( "count" ).getAsInt() ); // the inaccessible one is neither counted nor missing
        // Only the missing reference is reported, in the same form it was sent.
        assertEquals( json( new Gson().toJson( List.of( gone ) ) ), count.get( "missingReferences" ) );
        JsonObject resolved = ok( "bob", "cowork.resolvestarredmessages", request ).getAsJsonObject();
        assertEquals( 1, resolved.getAsJsonArray( "entries" ).size() );
        JsonObject entry = resolved.getAsJsonArray( "entries" ).get( 0 ).getAsJsonObject();
        assertEquals( "star me", str( entry.get( "message" ), "text" ) );
        assertEquals( "Alice", str( entry, "userDisplayName" ) );
        // Both methods report the same missing references.
        assertEquals( count.get( "missingReferences" ), resolved.get( "missingReferences" ) );
    }

    @Test
    void emojisAndCommands() {
        JsonArray emojis = ok( "alice", "cowork.emojis", map( "phrase", "smile" ) ).getAsJsonObject().getAsJsonArray( "emojis" );
        // The first emoji found for "smile" is the one with that exact short name.
        assertEquals( "smile", str( emojis.get( 0 ), "shortName" ) );

        GUID ch = GUID.generateNew();
        // With the twelve p5more commands there are 14 candidates, more than the 10 that come
        // back.
        List<CommandDescription> commands = new ArrayList<>( List.of( new CommandDescription( "p5zeta <text>", "z" ), new CommandDescription( "p5alpha#param", "a" ) ) );
        for( int i = 0; i < 12; i++ ) {
            commands.add( new CommandDescription( "p5more" + i, null ) );
        }
        // The provider gives commands only for the random channel id ch and null for any other
        // channel.
        ServerPluginManager.getInstance().register( CoWorkCommandProvider.class, channel -> ch.equals( channel ) ? commands : null );
        // The phrase "P5" still finds the lower-case commands, and the channel key is spelled
        // "channelID".
        JsonArray found = ok( "alice", "cowork.commands", map( "phrase", "P5", "channelID", ch.toString() ) ).getAsJsonObject().getAsJsonArray( "commands" );
        assertEquals( 10, found.size() );
        // p5alpha sorts first. It is split after '#' into command "p5alpha#" and hint "param";
        // "p5zeta <text>" splits after the space into "p5zeta " and "<text>".
        assertEquals( json( "{'command':'p5alpha#','parameterHint':'param','helpText':'a'}" ), found.get( 0 ) );
        assertEquals( json( "{'commands':[{'command':'p5zeta ','parameterHint':'<text>','helpText':'z'}]}" ),
                      ok( "alice", "cowork.commands", map( "phrase", "p5z", "channelID", ch.toString() ) ) );
    }

    @Test
    void images() throws Exception {
        // The bot avatar is expected to be served exactly as the bundled resource.
        byte[] bot = getClass().getResourceAsStream( "/com/inet/cowork/images/bot.png" ).readAllBytes();
        assertArrayEquals( bot, send( "bob", "cowork.botavatar", null ).body() );
        String dm = str( ok( "alice", "cowork.startdm", map( "userId", uid( "admin" ) ) ), "channelId" );
        // The requested size is 16, but the direct message icon comes back 32 wide and the default
        // icon 64 wide.
        assertEquals( 32, width( send( "alice", "cowork.channelicon&size=16&channel=" + dm, null ) ) ); // the partner's avatar
        assertEquals( 64, width( send( "alice", "cowork.channelicon&size=16&channel=" + GUID.generateNew(), null ) ) ); // the default

        // a link in a message gets a preview; its image is loaded through the server
        byte[] picture = png( 3, 3 );
        // Port 0 lets the system pick a free port. Path /img answers with the picture, and any
        // other path answers with a page whose og:image points to /img.
        HttpServer site = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        site.createContext( "/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals( "/img" ) ? picture
                            : "<html><head><meta property='og:title' content='Page'><meta property='og:image' content='/img'></head></html>".getBytes( UTF_8 );
            exchange.sendResponseHeaders( 200, body.length );
            exchange.getResponseBody().write( body );
            exchange.close();
        } );
        site.start();
        try {
            GUID ch = channel( "p5 images" );
            // The link in the text makes the server fetch the page and store the preview as the
            // message's first attachment.
            say( "alice", ch, "see http://127.0.0.1:" + site.getAddress().getPort() + "/page" );
            GUID preview = last( ch ).getAttachmentsIds().get( 0 );
            assertArrayEquals( picture, send( "bob", "cowork.linkpreviewimage&channel=" + ch + "&id=" + preview, null ).body() );
            // The same preview id asked for under a channel bob can't see answers 404.
            assertEquals( 404, send( "bob", "cowork.linkpreviewimage&channel=" + aliceOnly( ch ) + "&id=" + preview, null ).statusCode() );
        } finally {
            // Stops the local site even when an assertion fails.
            site.stop( 0 );
        }
    }

    @Test
    void firstTeamAndMobileInit() {
        channel( "p5 first" ); // there is a team already: the new one is the admin's own
        // Alice's call answers JSON null instead of creating a team.
        assertTrue( ok( "alice", "cowork.createfirstteam", null ).isJsonNull() ); // no cowork.admin
        // The admin gets the id of a new channel named General, in a team where the admin is the
        // only admin.
        CoWorkChannel channel = cm().getChannel( GUID.valueOf( str( ok( "admin", "cowork.createfirstteam", null ), "channelId" ) ) );
        assertEquals( "General", channel.getDisplayName() );
        assertEquals( Set.of( id( "admin" ) ), cm().getTeam( channel.getTeamId(), id( "admin" ) ).getAdminUserIds() );

        JsonObject init = ok( "alice", "cowork.mobile.init", null ).getAsJsonObject();
        assertEquals( uid( "alice" ), str( init, "userId" ) );
        assertEquals( "Alice", str( init, "displayName" ) );
        // The mobile init answer carries the user's id, display name and the loaded plugin list,
        // which must contain "cowork".
        assertTrue( init.getAsJsonArray( "loadedPlugins" ).contains( json( "'cowork'" ) ) );
    }

    /** The types of the entries a search finds, channels with their id, messages with their text. */
    private static List<String> search( String user, String phrase ) {
        List<String> types = new ArrayList<>();
        // At most 10 messages are asked for. A channel entry becomes "channel:<id>", a message its
        // formatted text, and any other entry only its type.
        ok( user, "cowork.search", map( "phrase", phrase, "messageCount", 10 ) ).getAsJsonObject().getAsJsonArray( "entries" ).forEach( e -> {
            String type = str( e, "type" );
            types.add( type.equals( "channel" ) ? type + ":" + str( e, "channelId" ) : type.equals( "message" ) ? str( e.getAsJsonObject().get( "message" ), "formattedText" ) : type );
        } );
        return types;
    }

    @Test
    void search() {
        GUID ch = channel( "p5 searchable" );
        say( "alice", ch, "p5needle in text" );
        // The found phrase is wrapped in a searchhighlight span inside the formatted text.
        assertTrue( search( "bob", "p5needle" ).contains( "<span class='searchhighlight'>p5needle</span> in text" ) );
        // A partial channel name finds the channel itself.
        assertTrue( search( "bob", "p5 searchab" ).contains( "channel:" + ch ) );
        say( "alice", aliceOnly( ch ), "p5hidden" );
        // Alice finds the hidden message exactly once; bob finds no entry with that text.
        assertEquals( 1, search( "alice", "p5hidden" ).stream().filter( e -> e.contains( "p5hidden" ) ).count() );
        assertFalse( search( "bob", "p5hidden" ).stream().anyMatch( e -> e.contains( "p5hidden" ) ) );
    }

    @Test
    void refusedWithoutPermission() throws Exception {
        String forbidden = CoWorkI18n.MSG_CLIENT.getMsg( "cowork.forbidden" );
        // Carol lacks the cowork permission, so both calls are refused with 400 and the localized
        // forbidden text.
        assertEquals( forbidden, error( "carol", "cowork.sendmessage", map( "channelId", channel( "p5 carol" ).toString(), "text", "x" ) ) );
        assertEquals( forbidden, error( "carol", "cowork.mobile.init", null ) );
        // The binary method refuses the same way, with a JSON error body instead of an image.
        HttpResponse<byte[]> raw = send( "carol", "cowork.botavatar", null );
        assertEquals( 400, raw.statusCode() );
        assertEquals( forbidden, str( json( new String( raw.body(), UTF_8 ) ), "error" ) );
    }
}
