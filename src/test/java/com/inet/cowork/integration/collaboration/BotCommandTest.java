/*
 * Registers one BotCommand with the plugin manager before any test and drives it through chat
 * messages that alice and bob send over HTTP. The command writes its replies into the formatter,
 * and the host posts them into the channel as bot messages; a card reply becomes a message with an
 * attachment. For botask it also installs a MultiCommand for the command's context, so a later
 * message goes to handleNextStep instead of staying plain chat, and that step removes itself
 * again.
 */
package com.inet.cowork.integration.collaboration;

import static com.inet.cowork.TestServer.call;
import static com.inet.cowork.TestServer.channel;
import static com.inet.cowork.TestServer.http;
import static com.inet.cowork.TestServer.id;
import static com.inet.cowork.TestServer.json;
import static com.inet.cowork.TestServer.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.collaboration.bot.BotCommand;
import com.inet.collaboration.bot.BotCommandContext;
import com.inet.collaboration.bot.BotResponseFormatter;
import com.inet.collaboration.bot.BotResponseFormatter.BotResponseField;
import com.inet.collaboration.bot.BotResponseFormatter.BotResponseLinkValue;
import com.inet.collaboration.bot.BotResponseFormatter.BotResponseValue;
import com.inet.collaboration.bot.MultiCommand;
import com.inet.collaboration.bot.MultiCommandController;
import com.inet.cowork.TestServer;
import com.inet.cowork.TestServer.Socket;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

/**
 * The collaboration bot integration as the core plugin registers it, with one bot command of the test as another
 * plugin of the host would supply it: "botstatus" answers with a text and a card, "botask" asks a question and takes
 * the next message of the user as the answer.
 */
public class BotCommandTest {

    @BeforeAll
    static void start() {
        TestServer.start();
        ServerPluginManager.getInstance().register( BotCommand.class, new BotCommand() {
            @Override
            public List<String> getSyntaxExamples() {
                return List.of( "botstatus", "botask <question>" );
            }

            @Override
            public String getHelpDescription() {
                return "A bot of the test";
            }

            @Override
            public boolean canHandle( BotCommandContext context, String command ) {
                // Prefix matching lets arguments follow, so "/botstatus now" is handled by the
                // botstatus branch.
                return command.startsWith( "botstatus" ) || command.startsWith( "botask" );
            }

            @Override
            public void respondToCommand( BotCommandContext context, String command, BotResponseFormatter formatter ) {
                if( command.startsWith( "botstatus" ) ) {
                    formatter.formatResponse( "All fine" );
                    // The card reply; the first test expects its fields rendered with bold keys
                    // and the link value as a markdown link.
                    formatter.formatResponse( "Status", "http://127.0.0.1/status", List.of( new BotResponseField( "State", new BotResponseValue( "green" ) ),
                                                                                             new BotResponseField( "Ticket", new BotResponseLinkValue( "T-1", "http://127.0.0.1/t/1" ) ) ) );
                    return;
                }
                formatter.formatResponse( "Your name?" );
                // Installed after the question is written; the second test shows it takes only the
                // next message of the same user in the same channel.
                MultiCommandController.getInstance().setRunningMultiCommand( context, new MultiCommand() {
                    @Override
                    public void handleNextStep( BotCommandContext next, String message, BotResponseFormatter reply ) {
                        reply.formatResponse( "Hello " + message );
                        // Clearing with null ends the dialogue after one answer, so later messages
                        // from alice stay plain chat.
                        MultiCommandController.getInstance().setRunningMultiCommand( next, null );
                    }
                } );
            }
        } );
    }

    private static void say( String login, GUID channel, String text ) {
        assertEquals( 200, call( login, "cowork.sendmessage", map( "clientId", "bot", "channelId", channel.toString(), "text", text ) ).statusCode() );
    }

    private static List<String> texts( GUID channel ) {
        return CoWorkManager.getInstance().getMessagesInChannel( channel, null ).stream().map( CoWorkMessage::getText ).toList();
    }

    /**
     * A command message runs the bot command: its text reply and its card reply are posted into the channel and
     * pushed to the channel's clients; the bot commands are offered in the autocomplete.
     */
    @Test
    public void botCommandRepliesWithTextAndCard() {
        GUID channel = channel( "bot status" );
        Socket bob = new Socket( "bob" );
        try {
            bob.send( "cowork.joinchannel", map( "channelId", channel.toString(), "focused", true ) );
            // Waits until a push names this channel, so bob is joined before alice sends the
            // command.
            bob.await( "cowork.messages.changed", m -> m.toString().contains( channel.toString() ) );
            say( "alice", channel, "/botstatus now" );
            bob.await( "cowork.messages.changed", m -> m.toString().contains( "All fine" ) );
            // The text reply and the card arrive as separate pushes; the card push is recognised
            // by the card.json it contains.
            bob.await( "cowork.messages.changed", m -> m.toString().contains( "card.json" ) );
        } finally {
            bob.close();
        }
        List<CoWorkMessage> messages = CoWorkManager.getInstance().getMessagesInChannel( channel, null );
        // Only the first two messages are compared by text: the command and the text reply.
        assertEquals( List.of( "/botstatus now", "All fine" ), texts( channel ).subList( 0, 2 ) );
        // Index 2 is the card message posted after the text reply; it has no user and holds the
        // card in its first attachment.
        CoWorkMessage cardMessage = messages.get( 2 );
        assertNull( cardMessage.getUserId() );
        GUID attachment = cardMessage.getAttachmentsIds().get( 0 );
        CoWorkAttachment meta = CoWorkManager.getInstance().getAttachmentMetaData( channel, attachment );
        assertEquals( "card", meta.getType() );
        // The card body is read back over HTTP as bob, a channel member, and compared as parsed
        // JSON, so key order in the body does not matter.
        String content = http( "bob", "GET", "/cowork?method=cowork.getattachment&channel=" + channel + "&attachment=" + attachment, null ).body();
        assertEquals( json( "{'title':'Status','url':'http://127.0.0.1/status','fields':[{'key':'**State**','displayName':'green'},"
            + "{'key':'**Ticket**','displayName':'[T-1](http://127.0.0.1/t/1)'}]}" ), json( content ) );

        // The phrase "bot" matches both syntax examples: botask ends in a space and takes its
        // <question> hint from its example, botstatus has an empty hint, and botask comes first
        // even though getSyntaxExamples lists it second.
        assertEquals( json( "{'commands':[{'command':'botask ','parameterHint':'<question>','helpText':'A bot of the test'},"
            + "{'command':'botstatus','parameterHint':'','helpText':'A bot of the test'}]}" ),
                      json( call( "alice", "cowork.commands", map( "phrase", "bot", "channelID", channel.toString() ) ).body() ) );
    }

    /**
     * A command of several steps takes the next message of its user in its channel, and only that one.
     */
    @Test
    public void multiCommandTakesFollowUp() {
        GUID channel = channel( "bot ask" );
        say( "alice", channel, "/botask" );
        say( "bob", channel, "Bob is here" );
        say( "alice", channel, "Alice" );
        say( "alice", channel, "Alice again" );
        // Traced: "/botask" gets "Your name?"; bob's line is not taken because the dialogue
        // belongs to alice; "Alice" is taken, so "Hello Alice" follows it; "Alice again" gets no
        // reply because the multi command was cleared.
        assertEquals( List.of( "/botask", "Your name?", "Bob is here", "Alice", "Hello Alice", "Alice again" ), texts( channel ) );
    }
}
