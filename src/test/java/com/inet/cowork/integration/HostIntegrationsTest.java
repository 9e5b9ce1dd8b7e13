/*
 * Builds teams, channels and messages through the web API as real users, then fetches each
 * extension the core registers with the host (backup task, cache maintenance extension, dashboard
 * widgets, diagnostics provider, session dump, event log description) from the ServerPluginManager
 * registry and calls it directly, as the host would. The static helpers wrap requests below
 * /api/cowork and assert each answer's status, so a failing call stops the test at that call.
 * Asynchronous effects such as search reindexing, new websocket connections and widget pushes are
 * polled with waitFor or awaited on a test socket until a predicate matches. The BeforeAll starts
 * the shared TestServer once, and each test makes its own team and channel.
 */
package com.inet.cowork.integration;

import static com.inet.cowork.TestServer.http;
import static com.inet.cowork.TestServer.id;
import static com.inet.cowork.TestServer.json;
import static com.inet.cowork.TestServer.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.inet.cowork.TestServer;
import com.inet.cowork.TestServer.Socket;
import com.inet.cowork.api.integration.diagnostics.CoWorkDetailTable;
import com.inet.cowork.api.integration.diagnostics.CoWorkDiagnosticsDetailProvider;
import com.inet.cowork.api.integration.diagnostics.CoWorkShortDetail;
import com.inet.cowork.integration.diagnostics.CoWorkFullDetails;
import com.inet.cowork.integration.diagnostics.CoWorkShortDetails;
import com.inet.cowork.server.search.CoWorkSearch;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.diagnostics.shared.DiagnosticsWidgetProvider;
import com.inet.shared.diagnostics.widgets.dump.SessionDump;
import com.inet.shared.statistics.api.table.TableData.TableCell;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * What the core registers with the host's maintenance, dashboard, diagnostics and statistics: each run as the host plugin
 * calls what its registry holds, on data made through the web API.
 */
public class HostIntegrationsTest {

    /**
     * Prepended by api to every path, so callers pass paths below it: "/admin/teams" is sent as
     * "/api/cowork/admin/teams".
     */
    private static final String API = "/api/cowork";

    @BeforeAll
    static void start() {
        TestServer.start();
    }

    /** Sends a web API request and checks its status; returns the body. */
    private static String api( String user, String method, String path, Object body, int status ) {
        // A null body goes out as no body; any other object is serialized to JSON with Gson.
        HttpResponse<String> response = http( user, method, API + path, body == null ? null : new Gson().toJson( body ) );
        // The failure message holds the method, the path and the server's answer.
        assertEquals( status, response.statusCode(), method + " " + path + ": " + response.body() );
        return response.body();
    }

    /** A new team of alice (admin) and the given further members; returns its id. */
    private static String newTeam( String name, String... members ) {
        // A mutable copy, because List.of is immutable and addAll follows; alice is always the
        // first member.
        List<String> ids = new ArrayList<>( List.of( id( "alice" ).toString() ) );
        ids.addAll( List.of( members ) );
        // Only alice is made team admin, and the channel helpers below send their requests as
        // alice.
        String body = api( "admin", "POST", "/admin/teams", map( "displayName", name, "memberUserIDs", ids, "adminUserIDs", List.of( id( "alice" ).toString() ) ), 200 );
        // The answer is a JSON array; the id of its first element is taken as the new team's.
        return json( body ).getAsJsonArray().get( 0 ).getAsJsonObject().get( "id" ).getAsString();
    }

    /** A new channel of the team's members, created by alice; returns its path below /teams. */
    private static String newChannel( String team, String name ) {
        // The returned path, "/teams/<team>/channels/<channelId>", serves the user endpoints as it
        // is and the admin endpoints with "/admin" in front, as the backup and event log tests use
        // it.
        String body = api( "alice", "POST", "/admin/teams/" + team + "/channels", map( "displayName", name, "membersInherited", true ), 200 );
        return "/teams/" + team + "/channels/" + json( body ).getAsJsonObject().get( "channelId" ).getAsString();
    }

    /** Alice posts a message; returns its id. */
    private static String post( String channelPath, String text ) {
        // The answer body is a JSON string, the new message's id.
        return json( api( "alice", "POST", channelPath + "/messages", map( "text", text ), 200 ) ).getAsString();
    }

    /** The ids of alice's search hits. */
    private static String search( String query ) {
        // The raw answer body is returned; callers check it with contains for a message id.
        return api( "alice", "POST", "/search", map( "query", query ), 200 );
    }

    /**
     * Takes the first registered instance of the type that passes the test; orElseThrow fails the
     * test when none does.
     */
    private static <T> T registered( Class<T> type, Predicate<T> test ) {
        return ServerPluginManager.getInstance().get( type ).stream().filter( test ).findFirst().orElseThrow();
    }

    /**
     * Checks the condition before any sleep, so a condition that already holds returns at once;
     * otherwise it retries every 50 ms and fails with "timed out" once 10 seconds have passed.
     */
    private static void waitFor( BooleanSupplier condition ) throws InterruptedException {
        for( long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep( 50 ) ) {
            assertTrue( System.currentTimeMillis() < end, "timed out" );
        }
    }

    /** The polling id of a user's connection opened after the given ones. */
    private static String pollingId( String login, Set<String> before ) throws InterruptedException {
        // Collected across polls; removing the earlier ids on every pass keeps only connections
        // opened since before was taken.
        Set<String> ids = new HashSet<>();
        waitFor( () -> {
            ids.addAll( connections( login ) );
            ids.removeAll( before );
            return !ids.isEmpty();
        } );
        // If several new connections appeared, the HashSet yields any one of them.
        return ids.iterator().next();
    }

    private static Set<String> connections( String login ) {
        // The polling ids of all websocket connections of the user's account.
        return WebSocketEventHandler.getInstance().getConnections( id( login ) ).stream().map( WebsocketConnection::getPollingID ).collect( Collectors.toSet() );
    }

    /**
     * Backup task: the cowork folder is packed, the channel is deleted, the backup is restored and the channel's message
     * reads again; backups older than 22.4 or newer than the program are refused.
     */
    @Test
    void backupAndRestore() throws Throwable {
        String team = newTeam( "backup team" );
        String channel = newChannel( team, "backup channel" );
        String message = post( channel, "kept by the backup" );
        // The core's backup task is the one keyed "cowork".
        BackupTask task = registered( BackupTask.class, t -> "cowork".equals( t.getKey() ) );
        Path dir = Files.createTempDirectory( "cowork-backup" );
        List<Integer> progress = new ArrayList<>();
        BackupContentInformation content = new BackupContentInformation();
        // progress::add records every reported percentage, so the last entry shows whether the run
        // reached 100.
        task.execute( dir, new BackupRunningStatus(), content, progress::add );
        assertTrue( Files.size( dir.resolve( "cowork.zip" ) ) > 0 );
        assertEquals( 100, progress.get( progress.size() - 1 ) );
        assertTrue( content.getTaskDetails( "cowork" ).get( 0 ).endsWith( "files processed" ), content.getTaskDetails( "cowork" ).toString() );

        // Deleting through the admin path, then reading a 404, proves the restore has something to
        // bring back.
        api( "alice", "DELETE", "/admin" + channel, null, 204 );
        api( "alice", "GET", channel + "/messages", null, 404 );

        Version version = ApplicationDescription.get().getVersion();
        assertTrue( task.isVersionSupportedForRestore( version ) );
        assertFalse( task.isVersionSupportedForRestore( new Version( "22.3" ) ) );
        assertFalse( task.isVersionSupportedForRestore( new Version( "99.1" ) ) );
        // Restores from the same folder, declaring the running version as the backup's.
        task.restore( dir, new BackupRunningStatus(), p -> {}, version );
        // Checks both the message list and the single message endpoint, so the id and its text
        // came back.
        assertTrue( api( "alice", "GET", channel + "/messages", null, 200 ).contains( message ) );
        assertTrue( api( "alice", "GET", channel + "/messages/" + message, null, 200 ).contains( "kept by the backup" ) );
    }

    /**
     * Cache maintenance: the action drops members that no longer exist and rebuilds the search index, so a message whose
     * entries were dropped is found again; the extension shows the index state.
     */
    @Test
    void cacheActionCleansMembersAndReindexes() throws Exception {
        // A random id that belongs to no user, added to the team as a member.
        String ghost = GUID.generateNew().toString();
        String team = newTeam( "cache team", ghost );
        String channel = newChannel( team, "cache channel" );
        // The nanoTime suffix makes the word unique, so only this message can be a hit.
        String word = "quokka" + System.nanoTime();
        String message = post( channel, "a " + word + " here" );
        assertTrue( search( word ).contains( message ) );

        // The channel id is the last path segment; dropping its index entries makes the message
        // unfindable until the reindex.
        CoWorkSearch.getInstance().removeEntryCompletely( GUID.valueOf( channel.substring( channel.lastIndexOf( '/' ) + 1 ) ) );
        waitFor( () -> !search( word ).contains( message ) );

        MaintenanceCacheExtension cache = registered( MaintenanceCacheExtension.class, e -> "CoWork search index".equals( e.getTitle() ) );
        // The action runs asynchronously, hence the wait for the message to be found again.
        cache.getCacheAction().executeAction();
        waitFor( () -> search( word ).contains( message ) );
        assertFalse( api( "alice", "GET", "/admin/teams/" + team, null, 200 ).contains( ghost ) );

        // updateAction refreshes the extension's state until it no longer asks to be polled; only
        // then is the progress -1 and the details message final.
        waitFor( () -> {
            cache.getCacheAction().updateAction();
            return !cache.getNeedsPolling();
        } );
        assertEquals( -1, cache.getProgress() );
        assertTrue( cache.getDetailsMessage().startsWith( "State of the index: coworkmessage" ), cache.getDetailsMessage() );
    }

    /**
     * Dashboard: a client shows the message count and disk space widgets; their values follow a message added and deleted.
     */
    @Test
    void dashboardWidgetsFollowMessages() throws Exception {
        String team = newTeam( "dashboard team" );
        String channel = newChannel( team, "disk usage channel" );
        // Taking admin's connections before the socket opens lets pollingId find the new socket's
        // id, which the widgets then push to.
        Set<String> before = connections( "admin" );
        Socket socket = new Socket( "admin" );
        String client = pollingId( "admin", before );
        DashboardWidget count = registered( DashboardWidget.class, w -> "cowork.messagecount30days".equals( w.getExtensionName() ) );
        DashboardWidget disk = registered( DashboardWidget.class, w -> "cowork.diskspaceusage".equals( w.getExtensionName() ) );
        DashboardWidgetDefinition countDef = new DashboardWidgetDefinition( GUID.generateNew(), "cowork.messagecount30days", null, Map.of() );
        DashboardWidgetDefinition diskDef = new DashboardWidgetDefinition( GUID.generateNew(), "cowork.diskspaceusage", null, Map.of( "representation", "bar", "topx", 0 ) );
        // names returns the category array as JSON text, so the closing quote makes contains match
        // a label that ends with the channel's name.
        String name = "disk usage channel\""; // the label, shown with the team's name where the team is visible
        try( UserAccountScope scope = UserAccountScope.create( id( "admin" ) ) ) {
            count.register( client, countDef );
            disk.register( client, diskDef );
            int[] today = new int[1];
            // today is an array so the lambda can store the first count seen as the baseline; the
            // comparison only lets the assignment sit in the boolean test. The new channel has no
            // message yet, so it is not among the disk categories.
            awaitBoth( socket, d -> isOf( d, countDef ) && ( today[0] = today( d ) ) >= 0, d -> isOf( d, diskDef ) && !names( d ).contains( name ) );

            String message = post( channel, "counted" );
            // One post must raise today's count by one and list the channel among the disk
            // categories.
            awaitBoth( socket, d -> isOf( d, countDef ) && today( d ) == today[0] + 1, d -> isOf( d, diskDef ) && names( d ).contains( name ) );

            api( "alice", "DELETE", channel + "/messages/" + message, null, 204 );
            // Deleting the message must bring the count back to the baseline and drop the channel
            // again.
            awaitBoth( socket, d -> isOf( d, countDef ) && today( d ) == today[0], d -> isOf( d, diskDef ) && !names( d ).contains( name ) );
        } finally {
            // The finally block unregisters both definitions and closes the socket even when an
            // await fails.
            count.unregister( client, countDef );
            disk.unregister( client, diskDef );
            socket.close();
        }
    }

    /** Waits for values of two widgets that fulfil the tests, in any order. */
    private static void awaitBoth( Socket socket, Predicate<JsonElement> first, Predicate<JsonElement> second ) {
        // seen[0] and seen[1] record which test has matched; a test already met is skipped, so a
        // later push of the same widget can't count twice.
        boolean[] seen = new boolean[2];
        while( !seen[0] || !seen[1] ) {
            // Each await returns on a push that matches a test not yet met; the loop repeats until
            // both have.
            socket.await( "dashboard.widgetvalues", d -> ( !seen[0] && ( seen[0] = first.test( d ) ) ) || ( !seen[1] && ( seen[1] = second.test( d ) ) ) );
        }
    }

    private static boolean isOf( JsonElement data, DashboardWidgetDefinition definition ) {
        // A push names its widget by the definition's id in the "widget" field.
        return definition.getID().toString().equals( data.getAsJsonObject().get( "widget" ).getAsString() );
    }

    /** Today's count: the last value of the bar chart, which runs oldest first. */
    private static int today( JsonElement data ) {
        // Reads the values of the first row; with 30 entries the last, index 29, is today.
        JsonArray values = data.getAsJsonObject().getAsJsonObject( "values" ).getAsJsonArray( "rows" ).get( 0 ).getAsJsonObject().getAsJsonArray( "values" );
        assertEquals( 30, values.size() );
        return values.get( 29 ).getAsInt();
    }

    private static String names( JsonElement data ) {
        // The categories are returned as JSON text, quotes included, for contains checks.
        return data.getAsJsonObject().getAsJsonObject( "values" ).getAsJsonArray( "category" ).toString();
    }

    /**
     * Diagnostics: the short and full details count the connected user and today's message and hold the figures and tables
     * of the detail providers; the session dump lists the connected user with its connection.
     */
    @Test
    void diagnosticsAndSessionDump() throws Exception {
        // An extra detail provider whose figure 7 and "test table" must show up in both the short
        // and the full details.
        ServerPluginManager.getInstance().register( CoWorkDiagnosticsDetailProvider.class, new CoWorkDiagnosticsDetailProvider() {
            @Override
            public List<CoWorkShortDetail> getDetails() {
                return List.of( new CoWorkShortDetail( "test.provider.figure", 7 ) );
            }

            @Override
            public CoWorkDetailTable getDetailTable() {
                return new CoWorkDetailTable( "test table", List.of( "row 1" ) );
            }
        } );
        Set<String> before = connections( "alice" );
        Socket socket = new Socket( "alice" );
        try {
            // The new socket's polling id, looked for later in the session dump.
            String client = pollingId( "alice", before );
            // A request and its answer pass through the connection before any figure is read.
            socket.send( "cowork.getteamsandchannels", null );
            socket.await( "cowork.teamsandchannels", d -> true );
            // Team, channel and one message made in one step, so today's count is at least one.
            post( newChannel( newTeam( "diagnostics team" ), "diagnostics channel" ), "today" );

            DiagnosticsWidgetProvider provider = registered( DiagnosticsWidgetProvider.class, p -> "cowork".equals( p.getWidgetBean().getKey() ) );
            Map<String, Integer> shortFigures = figures( ((CoWorkShortDetails)provider.getWidgetShortDetails()).getDetails() );
            CoWorkFullDetails full = (CoWorkFullDetails)provider.getWidgetDetails();
            Map<String, Integer> fullFigures = figures( full.getDetails() );
            // The same checks hold for both maps; they use at least, since other tests' data
            // counts too.
            for( Map<String, Integer> figures : List.of( shortFigures, fullFigures ) ) {
                assertEquals( 7, figures.get( "test.provider.figure" ) );
                assertTrue( figures.get( "cowork.integration.diagnostics.short.connectedusers" ) >= 1 );
                assertTrue( figures.get( "cowork.integration.diagnostics.short.messagestoday" ) >= 1 );
                assertTrue( figures.get( "cowork.integration.diagnostics.short.messagestotal" ) >= figures.get( "cowork.integration.diagnostics.short.messagestoday" ) );
            }
            assertEquals( 30, full.getMessageCreationData().size() );
            // The last of the 30 days is today, and its total equals the messagestoday figure.
            assertEquals( fullFigures.get( "cowork.integration.diagnostics.short.messagestoday" ), (int)full.getMessageCreationData().get( 29 ).getTotal() );
            // The days run in ascending time order.
            assertTrue( full.getMessageCreationData().get( 28 ).getTime() < full.getMessageCreationData().get( 29 ).getTime() );
            assertTrue( full.getDetailTables().stream().anyMatch( table -> "test table".equals( table.getTitle() ) ) );
            // The full details are serialized with the host's Json, as for the page.
            String page = new Json().toJson( full );
            assertTrue( page.contains( "\"key\":\"cowork\"" ) && page.contains( "messageCreationData" ), page );

            StringWriter dump = new StringWriter();
            // Every registered session dump writes into the one writer.
            for( SessionDump sessionDump : ServerPluginManager.getInstance().get( SessionDump.class ) ) {
                sessionDump.dump( dump );
            }
            String text = dump.toString();
            // Checks the exact layout: the account id on its own line, then tab-indented Account,
            // Name and Status entries.
            assertTrue( text.contains( "\n" + id( "alice" ) + "\n\tAccount = " + id( "alice" ) + "\n\tName = Alice\n\tStatus = " ), text );
            assertTrue( text.contains( "\tPolling ID = " + client ), text );
        } finally {
            socket.close();
        }
    }

    /**
     * A key given twice keeps the later value.
     */
    private static Map<String, Integer> figures( List<CoWorkShortDetail> details ) {
        Map<String, Integer> figures = new HashMap<>();
        details.forEach( d -> figures.put( d.getMessageKey(), d.getValue() ) );
        return figures;
    }

    /**
     * Event log: the team and channel events written when they are created, changed and deleted, shown through the
     * description's columns: event, message, name (with a link to the channel while the viewer can open it) and details.
     */
    @Test
    void eventLogDescribesTeamAndChannelEvents() {
        String team = newTeam( "log team" );
        // Renames the team to "log team 2" before the channel exists, so the channel's event text
        // uses the new team name.
        api( "alice", "POST", "/admin/teams/" + team, map( "displayName", "log team 2", "memberUserIDs", List.of( id( "alice" ).toString() ),
                                                          "adminUserIDs", List.of( id( "alice" ).toString() ) ), 200 );
        String channel = newChannel( team, "log channel" );
        // The channel id is the last path segment; the admin path is built from it.
        String channelId = channel.substring( channel.lastIndexOf( '/' ) + 1 );
        String admin = "/admin/teams/" + team + "/channels/" + channelId;
        api( "alice", "POST", admin, map( "displayName", "log channel 2", "membersInherited", true ), 200 );
        EventLogDescription description = registered( EventLogDescription.class, d -> "cowork".equals( d.getExtensionName() ) );
        assertEquals( "CoWork", description.getTitle() );

        List<List<TableCell<?>>> rows;
        // Rows are read in alice's user scope, because the name column's link depends on whether
        // the viewer can open the channel.
        try( UserAccountScope scope = UserAccountScope.create( id( "alice" ) ) ) {
            rows = rowsOf( description, channelId );
        }
        // Column 3 holds the event type; only the creation and the update exist yet, in that
        // order.
        assertEquals( List.of( "ChannelCreated", "ChannelUpdated" ), rows.stream().map( r -> r.get( 3 ).getText() ).collect( Collectors.toList() ) );
        assertEquals( "Channel \"log team 2 - log channel\" created", rows.get( 0 ).get( 4 ).getText() );
        // Seven columns per row, with message, name and details at indices 4, 5 and 6.
        assertEquals( 7, rows.get( 0 ).size() );
        assertEquals( "log team 2 - log channel", rows.get( 0 ).get( 5 ).getText() );
        assertTrue( rows.get( 0 ).get( 5 ).getUrl().endsWith( "/cowork/channel/" + channelId ), rows.get( 0 ).get( 5 ).getUrl() );
        assertTrue( rows.get( 1 ).get( 6 ).getText().contains( "log channel 2" ), rows.get( 1 ).get( 6 ).getText() );

        // The channel is deleted before the team, each answering 204.
        api( "alice", "DELETE", admin, null, 204 );
        api( "alice", "DELETE", "/admin/teams/" + team, null, 204 );
        try( UserAccountScope scope = UserAccountScope.create( id( "alice" ) ) ) {
            rows = rowsOf( description, channelId );
        }
        assertEquals( "ChannelDeleted", rows.get( 2 ).get( 3 ).getText() );
        // After deletion the channel can't be opened, so the name column has no link.
        assertNull( rows.get( 0 ).get( 5 ).getUrl() );
        // Team rows are read without a user scope.
        rows = rowsOf( description, team );
        assertEquals( List.of( "TeamCreated", "TeamUpdated", "TeamDeleted" ), rows.stream().map( r -> r.get( 3 ).getText() ).collect( Collectors.toList() ) );
        // The creation row keeps the name the team had then, "log team".
        assertEquals( "log team", rows.get( 0 ).get( 5 ).getText() );
        assertTrue( rows.get( 1 ).get( 6 ).getText().contains( "log team 2" ), rows.get( 1 ).get( 6 ).getText() );
        assertEquals( "Team \"log team 2\" deleted", rows.get( 2 ).get( 4 ).getText() );
    }

    /** The rows of the event log whose name column holds the id. */
    private static List<List<TableCell<?>>> rowsOf( EventLogDescription description, String id ) {
        // Rows match on the name column's value, which holds the id while its text shows the name.
        return description.getRows().stream().filter( r -> id.equals( r.get( 5 ).getValue() ) ).collect( Collectors.toList() );
    }
}
