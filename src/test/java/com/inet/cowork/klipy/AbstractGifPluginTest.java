/*
 * Runs a GIF plugin's features against the live test server, with a local replacement of the
 * plugin's search API started once per class. Before each test the plugin's URL and key settings
 * point at that replacement, and after each test they are removed, so every test starts configured
 * and one test can drop the key without affecting the others. A subclass supplies the plugin name,
 * its messages, its handler class and how a command reaches the plugin. The tests then check the
 * stored message after a command, the search proxy, sending a chosen GIF, the error without a key
 * and the autocomplete entry.
 */
package com.inet.cowork.klipy;

import static com.inet.cowork.TestServer.call;
import static com.inet.cowork.TestServer.id;
import static com.inet.cowork.TestServer.json;
import static com.inet.cowork.TestServer.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.inet.classloader.I18nMessages;
import com.inet.cowork.TestServer;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.launcher.Settings;
import com.inet.usersandgroups.api.user.UserAccountScope;

import replacement.ReplacementServer;

/**
 * The jobs of a GIF plugin (Klipy and Tenor, whose code is nearly the same) in the running program, against the
 * replacement of its search API: the command, the proxy and sendmessage methods, the answer without key, the listing.
 */
public abstract class AbstractGifPluginTest {

    /**
     * The same value starts the replacement, goes into the plugin's apikey setting and is sent in
     * the direct search request of gifCommandReplacesTheMessage.
     */
    private static final String        KEY = "gif-test-key";

    /**
     * Static because it lives from start to stop across all tests; its port is always read back
     * through getPort, never taken from the 0 given at start.
     */
    private static ReplacementServer   replacement;

    /**
     * Shared by all tests of the class; entries written here are removed again in unconfigure, so
     * they do not carry over into later tests.
     */
    private static Map<String, String> config;

    /**
     * Builds every plugin-specific key the tests use: with "klipy" the settings are
     * cowork.klipy.apiurl and cowork.klipy.apikey, the JSON method is cowork.klipy, the attachment
     * type klipy.gif, the id property klipyId and the result object klipyResponse.
     */
    private final String               name;

    /**
     * Read only for expected texts: the no-key error and the command's description.
     */
    private final I18nMessages         msg;

    /**
     * Lets handler pick this plugin's handler out of all registered command handlers.
     */
    private final Class<?>             handlerClass;

    /**
     * @param name the plugin's name in its keys, methods and attachment types
     * @param msg the plugin's messages
     * @param handlerClass the class of its command handler
     */
    protected AbstractGifPluginTest( String name, I18nMessages msg, Class<?> handlerClass ) {
        this.name = name;
        this.msg = msg;
        this.handlerClass = handlerClass;
    }

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        replacement = ReplacementServer.start( 0, KEY );
        config = Settings.get().getConfig();
    }

    @BeforeEach
    void configure() {
        config.put( "cowork." + name + ".apiurl", "http://127.0.0.1:" + replacement.getPort() + "/v2/" );
        // Set again before every test because noKeyAnswer removes it.
        config.put( "cowork." + name + ".apikey", KEY );
    }

    @AfterEach
    void unconfigure() {
        // Removing both leaves the shared settings without this plugin's entries between tests and
        // after the last one.
        config.remove( "cowork." + name + ".apikey" );
        config.remove( "cowork." + name + ".apiurl" );
    }

    @AfterAll
    static void stop() {
        // Only the replacement is stopped here; nothing in this class stops the test server.
        replacement.stop();
    }

    /**
     * Gives a command to the plugin as alice, the way it reaches the plugin in the running program.
     * @param channel the channel
     * @param parent the message the command answers in a thread, or null
     * @param command the command without the slash
     * @return the id of the command's message
     */
    protected abstract GUID command( GUID channel, @Nullable GUID parent, String command );

    /**
     * Returns the plugin's command handler as the program registered it.
     * @return the handler
     */
    protected CoWorkCommandHandler handler() {
        // findFirst().get() throws when no registered handler is an instance of handlerClass,
        // which fails every test that calls this.
        return ServerPluginManager.getInstance().get( CoWorkCommandHandler.class ).stream().filter( handlerClass::isInstance ).findFirst().get();
    }

    /**
     * Adds a message of alice; a text starting with "/" goes to the command handlers.
     * @param channel the channel
     * @param parent the parent message or null
     * @param text the text
     * @return the message id
     */
    protected static GUID post( GUID channel, @Nullable GUID parent, String text ) {
        // The returned id lets tests read the same message back after a handler has changed it.
        return CoWorkManager.getInstance().addMessage( null, channel, id( "alice" ), parent, text, null ).getId();
    }

    /** A new channel of alice and bob. */
    private static GUID channel() {
        // A fresh GUID in the team name keeps each call's team distinct; alice and bob are
        // members, and alice alone is in the second set.
        CoWorkTeam team = CoWorkTeam.create( null, "gif " + GUID.generateNew(), Set.of( id( "alice" ), id( "bob" ) ), null, Set.of( id( "alice" ) ), null );
        CoWorkManager.getInstance().saveTeam( team );
        CoWorkChannel channel = CoWorkChannel.create( null, team.getId(), "gifs", null );
        CoWorkManager.getInstance().saveChannel( channel );
        return channel.getId();
    }

    private static HttpResponse<String> get( String url ) throws Exception {
        // A new client per call, without a cookie store; used for the replacement's search and for
        // fetching a GIF's url.
        return HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( url ) ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static CoWorkAttachment attachment( GUID channel, CoWorkMessage message ) {
        // Fails unless exactly one attachment is present; a message without any gives null here,
        // as noMatchKeepsTheMessage checks, so this helper only suits messages that carry one.
        assertEquals( 1, message.getAttachmentsIds().size() );
        return CoWorkManager.getInstance().getAttachmentMetaData( channel, message.getAttachmentsIds().get( 0 ) );
    }

    @Test
    void gifCommandReplacesTheMessage() throws Exception {
        GUID channel = channel();
        GUID thread = post( channel, null, "a thread" );
        // Reads the message by the command message's own id: the asserts below show the handler
        // turned that very message into the GIF.
        CoWorkMessage message = CoWorkManager.getInstance().getMessage( channel, command( channel, thread, "gif cat" ) );
        // No text remains, while parent and author are kept.
        assertNull( message.getText() );
        assertEquals( thread, message.getParentId() );
        assertEquals( id( "alice" ), message.getUserId() );
        CoWorkAttachment gif = attachment( channel, message );
        assertEquals( name + ".gif", gif.getType() );
        // Asks the replacement directly with the same term and key; the JSON is searched as text,
        // so a klipyId of abc must appear as "id":"abc" among the cat results.
        String cats = get( "http://127.0.0.1:" + replacement.getPort() + "/v2/search?q=cat&key=" + KEY ).body();
        assertTrue( cats.contains( "\"id\":\"" + gif.getProperty( name + "Id" ) + "\"" ), cats );
        // firstValue(...).get() also fails the test if the GIF's url answers without a
        // Content-Type.
        assertEquals( "image/gif", get( gif.getProperty( "url" ) ).headers().firstValue( "Content-Type" ).get() );
    }

    @Test
    void noMatchKeepsTheMessage() {
        GUID channel = channel();
        CoWorkMessage message = CoWorkManager.getInstance().getMessage( channel, command( channel, null, "gif zebra" ) );
        // endsWith rather than equals, because the stored text carries whatever prefix the
        // subclass's command adds, such as the slash in "/gif zebra".
        assertTrue( message.getText().endsWith( "gif zebra" ) );
        assertNull( message.getAttachmentsIds() );
    }

    @Test
    void otherCommandsStay() {
        GUID channel = channel();
        GUID gpt = post( channel, null, "/gpt hello" );
        try( UserAccountScope scope = UserAccountScope.create( id( "alice" ) ) ) {
            // false means the handler did not take the command, so text and attachments must stay
            // as posted.
            assertFalse( handler().handleCommandMessage( channel, gpt, id( "alice" ), "gpt hello" ) );
        }
        assertEquals( "/gpt hello", CoWorkManager.getInstance().getMessage( channel, gpt ).getText() );
        assertNull( CoWorkManager.getInstance().getMessage( channel, gpt ).getAttachmentsIds() );
    }

    @Test
    void proxyReturnsSearchResults() {
        Object search = map( "urlCommand", "search", "parameters", map( "q", "cat", "limit", "1" ) );
        HttpResponse<String> response = call( "alice", "cowork." + name, search );
        assertEquals( 200, response.statusCode(), response.body() );
        JsonArray results = json( response.body() ).getAsJsonObject().getAsJsonObject( name + "Response" ).getAsJsonArray( "results" );
        assertEquals( 1, results.size() );
        assertTrue( results.get( 0 ).getAsJsonObject().getAsJsonArray( "tags" ).contains( new JsonPrimitive( "cat" ) ) );
        // The same request made as carol is refused with 403.
        assertEquals( 403, call( "carol", "cowork." + name, search ).statusCode() );
    }

    @Test
    void sendMessagePostsTheChosenGif() {
        GUID channel = channel();
        // The map must be mutable because the second half of the test changes only channelId in
        // it.
        Map<String, Object> gif = map( "clientId", "gif", "channelId", channel.toString(), name + "Id", "cat-keyboard", "type", "gif", "url", "http://127.0.0.1/c.gif",
                                       "previewUrl", "http://127.0.0.1/p.gif", "width", 640, "height", 360 );
        assertEquals( 200, call( "bob", "cowork." + name + ".sendmessage", gif ).statusCode() );
        List<CoWorkMessage> messages = CoWorkManager.getInstance().getMessagesInChannel( channel, null );
        // The channel's last message is taken as the one bob just sent.
        CoWorkMessage message = messages.get( messages.size() - 1 );
        assertEquals( id( "bob" ), message.getUserId() );
        CoWorkAttachment attachment = attachment( channel, message );
        assertEquals( name + ".gif", attachment.getType() );
        // Map.of equality allows no extra entries: clientId, channelId, width and height are not
        // stored, previewUrl becomes previewurl, and the preview is the 640×360 GIF at width 500,
        // 360 × 500 / 640 = 281.25, expected as 282.
        assertEquals( Map.of( "type", "gif", "url", "http://127.0.0.1/c.gif", name + "Id", "cat-keyboard", "previewurl", "http://127.0.0.1/p.gif",
                              "previewWidth", "500", "previewHeight", "282" ), attachment.getProperties() );

        CoWorkChannel hidden = CoWorkChannel.create( null, CoWorkManager.getInstance().getChannel( channel ).getTeamId(), "alice only", null, Set.of( id( "alice" ) ), null );
        CoWorkManager.getInstance().saveChannel( hidden );
        // Only channelId changes, so the 403 comes from bob not being a member of alice's channel.
        gif.put( "channelId", hidden.getId().toString() );
        assertEquals( 403, call( "bob", "cowork." + name + ".sendmessage", gif ).statusCode() );
        assertTrue( CoWorkManager.getInstance().getMessagesInChannel( hidden.getId(), null ).isEmpty() );
    }

    @Test
    void noKeyAnswer() {
        // Only the key goes; configure puts it back before the next test.
        config.remove( "cowork." + name + ".apikey" );
        HttpResponse<String> response = call( "alice", "cowork." + name, map( "urlCommand", "search", "parameters", map( "q", "cat" ) ) );
        assertEquals( 400, response.statusCode() );
        assertEquals( msg.getMsg( "cowork." + name + ".error.noapikey" ), json( response.body() ).getAsJsonObject().get( "error" ).getAsString() );
    }

    @Test
    void listedForAutocomplete() {
        // The channel id is freshly generated and names no saved channel.
        JsonElement commands = json( call( "alice", "cowork.commands", map( "phrase", "gif", "channelID", GUID.generateNew().toString() ) ).body() ).getAsJsonObject().get( "commands" );
        // JsonElement equality requires all three fields and no others; note the trailing space in
        // "gif ".
        assertTrue( commands.getAsJsonArray().contains( json( "{'command':'gif ','parameterHint':'<text>','helpText':'" + msg.getMsg( "cowork." + name + ".command.description" ) + "'}" ) ),
                    commands.toString() );
    }
}
