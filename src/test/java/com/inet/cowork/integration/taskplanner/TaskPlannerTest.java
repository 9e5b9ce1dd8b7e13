/*
 * Drives the CoWork task planner extensions the way the task planner would. Factories registered
 * in the server plugin manager are looked up by name, and definitions are built from property
 * maps. Definitions are validated and instances created inside a UserAccountScope of the owner.
 * Effects are then checked through the test server's calls, websocket pushes and the messages
 * CoWorkManager stores. The command test keeps one task and trigger through all its steps, so
 * activation comes before any message is sent and deactivation comes last, after which the name
 * must be free. The online status test resets both users to online in a finally block.
 */
package com.inet.cowork.integration.taskplanner;

import static com.inet.cowork.TestServer.call;
import static com.inet.cowork.TestServer.channel;
import static com.inet.cowork.TestServer.id;
import static com.inet.cowork.TestServer.json;
import static com.inet.cowork.TestServer.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inet.cowork.TestServer;
import com.inet.cowork.TestServer.Socket;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.TextResult;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The task planner integration as the core plugin registers it; the test plays the task planner: it creates the
 * registered factories' triggers and actions from properties as a job definition holds them, and runs them as the
 * task's owner.
 */
public class TaskPlannerTest {

    /**
     * Shared lookup for every extension; the tests use the instances the plugin registered rather
     * than constructing factories themselves.
     */
    private static final ServerPluginManager SPM = ServerPluginManager.getInstance();

    @BeforeAll
    static void start() {
        // Runs once before the tests of this class; every lookup and call below depends on the
        // server it starts.
        TestServer.start();
    }

    /**
     * Returns the extension registered under the given name, such as "trigger.cowork.command";
     * callers cast it to the concrete factory class, so a different class under that name fails
     * with a ClassCastException.
     */
    private static <T> T extension( Class<T> type, String name ) {
        return SPM.getSingleInstanceByName( type, name, false );
    }

    /**
     * Fetches the whole message list of the channel and takes its last element as the newest
     * message; on an empty channel get(-1) throws IndexOutOfBoundsException.
     */
    private static CoWorkMessage last( GUID channel ) {
        List<CoWorkMessage> messages = CoWorkManager.getInstance().getMessagesInChannel( channel, null );
        return messages.get( messages.size() - 1 );
    }

    /**
     * Builds the action definition from the properties and runs it with the given job results,
     * with the login as both the current user of the scope and the owner passed to
     * createInstanceFrom; with no results, handle receives an empty list.
     */
    private static void runAction( String login, ResultActionFactory<?> factory, Map<String, String> properties, JobResultContainer... results ) throws Exception {
        ResultActionDefinition definition = new ResultActionDefinition( properties );
        try( UserAccountScope scope = UserAccountScope.create( id( login ) ) ) {
            // The tests pass only the message factory and the online status factory, and the
            // branch casts to whichever one it is, because the wildcard type alone gives no typed
            // createInstanceFrom.
            if( factory instanceof CoWorkMessageActionFactory ) {
                ( (CoWorkMessageActionFactory)factory ).createInstanceFrom( definition, id( login ) ).handle( List.of( results ) );
            } else {
                ( (OnlineStatusActionFactory)factory ).createInstanceFrom( definition, id( login ) ).handle( List.of( results ) );
            }
        }
    }

    /**
     * A command trigger registers its /name: it is offered in the channel, a message "/name a b" fires it with the
     * parameters as placeholders, which a message action's channel and text take, its owner may save it again, another
     * owner can't take the name, and after deactivation the name is gone.
     */
    @Test
    public void commandTriggerFiresOnMessage() throws Exception {
        GUID channel = channel( "tp command" );
        CoWorkCommandTriggerFactory factory = (CoWorkCommandTriggerFactory)extension( TriggerFactory.class, "trigger.cowork.command" );
        // The saved name keeps its leading slash, while the suggestion list and the fired
        // properties below show it without one.
        TriggerDefinition definition = new TriggerDefinition( Map.of( "commandname", "/tpdeploy", "commanddescription", "Deploys" ) );
        GUID task = GUID.generateNew();
        // The task is known to the planner with alice as owner before the trigger is activated for
        // it.
        TaskPlanner.getInstance().addTask( task, id( "alice" ) );
        LinkedBlockingQueue<Map<String, Object>> fired = new LinkedBlockingQueue<>();
        CoWorkCommandTrigger trigger;
        // Validation and creation run as alice; the first validate passes because the name is
        // still free.
        try( UserAccountScope scope = UserAccountScope.create( id( "alice" ) ) ) {
            factory.validate( definition, id( "alice" ) );
            trigger = factory.createInstanceFrom( definition, id( "alice" ) );
        }
        // From here on the name is registered for this task, and each firing puts its property map
        // into the queue.
        trigger.activate( task, fired::add );
        factory.validate( definition, id( "alice" ) ); // the owner saves the task again
        // The list answers a prefix search: "tpdep" finds the command, shown without slash, with
        // an empty parameter hint and the description as help text.
        assertEquals( json( "{'commands':[{'command':'tpdeploy','parameterHint':'','helpText':'Deploys'}]}" ),
                      json( call( "bob", "cowork.commands", map( "phrase", "tpdep", "channelID", channel.toString() ) ).body() ) );

        // Typed in another case, with a quoted parameter and a double space, to show that matching
        // ignores case and how the parameters are split.
        assertEquals( 200, call( "bob", "cowork.sendmessage", map( "clientId", "tp", "channelId", channel.toString(), "text", "/TPdeploy a \"b c\"  d" ) ).statusCode() );
        // Waits up to ten seconds for the firing; null means it never fired, and the next line
        // then fails with a NullPointerException.
        Map<String, Object> properties = fired.poll( 10, TimeUnit.SECONDS );
        assertEquals( "tpdeploy", properties.get( "cowork.command.name" ) );
        // The raw parameter text is kept exactly as typed, quotes and double space included.
        assertEquals( "a \"b c\"  d", properties.get( "cowork.command.parameters" ) );
        // Quotes group "b c" into one word, the double space adds no empty word, and parameter4 is
        // the empty string rather than absent.
        assertEquals( List.of( "a", "b c", "d", "" ), List.of( properties.get( "cowork.command.parameter1" ), properties.get( "cowork.command.parameter2" ),
                                                               properties.get( "cowork.command.parameter3" ), properties.get( "cowork.command.parameter4" ) ) );
        assertEquals( channel.toString(), properties.get( "cowork.command.channelid" ) );
        assertEquals( id( "bob" ).toString(), properties.get( "cowork.command.userid" ) );
        // The command message itself is still posted to the channel with its original text.
        assertEquals( "/TPdeploy a \"b c\"  d", last( channel ).getText() );

        // a message action answers in the channel where the command was typed: the planner resolves the placeholders
        CoWorkMessageActionFactory messages = (CoWorkMessageActionFactory)extension( ResultActionFactory.class, "result.cowork.message" );
        // Both values are placeholders; this validate call gets the task id as its second
        // argument, where the other tests pass a user id.
        Map<String, String> action = Map.of( "channelid", "[cowork.command.channelid]", "message", "Deployed [cowork.command.parameter1]" );
        try( UserAccountScope scope = UserAccountScope.create( id( "alice" ) ) ) {
            messages.validate( new ResultActionDefinition( action ), task );
        }
        Map<String, String> values = new HashMap<>();
        // The resolver takes string values, so each fired property is converted with
        // String.valueOf.
        properties.forEach( ( key, value ) -> values.put( key, String.valueOf( value ) ) );
        Map<String, String> resolved = new HashMap<>();
        // Resolves each action property against the fired values: "Deployed
        // [cowork.command.parameter1]" becomes "Deployed a", and the channel placeholder becomes
        // the channel where the command was typed.
        action.forEach( ( key, value ) -> resolved.put( key, new PlaceholderResolver( value ).addMetaData( values ).resolve() ) );
        runAction( "alice", messages, resolved );
        assertEquals( "Deployed a", last( channel ).getText() );

        // an unregistered command or a longer word is no match for the dispatcher
        CoWorkCommandDispatcher dispatcher = (CoWorkCommandDispatcher)SPM.get( CoWorkCommandHandler.class ).stream().filter( h -> h instanceof CoWorkCommandDispatcher ).findFirst().get();
        // false means no command matched: "tpother" was never registered, and "tpdeployx" only
        // begins with the name.
        assertFalse( dispatcher.handleCommandMessage( channel, GUID.generateNew(), id( "alice" ), "tpother a" ) );
        assertFalse( dispatcher.handleCommandMessage( channel, GUID.generateNew(), id( "alice" ), "tpdeployx a" ) );
        // Neither call fired the trigger, so the queue is still empty.
        assertTrue( fired.isEmpty() );

        // A different owner, here a random id, can't validate a name this task already holds.
        ValidationException taken = assertThrows( ValidationException.class, () -> factory.validate( definition, GUID.generateNew() ) );
        assertEquals( "This command is already in use.", taken.getMessage() );
        trigger.deactivate();
        // After deactivation the same prefix search returns an empty command array, and the
        // dispatcher no longer matches the name.
        assertEquals( 0, json( call( "bob", "cowork.commands", map( "phrase", "tpdep", "channelID", channel.toString() ) ).body() ).getAsJsonObject().getAsJsonArray( "commands" ).size() );
        assertFalse( dispatcher.handleCommandMessage( channel, GUID.generateNew(), id( "alice" ), "tpdeploy a" ) );
    }

    /**
     * TextResult whose content is the text as UTF-8 bytes, with a content type chosen by the
     * caller so the action can treat HTML as such.
     */
    private static TextResult text( String text, String contentType ) {
        return new TextResult() {
            @Override
            public String getText() {
                return text;
            }

            @Override
            public InputStream getTextContent() {
                return new ByteArrayInputStream( text.getBytes( StandardCharsets.UTF_8 ) );
            }

            @Override
            public String getTextContentType() {
                return contentType;
            }
        };
    }

    /**
     * FileResult with a fixed name; the size is the character count, which equals the byte count
     * only for ASCII content such as the tests'.
     */
    private static FileResult file( String name, String content ) {
        return new FileResult() {
            @Override
            public String getFileName() {
                return name;
            }

            @Override
            public long getFileSize() {
                return content.length();
            }

            @Override
            public InputStream getFileContent() {
                return new ByteArrayInputStream( content.getBytes( StandardCharsets.UTF_8 ) );
            }
        };
    }

    /**
     * The message action posts the job's text result into the channel of its properties, pushed to the channel's
     * clients, with the file results attached; a channel that doesn't exist is refused.
     */
    @Test
    public void messageActionPostsJobResult() throws Exception {
        GUID channel = channel( "tp message" );
        // Bob's websocket receives the pushes of the channel; the join is awaited so that the push
        // from the action comes after it.
        Socket bob = new Socket( "bob" );
        try {
            bob.send( "cowork.joinchannel", map( "channelId", channel.toString(), "focused", true ) );
            bob.await( "cowork.messages.changed", m -> m.toString().contains( channel.toString() ) );
            CoWorkMessageActionFactory factory = (CoWorkMessageActionFactory)extension( ResultActionFactory.class, "result.cowork.message" );
            // [jobresult] takes the text result, and appendattachments adds the file results to
            // the message.
            Map<String, String> properties = Map.of( "channelid", channel.toString(), "message", "Build: [jobresult]", "appendattachments", "true" );
            try( UserAccountScope scope = UserAccountScope.create( id( "alice" ) ) ) {
                factory.validate( new ResultActionDefinition( properties ), id( "alice" ) );
            }
            // Two files with the same name log.txt, and a text result in HTML.
            runAction( "alice", factory, properties, new JobResultContainer( List.of( text( "<p>all <b>green</b></p>", "text/html" ), file( "log.txt", "x" ), file( "log.txt", "y" ) ) ) );

            // The HTML "<p>all <b>green</b></p>" arrives as "Build: all green", with the tags
            // removed.
            JsonObject pushed = bob.await( "cowork.messages.changed", m -> m.toString().contains( "Build: all green" ) ).getAsJsonObject();
            JsonElement message = pushed.getAsJsonArray( "changedMessages" ).get( 0 );
            assertEquals( 2, message.getAsJsonObject().getAsJsonArray( "attachments" ).size() );
            CoWorkMessage posted = last( channel );
            // The posted message has no user id, although alice ran the action.
            assertNull( posted.getUserId() );
            // The second file of the same name is stored as "log (1).txt".
            assertEquals( "log (1).txt", CoWorkManager.getInstance().getAttachmentMetaData( channel, posted.getAttachmentsIds().get( 1 ) ).getName() );
        } finally {
            // Closes the socket even when an assertion above fails.
            bob.close();
        }

        // A random GUID names a channel that doesn't exist.
        Map<String, String> missing = Map.of( "channelid", GUID.generateNew().toString(), "message", "x" );
        CoWorkMessageActionFactory factory = (CoWorkMessageActionFactory)extension( ResultActionFactory.class, "result.cowork.message" );
        ValidationException invalid = assertThrows( ValidationException.class, () -> factory.validate( new ResultActionDefinition( missing ), id( "alice" ) ) );
        assertEquals( "You cannot write into this channel.", invalid.getMessage() );
        // Running the action anyway fails at execution, with the access denial as the cause of the
        // TaskExecutionException.
        TaskExecutionException failed = assertThrows( TaskExecutionException.class, () -> runAction( "alice", factory, missing ) );
        assertInstanceOf( AccessDeniedException.class, failed.getCause() );
    }

    /**
     * Reads a user's status and custom status through the cowork.getuseronlinestatus call, always
     * asked by alice.
     */
    private static JsonObject status( String login ) {
        return json( call( "alice", "cowork.getuseronlinestatus", map( "userId", id( login ).toString() ) ).body() ).getAsJsonObject();
    }

    /**
     * The online status action sets the task owner's status; an owner who administers CoWork and the users sets the
     * status of the user of its properties, who must exist and may use CoWork.
     */
    @Test
    public void onlineStatusActionSetsStatus() throws Exception {
        ResultActionFactory<?> factory = extension( ResultActionFactory.class, "result.cowork.onlinestatus" );
        try {
            // Bob is no admin, so the coworkuserid of alice is ignored and his own status changes.
            runAction( "bob", factory, Map.of( "status", "away", "customstatus", "at lunch", "coworkuserid", id( "alice" ).toString() ) );
            assertEquals( "away", status( "bob" ).get( "status" ).getAsString() );
            assertEquals( "at lunch", status( "bob" ).get( "customStatus" ).getAsString() );

            // admin may set another user's status, so alice's status changes here.
            runAction( "admin", factory, Map.of( "status", "dnd", "coworkuserid", id( "alice" ).toString() ) );
            assertEquals( "dnd", status( "alice" ).get( "status" ).getAsString() );

            // carol exists but has no CoWork permission; the reason is the message of the cause.
            TaskExecutionException noCoWork = assertThrows( TaskExecutionException.class, () -> runAction( "admin", factory, Map.of( "status", "dnd", "coworkuserid", id( "carol" ).toString() ) ) );
            assertEquals( "The user has no CoWork permission.", noCoWork.getCause().getMessage() );
            TaskExecutionException unknown = assertThrows( TaskExecutionException.class, () -> runAction( "admin", factory, Map.of( "status", "dnd", "coworkuserid", GUID.generateNew().toString() ) ) );
            assertEquals( "The user does not exist.", unknown.getCause().getMessage() );
        } finally {
            // Puts both users back online, so that other tests don't see the changed statuses.
            runAction( "bob", factory, Map.of( "status", "online" ) );
            runAction( "alice", factory, Map.of( "status", "online" ) );
        }
    }

    /**
     * The field list generator offers the channels the user can reach as "team - channel", filtered, and the CoWork
     * users with their avatars.
     */
    @Test
    public void fieldListGeneratorOffersChannelsAndUsers() {
        GUID channel = channel( "tp Fields" );
        TaskFieldListGenerator generator = SPM.getSingleInstance( TaskFieldListGenerator.class );
        try( UserAccountScope scope = UserAccountScope.create( id( "bob" ) ) ) {
            // The search "TP fields" matches without regard to case; the label joins team and
            // channel name, both "tp Fields" for this channel.
            assertEquals( json( "[{'value':'" + channel + "','label':'tp Fields - tp Fields'}]" ), new Gson().toJsonTree( generator.getEntriesFor( "channelid", "TP fields", null ) ) );
            // Passing the channel as the current value still yields the single matching entry.
            assertEquals( json( "[{'value':'" + channel + "','label':'tp Fields - tp Fields'}]" ), new Gson().toJsonTree( generator.getEntriesFor( "channelid", "TP fields", channel.toString() ) ) );
            // A placeholder given as the current value is offered as itself, even when the search
            // matches no channel.
            assertEquals( json( "[{'value':'[cowork.command.channelid]','label':'[cowork.command.channelid]'}]" ),
                          new Gson().toJsonTree( generator.getEntriesFor( "channelid", "no such channel", "[cowork.command.channelid]" ) ) );
            JsonObject alice = new Gson().toJsonTree( generator.getEntriesFor( "coworkuserid", "alice", null ) ).getAsJsonArray().get( 0 ).getAsJsonObject();
            assertEquals( id( "alice" ).toString(), alice.get( "value" ).getAsString() );
            // The user entry carries the avatar as a PNG data URL.
            assertTrue( alice.get( "image" ).getAsString().startsWith( "data:image/png;base64," ) );
        }
    }
}
