/*
 * Runs the /gpt chat command end to end against the TestServer, with the bot's chat completion URL
 * pointed at a ReplacementServer on the loopback address that was started with KEY. Each test
 * posts a command as alice in a fresh team channel, then reads bob's socket pushes until a bot
 * message with an expected text arrives. The configured key decides the path: the right key yields
 * a thinking note and then the computed answer, no key yields the missing-key text, and a wrong
 * key yields the error text. The URL setting lives for the whole class, the key for one test.
 */
package com.inet.cowork.gptbot;

import static com.inet.cowork.TestServer.call;
import static com.inet.cowork.TestServer.id;
import static com.inet.cowork.TestServer.json;
import static com.inet.cowork.TestServer.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inet.cowork.TestServer;
import com.inet.cowork.TestServer.Socket;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.gptbot.structure.GPTBotStructureProvider;
import com.inet.id.GUID;
import com.inet.plugin.launcher.Settings;

import replacement.ReplacementServer;

/**
 * The /gpt command of the running program, answered by the replacement of the chat service.
 */
public class GPTBotTest {

    private static final String     KEY    = "gpt-test-key";

    private static ReplacementServer replacement;

    private static Map<String, String> config;

    private Socket                   socket;

    private GUID                     channel;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Port 0 is passed in, and the port actually used is read back through getPort when the
        // URL is built below.
        replacement = ReplacementServer.start( 0, KEY );
        config = Settings.get().getConfig();
        config.put( "cowork.gpt.bot.openaiurl", "http://127.0.0.1:" + replacement.getPort() + "/v1/chat/completions" );
    }

    @AfterEach
    void close() {
        if( socket != null ) {
            socket.close();
        }
        // The key is removed after every test because config is the shared settings map, so
        // missingKey sees no key whatever order the tests run in.
        config.remove( "cowork.gpt.bot.openaikey" );
    }

    @AfterAll
    static void stop() {
        config.remove( "cowork.gpt.bot.openaiurl" );
        replacement.stop();
    }

    /** Sends a command as alice into a new channel that bob watches; returns bob's connection. */
    private void send( String command ) {
        // A new team and channel with a generated name on every call, so bot replies from earlier
        // tests never appear in this channel's history.
        CoWorkTeam team = CoWorkTeam.create( null, "gpt " + GUID.generateNew(), Set.of( id( "alice" ), id( "bob" ) ), null, Set.of( id( "alice" ) ), null );
        CoWorkManager.getInstance().saveTeam( team );
        CoWorkChannel created = CoWorkChannel.create( null, team.getId(), "gpt", null );
        CoWorkManager.getInstance().saveChannel( created );
        channel = created.getId();
        socket = new Socket( "bob" );
        socket.send( "cowork.joinchannel", map( "channelId", channel.toString(), "focused", true ) );
        // Takes the first push after joining, so bob is in the channel before alice sends the
        // command.
        socket.await( "cowork.messages.changed", m -> true );
        assertEquals( 200, call( "alice", "cowork.sendmessage", map( "clientId", "gpt", "channelId", channel.toString(), "text", command ) ).statusCode() );
    }

    /** Waits for the bot's reply with the given text; returns the message it answers. */
    private JsonElement reply( String text ) {
        // Blocks until a messages.changed push holds a message with exactly this text, then picks
        // that message out of the push.
        JsonObject message = find( socket.await( "cowork.messages.changed", m -> find( m, text ) != null ), text );
        // Bot messages carry a JSON null userId rather than a user.
        assertTrue( message.get( "userId" ).isJsonNull() );
        return message.get( "parent" );
    }

    private static JsonObject find( JsonElement changed, String text ) {
        for( JsonElement message : changed.getAsJsonObject().getAsJsonArray( "changedMessages" ) ) {
            // The field's raw JSON form is compared with Gson's encoding of the expected text, so
            // quotes and escapes must match exactly.
            if( message.getAsJsonObject().get( "text" ).toString().equals( new Gson().toJson( text ) ) ) {
                return message.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    void answersThroughTheChatService() {
        config.put( "cowork.gpt.bot.openaikey", KEY );
        send( "/gpt What is a cat?" );
        JsonElement parent = reply( CoWorkGPTBotServerPlugin.MSG.getMsg( "thinking" ) );
        // The channel is new, so its first message is alice's command; the thinking reply must
        // name it as its parent.
        CoWorkMessage command = CoWorkManager.getInstance().getMessagesInChannel( channel, null ).get( 0 );
        assertEquals( "/gpt What is a cat?", command.getText() );
        assertEquals( command.getId().toString(), parent.getAsJsonObject().get( "id" ).getAsString() );
        // The expected answer counts the text after /gpt: "What is a cat?" has 4 words and 14
        // characters (4 + 1 + 2 + 1 + 1 + 1 + 4, the question mark included).
        reply( "Local stand-in, no language model: your message \"What is a cat?\" has 4 word(s) and 14 character(s). Instructions: \""
               + GPTBotStructureProvider.SYSTEM_PROMPT.getDefault() + "\"" );
    }

    @Test
    void missingKey() {
        send( "/gpt hello" );
        reply( CoWorkGPTBotServerPlugin.MSG.getMsg( "apikeymissing" ) );
    }

    @Test
    void serviceFails() {
        config.put( "cowork.gpt.bot.openaikey", "not the key" );
        send( "/gpt hello" );
        reply( CoWorkGPTBotServerPlugin.MSG.getMsg( "error" ) );
    }

    @Test
    void listedForAutocomplete() {
        // The phrase "gp" must list the gpt command first; its entry ends in a space and carries
        // the <text> hint because the command takes an argument.
        assertEquals( json( "{'command':'gpt ','parameterHint':'<text>','helpText':'" + CoWorkGPTBotServerPlugin.MSG.getMsg( "gptcommanddescription" ) + "'}" ),
                      json( call( "alice", "cowork.commands", map( "phrase", "gp", "channelID", GUID.generateNew().toString() ) ).body() ).getAsJsonObject()
                                      .getAsJsonArray( "commands" ).get( 0 ) );
    }
}
