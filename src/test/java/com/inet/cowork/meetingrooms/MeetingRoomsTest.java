/*
 * Exercises the meeting rooms through the running test server: admin creates rooms with the JSON
 * calls of TestServer, while each guest uses its own HttpClient with a cookie store. Each
 * browser() is therefore one anonymous session, which becomes a temporary account when it joins a
 * room. The helpers room, browser, send and joinAsGuest build each test's state. awaitSent polls
 * the dashboard widget's last sent data, and figures reads the diagnostics counts. Tests compare
 * counts before and after their own actions, so rooms and guests left by other tests do not change
 * the outcome.
 */
package com.inet.cowork.meetingrooms;

import static com.inet.cowork.TestServer.call;
import static com.inet.cowork.TestServer.id;
import static com.inet.cowork.TestServer.json;
import static com.inet.cowork.TestServer.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.inet.cowork.TestServer;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.integration.diagnostics.CoWorkShortDetail;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.integration.diagnostics.CoWorkShortDetails;
import com.inet.cowork.meetingrooms.dashboard.ExternalUsersWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.diagnostics.shared.DiagnosticsWidgetProvider;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The meeting rooms: rooms made by holders of the permission, guests under temporary accounts, the widget of these accounts,
 * maintenance and diagnostics, through the program's HTTP interface.
 */
public class MeetingRoomsTest {

    @BeforeAll
    static void start() {
        TestServer.start();
    }

    /** Creates a room as admin, who holds every permission. */
    private static GUID room( String name ) {
        // Fails at once unless creation answers 200, showing the body.
        HttpResponse<String> response = call( "admin", "cowork.meetingrooms.create", map( "name", name ) );
        assertEquals( 200, response.statusCode(), response.body() );
        // The room's id is the id field of the JSON answer, and the room is the channel of that
        // id.
        return GUID.valueOf( json( response.body() ).getAsJsonObject().get( "id" ).getAsString() );
    }

    /** A browser of a guest: no sign-in, keeps the session cookie. */
    private static HttpClient browser() {
        // A fresh CookieManager per call, so the session cookie set on joining is sent with the
        // guest's later requests and never shared between guests.
        return HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
    }

    private static HttpResponse<String> send( HttpClient client, String method, String path, Object input ) {
        // The result of TestServer.start() serves as the port; a null input sends no body, any
        // other is sent as Gson JSON.
        HttpRequest request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + TestServer.start() + path ) )
                        .method( method, input == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( new Gson().toJson( input ) ) ).build();
        try {
            return client.send( request, HttpResponse.BodyHandlers.ofString() );
        } catch( IOException | InterruptedException e ) {
            // Checked failures are rethrown unchecked, so the tests need no throws clause.
            throw new IllegalStateException( e );
        }
    }

    /** Joins a room as a guest in the browser and returns the guest's account. */
    private static UserAccount joinAsGuest( HttpClient browser, GUID room, String name ) {
        HttpResponse<String> joined = send( browser, "POST", "/meetingroom?method=cowork.meetingrooms.joinasguest", map( "roomId", room.toString(), "name", name ) );
        assertEquals( 200, joined.statusCode(), joined.body() );
        // The guest is found among the room's members by display name, so each test uses a name no
        // other member has; the first match wins and no match fails.
        for( GUID member : CoWorkManager.getInstance().getChannel( room ).getMemberUserIds() ) {
            UserAccount account = UserManager.getInstance().getUserAccount( member );
            if( account.getDisplayName().equals( name ) ) {
                return account;
            }
        }
        throw new AssertionError( "guest is no member" );
    }

    /** Waits until the data last sent to a widget fulfils a test. */
    private static Object awaitSent( ExternalUsersWidget widget, ClientWidgetKey key, Predicate<Object> test ) throws InterruptedException {
        // Polls up to 100 times with 50 ms pauses, about five seconds; no data yet counts as not
        // fulfilled, and the final error shows the last data seen.
        for( int i = 0; i < 100; i++ ) {
            Object sent = widget.getSentData( key );
            if( sent != null && test.test( sent ) ) {
                return sent;
            }
            Thread.sleep( 50 );
        }
        throw new AssertionError( "widget data: " + widget.getSentData( key ) );
    }

    private static boolean tableHas( Object table, String name ) {
        // The table is cast to MultiValue and matches when any row's labels contain the name.
        return ( (MultiValue)table ).getRows().stream().anyMatch( row -> row.getLabels().contains( name ) );
    }

    @Test
    void permittedUserCreatesRoomAndGetsInvitationLink() {
        GUID room = room( "Planning room" );
        CoWorkChannel channel = CoWorkManager.getInstance().getChannel( room );
        // A new room belongs to the plugin's team, and its creator is its only member.
        assertEquals( CoWorkMeetingRoomsServerPlugin.MEETINGROOMS_TEAM_ID, channel.getTeamId() );
        assertEquals( Set.of( id( "admin" ) ), channel.getMemberUserIds() );

        HttpResponse<String> link = call( "admin", "cowork.meetingrooms.invitationlink", map( "roomId", room.toString() ) );
        assertEquals( "http://127.0.0.1:" + TestServer.start() + "/meetingroom?room=" + room, json( link.body() ).getAsString() );
        // only the moderator hands the link out
        assertEquals( 403, call( "alice", "cowork.meetingrooms.invitationlink", map( "roomId", room.toString() ) ).statusCode() );
    }

    @Test
    void userWithoutPermissionCannotCreateRoom() {
        int rooms = CoWorkManager.getInstance().getAllChannelsInTeam( CoWorkMeetingRoomsServerPlugin.MEETINGROOMS_TEAM_ID ).size();
        assertEquals( 403, call( "alice", "cowork.meetingrooms.create", map( "name", "Alice's room" ) ).statusCode() );
        // The team's room count must not change after the refused call.
        assertEquals( rooms, CoWorkManager.getInstance().getAllChannelsInTeam( CoWorkMeetingRoomsServerPlugin.MEETINGROOMS_TEAM_ID ).size() );
    }

    @Test
    void guestJoinsUnderTemporaryAccountAndPosts() {
        GUID room = room( "Guest room" );
        HttpClient browser = browser();
        HttpResponse<String> page = send( browser, "GET", "/meetingroom?room=" + room, null );
        assertEquals( 200, page.statusCode() );
        // The anonymous room page must load the join script, and the script itself must be
        // reachable without sign-in.
        assertTrue( page.body().contains( "cowork.meetingroom.joinmeeting.js" ), page.body() );
        assertEquals( 200, send( browser, "GET", "/meetingroom/cowork.meetingroom.joinmeeting.js", null ).statusCode() );

        UserAccount guest = joinAsGuest( browser, room, "Gina Guest" );
        // Joining creates an account of type Temp.
        assertEquals( UserAccountType.Temp, guest.getAccountType() );

        // Goes through /cowork with only the cookie from joining; the stored message must carry
        // the guest's id.
        HttpResponse<String> sent = send( browser, "POST", "/cowork?method=cowork.sendmessage", map( "channelId", room.toString(), "text", "Hello from Gina", "clientId", "gina" ) );
        assertEquals( 200, sent.statusCode(), sent.body() );
        assertTrue( CoWorkManager.getInstance().getMessagesInChannel( room, null ).stream()
                        .anyMatch( m -> "Hello from Gina".equals( m.getText() ) && guest.getID().equals( m.getUserId() ) ) );
    }

    @Test
    void anonymousRequestsReachOnlyWhatGuestsNeed() {
        GUID room = room( "Closed door" );
        HttpClient browser = browser();
        // Without a join, the main page, a script under /meetingroom and a plain method all answer
        // 401.
        assertEquals( 401, send( browser, "GET", "/cowork", null ).statusCode() );
        assertEquals( 401, send( browser, "GET", "/meetingroom/cowork.js", null ).statusCode() );
        assertEquals( 401, send( browser, "POST", "/meetingroom?method=cowork.meetingrooms.list", null ).statusCode() );
        // the servlet takes the first method parameter, so must the sign-in check
        assertEquals( 401, send( browser, "POST", "/meetingroom?method=cowork.meetingrooms.list&method=cowork.meetingrooms.joinasguest", map( "roomId", room.toString(), "name", "x" ) ).statusCode() );
        // Joining as guest is refused through /cowork; it works only through /meetingroom.
        assertEquals( 401, send( browser, "POST", "/cowork?method=cowork.meetingrooms.joinasguest", map( "roomId", room.toString(), "name", "x" ) ).statusCode() );
        // An unknown room's page answers 404, while joining an unknown room answers 400.
        assertEquals( 404, send( browser, "GET", "/meetingroom?room=" + GUID.generateNew(), null ).statusCode() );
        assertEquals( 400, send( browser, "POST", "/meetingroom?method=cowork.meetingrooms.joinasguest", map( "roomId", GUID.generateNew().toString(), "name", "x" ) ).statusCode() );
    }

    @Test
    void onlyTheModeratorChangesRoom() {
        GUID room = room( "Moderated" );
        // Joining makes alice a member who sees the room in her list, yet every moderator action
        // below is refused for her.
        assertEquals( 200, call( "alice", "cowork.meetingrooms.join", map( "roomId", room.toString() ) ).statusCode() );
        assertTrue( json( call( "alice", "cowork.meetingrooms.list", null ).body() ).toString().contains( room.toString() ) );
        assertEquals( 403, call( "alice", "cowork.meetingrooms.rename", map( "roomId", room.toString(), "name", "Mine" ) ).statusCode() );
        assertEquals( 403, call( "alice", "cowork.meetingrooms.close", map( "roomId", room.toString() ) ).statusCode() );
        assertEquals( 403, call( "alice", "cowork.meetingrooms.addmember", map( "roomId", room.toString(), "userId", id( "bob" ).toString() ) ).statusCode() );

        assertEquals( 200, call( "admin", "cowork.meetingrooms.rename", map( "roomId", room.toString(), "name", "Renamed" ) ).statusCode() );
        assertEquals( 200, call( "admin", "cowork.meetingrooms.addmember", map( "roomId", room.toString(), "userId", id( "bob" ).toString() ) ).statusCode() );
        assertEquals( 200, call( "admin", "cowork.meetingrooms.removemember", map( "roomId", room.toString(), "userId", id( "alice" ).toString() ) ).statusCode() );
        CoWorkChannel channel = CoWorkManager.getInstance().getChannel( room );
        assertEquals( "Renamed", channel.getDisplayName() );
        // After renaming, adding bob and removing alice, only admin and bob remain.
        assertEquals( Set.of( id( "admin" ), id( "bob" ) ), channel.getMemberUserIds() );
        // A member may leave on their own without moderator rights.
        assertEquals( 200, call( "bob", "cowork.meetingrooms.leave", map( "roomId", room.toString() ) ).statusCode() );
        assertEquals( Set.of( id( "admin" ) ), CoWorkManager.getInstance().getChannel( room ).getMemberUserIds() );
    }

    @Test
    void removingNonMemberKeepsGuestOfOtherRoom() {
        GUID roomA = room( "Room A" );
        GUID roomB = room( "Room B" );
        HttpClient browser = browser();
        UserAccount guest = joinAsGuest( browser, roomB, "Rita Remote" );

        // Removing the guest from a room they are not in still answers 200.
        assertEquals( 200, call( "admin", "cowork.meetingrooms.removemember", map( "roomId", roomA.toString(), "userId", guest.getID().toString() ) ).statusCode() );
        // The guest's session and membership in room B survive that removal.
        HttpResponse<String> sent = send( browser, "POST", "/cowork?method=cowork.sendmessage", map( "channelId", roomB.toString(), "text", "Still here", "clientId", "rita" ) );
        assertEquals( 200, sent.statusCode(), sent.body() );
        assertTrue( CoWorkManager.getInstance().getChannel( roomB ).getMemberUserIds().contains( guest.getID() ) );
    }

    @Test
    void widgetCountsGuestAndDropsThemAtLogout() throws InterruptedException {
        ExternalUsersWidget widget = (ExternalUsersWidget)ServerPluginManager.getInstance().get( DashboardWidget.class ).stream()
                        .filter( w -> w instanceof ExternalUsersWidget ).findFirst().get();
        // Two definitions of the same widget, one for the count and one for the table, both
        // registered for the client "dashboard-test".
        DashboardWidgetDefinition count = new DashboardWidgetDefinition( GUID.generateNew(), "cowork.meetingrooms.externalusers", null, Map.of( "representation", "value" ) );
        DashboardWidgetDefinition table = new DashboardWidgetDefinition( GUID.generateNew(), "cowork.meetingrooms.externalusers", null, Map.of( "representation", "statictable" ) );
        ClientWidgetKey countKey = new ClientWidgetKey( "dashboard-test", count.getID() );
        ClientWidgetKey tableKey = new ClientWidgetKey( "dashboard-test", table.getID() );
        widget.register( "dashboard-test", count );
        widget.register( "dashboard-test", table );
        // The first count sent is accepted whatever it is and serves as the baseline, so guests
        // from other tests do not matter.
        int before = ( (Number)awaitSent( widget, countKey, v -> true ) ).intValue();

        GUID room = room( "Widget room" );
        HttpClient browser = browser();
        joinAsGuest( browser, room, "Walter Widget" );
        awaitSent( widget, countKey, v -> ( (Number)v ).intValue() == before + 1 );
        awaitSent( widget, tableKey, v -> tableHas( v, "Walter Widget" ) );

        // Leaving through the guest's own session must bring the count and table back to the
        // baseline.
        assertEquals( 200, send( browser, "POST", "/cowork?method=cowork.meetingrooms.leave", map( "roomId", room.toString() ) ).statusCode() );
        awaitSent( widget, countKey, v -> ( (Number)v ).intValue() == before );
        awaitSent( widget, tableKey, v -> !tableHas( v, "Walter Widget" ) );
        // the guest's sign-in has ended; the end-of-meeting page is still open to it
        assertEquals( 401, send( browser, "POST", "/cowork?method=cowork.meetingrooms.list", null ).statusCode() );
        assertEquals( 200, send( browser, "GET", "/endofmeeting", null ).statusCode() );
        // Both registrations are removed so the widget stops sending data for this client.
        widget.unregister( "dashboard-test", count );
        widget.unregister( "dashboard-test", table );
    }

    @Test
    void closingRoomRemovesChannelAndGuestAccount() {
        GUID room = room( "Short meeting" );
        HttpClient browser = browser();
        UserAccount guest = joinAsGuest( browser, room, "Carl Closed" );

        assertEquals( 200, call( "admin", "cowork.meetingrooms.close", map( "roomId", room.toString() ) ).statusCode() );
        // Closing deletes the channel and the guest's account; the guest's session then gets 401
        // and the room page 404.
        assertNull( CoWorkManager.getInstance().getChannel( room ) );
        assertNull( UserManager.getInstance().getUserAccount( guest.getID() ) );
        assertEquals( 401, send( browser, "POST", "/cowork?method=cowork.meetingrooms.list", null ).statusCode() );
        assertEquals( 404, send( browser, "GET", "/meetingroom?room=" + room, null ).statusCode() );
    }

    @Test
    void maintenanceListsJoinsAndClosesRooms() {
        // Saved directly rather than over HTTP, with bob as the only member, so admin is not in
        // the room.
        CoWorkChannel bobs = CoWorkChannel.create( null, CoWorkMeetingRoomsServerPlugin.MEETINGROOMS_TEAM_ID, "Bob's room", null, Set.of( id( "bob" ) ), null );
        CoWorkManager.getInstance().saveChannel( bobs );
        // Maintenance calls are refused for alice.
        assertEquals( 403, TestServer.http( "alice", "POST", "/maintenance?method=cowork.meetingrooms.maintenance.list", null ).statusCode() );
        assertTrue( TestServer.http( "admin", "GET", "/maintenance", null ).body().contains( "cowork.meetingrooms.maintenance.html" ) );

        String list = TestServer.http( "admin", "POST", "/maintenance?method=cowork.meetingrooms.maintenance.list", null ).body();
        assertTrue( list.contains( bobs.getId().toString() ), list );
        // The body is the room's id as a JSON string, hence the quotes.
        assertEquals( 200, TestServer.http( "admin", "POST", "/maintenance?method=cowork.meetingrooms.maintenance.join", "\"" + bobs.getId() + "\"" ).statusCode() );
        // Joining through maintenance adds admin next to bob.
        assertEquals( Set.of( id( "bob" ), id( "admin" ) ), CoWorkManager.getInstance().getChannel( bobs.getId() ).getMemberUserIds() );

        // Closing through maintenance deletes the channel, and the list no longer names it.
        assertEquals( 200, TestServer.http( "admin", "POST", "/maintenance?method=cowork.meetingrooms.maintenance.close", "\"" + bobs.getId() + "\"" ).statusCode() );
        assertNull( CoWorkManager.getInstance().getChannel( bobs.getId() ) );
        list = TestServer.http( "admin", "POST", "/maintenance?method=cowork.meetingrooms.maintenance.list", null ).body();
        assertFalse( list.contains( bobs.getId().toString() ), list );
    }

    @Test
    void diagnosticsShowsCounts() {
        DiagnosticsWidgetProvider diagnostics = ServerPluginManager.getInstance().get( DiagnosticsWidgetProvider.class ).get( 0 );
        Map<String, Integer> before = figures( diagnostics );
        GUID room = room( "Counted room" );
        joinAsGuest( browser(), room, "Dora Diagnosed" );
        Map<String, Integer> after = figures( diagnostics );
        // Creating a room and letting one guest join raises each count by one.
        assertEquals( before.get( "cowork.meetingrooms.diagnostics.rooms" ) + 1, after.get( "cowork.meetingrooms.diagnostics.rooms" ) );
        assertEquals( before.get( "cowork.meetingrooms.diagnostics.temporaryaccounts" ) + 1, after.get( "cowork.meetingrooms.diagnostics.temporaryaccounts" ) );
        // The close call's answer is not checked; the test only requires the counts to return to
        // where they started.
        call( "admin", "cowork.meetingrooms.close", map( "roomId", room.toString() ) );
        // The whole map is compared, so every meeting-room count must be back to its earlier
        // value.
        assertEquals( before, figures( diagnostics ) );
    }

    private static Map<String, Integer> figures( DiagnosticsWidgetProvider diagnostics ) {
        // The cast to CoWorkShortDetails is required for getDetails.
        List<CoWorkShortDetail> details = ( (CoWorkShortDetails)diagnostics.getWidgetShortDetails() ).getDetails();
        Map<String, Integer> figures = new HashMap<>();
        // Keeps only keys under cowork.meetingrooms.; if a key appears twice, its last value wins.
        details.stream().filter( d -> d.getMessageKey().startsWith( "cowork.meetingrooms." ) ).forEach( d -> figures.put( d.getMessageKey(), d.getValue() ) );
        // Fails when the rooms count is missing, so every test using figures has at least that
        // entry.
        assertNotNull( figures.get( "cowork.meetingrooms.diagnostics.rooms" ) );
        return figures;
    }
}
