package com.inet.cowork.calls.server;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.function.Consumer;

import com.inet.cowork.TestServer;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.calls.server.CoWorkCallsManager.PersistenceEvent;
import com.inet.cowork.calls.server.CoWorkCallsManager.PersistenceEventType;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.sfu.Participant2;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;

/**
 * Tests and tries of a call begin behind the licence check of {@link CoWorkCallsManager#joinCall}: the stand-in licence
 * answers "no valid licence", so every join of a client ends there. This joins a client to a call with what joinCall
 * does after the check, through the manager's own steps; the lines joinCall runs itself (the "activecall" flag of the
 * user's status, "cowork.call.participant.joined" and the raised hands sent to the new client) are left out.
 */
public class BehindLicenceCheck {

    /**
     * Returns the polling id of the user's newest WebSocket connection (the ids count up).
     * @param login the user
     * @return the id
     */
    public static String clientOf( String login ) {
        // The suffix after the last '-' is compared as a number, so "x-10" beats "x-9", which a
        // string comparison would not. get() throws if the user has no connection.
        return WebSocketEventHandler.getInstance().getConnections( TestServer.id( login ) ).stream().map( WebsocketConnection::getPollingID )
                        .max( Comparator.comparingInt( id -> Integer.parseInt( id.substring( id.lastIndexOf( '-' ) + 1 ) ) ) ).get();
    }

    /**
     * Joins a stream of a client to the channel's call as joinCall does after its licence check: a client new to the
     * call leaves its other calls, its participant in the channel's room gets the call state, the call listeners are
     * told, the channel's members and the call's participants are sent again and the other nodes told.
     * @param channel the channel
     * @param client the polling id of the client
     * @param login the user of the client
     * @param stream the stream id
     * @param screen true for a screen share
     * @return the call state
     * @throws ReflectiveOperationException if a step of the manager is missing
     */
    public static CallState join( GUID channel, String client, String login, String stream, boolean screen ) throws ReflectiveOperationException {
        CoWorkCallsManager manager = CoWorkCallsManager.getInstance();
        CallState state = new CallState( client, TestServer.id( login ), screen, false, false, false, stream, System.currentTimeMillis() );
        // Only a client new to this room leaves its other calls; a further stream of a client
        // already in the call leaves nothing.
        if( !manager.isClientInRoom( client, channel ) ) {
            manager.leaveOtherRooms( client, channel );
        }
        // Checked before the participant gets its state, so only the join that finds no call
        // states reports callStarted.
        boolean started = manager.getCallStates( channel ) == null;
        ( (Participant2)step( "getOrCreateParticipant", channel, client, false ) ).addState( state );
        if( started ) {
            // callStarted goes out before participantJoined, so listeners know the call before its
            // first participant.
            step( "notifyListeners", (Consumer<CoWorkCallsListener>)listener -> listener.callStarted( channel ) );
        }
        step( "notifyListeners", (Consumer<CoWorkCallsListener>)listener -> listener.participantJoined( channel, state ) );
        // The members are sent before the participants, in the order the javadoc gives for
        // joinCall.
        CoWorkManager.getInstance().sendMembersChangedInChannel( channel );
        step( "broadcastParticipants", channel );
        PersistenceEvent.sendChangedCallParticipant( PersistenceEventType.PARTICIPANT_ADDED, channel, client, Collections.singleton( state ) );
        return state;
    }

    /** Calls a private method of the manager. */
    private static Object step( String name, Object... args ) throws ReflectiveOperationException {
        // Only the name is matched, and the first declared method with it is used. The arguments
        // must fit its parameters, or invoke throws IllegalArgumentException.
        for( Method method : CoWorkCallsManager.class.getDeclaredMethods() ) {
            if( method.getName().equals( name ) ) {
                method.setAccessible( true );
                // An exception thrown by the step arrives wrapped in InvocationTargetException.
                return method.invoke( CoWorkCallsManager.getInstance(), args );
            }
        }
        throw new NoSuchMethodException( name );
    }
}
