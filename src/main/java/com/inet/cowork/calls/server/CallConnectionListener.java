package com.inet.cowork.calls.server;

import com.inet.cowork.api.CoWorkConnectedListener;
import com.inet.cowork.api.model.ClientTreeState;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.sfu.CallConference;
import com.inet.cowork.calls.server.sfu.Participant2;
import com.inet.cowork.calls.server.sfu.transcript.CallTranscriptManager;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;

/**
 * Ensure that users get notified about server settings when they connect to CoWork.<br>
 * Currently this will be the STUN/TURN servers, the transport policy and the reactions that were configured in {@link CoWorkCallsServerPlugin}.
 */
public class CallConnectionListener implements CoWorkConnectedListener
{
    /**
     * Sends the connecting client its configuration first (STUN, TURN, transport policy,
     * reactions), then the current call and transcript states. Any null setting is skipped rather
     * than sent.
     */
    @Override
    public void userConnected( ClientTreeState clientTreeState )
    {
        String[] stunServers = CoWorkCallsServerPlugin.STUN_SERVER.get();
        if( stunServers != null )
        {
            // Values are read once per connection, so a config change reaches a client only when
            // it reconnects.
            WebSocketEventHandler.getInstance().sendEvent( clientTreeState.getClientId(), () -> new WebSocketEventData( "cowork.call.stunserver", stunServers ) );
        }

        String[][] turnServers = CoWorkCallsServerPlugin.TURN_SERVER.get();
        if( turnServers != null )
        {
            WebSocketEventHandler.getInstance().sendEvent( clientTreeState.getClientId(), () -> new WebSocketEventData( "cowork.call.turnserver", turnServers ) );
        }

        String transportPolicy = CoWorkCallsServerPlugin.TRANSPORT_POLICY.get();
        if( transportPolicy != null )
        {
            WebSocketEventHandler.getInstance()
                    .sendEvent( clientTreeState.getClientId(), () -> new WebSocketEventData( "cowork.call.transportpolicy", transportPolicy ) );
        }

        String[] reactions = CoWorkCallsServerPlugin.CALL_REACTIONS.get();
        if( reactions != null )
        {
            WebSocketEventHandler.getInstance().sendEvent( clientTreeState.getClientId(), () -> new WebSocketEventData( "cowork.call.reactions", reactions ) );
        }

        // Sent after the settings, so the client has server and reaction data before it receives
        // call states.
        CoWorkCallsManager.getInstance().sendRoomsTo( clientTreeState.getClientId() );

        CallTranscriptManager.getInstance().sendStateToClient( clientTreeState.getClientId() );
    }

    /**
     * On disconnect, the client is removed from every conference in which none of its call states
     * is still connected.
     */
    @Override
    public void userDisconnected( ClientTreeState clientTreeState )
    {
        // Ensure that a user is removed from the participant list as soon as their
        // connection to CoWork ends.

        final String clientId = clientTreeState.getClientId();
        CoWorkCallsManager callsManager = CoWorkCallsManager.getInstance();

        // Do not remove a participant that is still connected in the call
        hasConnected:
        for( CallConference<Participant2> conference : callsManager.getRooms() )
        {
            Participant2 participant = conference.getParticipant( clientId );
            if( participant == null )
            {
                // The client is not part of this conference, continue
                continue;
            }

            // A participant with no states at all counts as not connected and is removed.
            for( CallState state : participant.getStates() )
            {
                if( state.isConnected() )
                {
                    // Users is still connected to the voice or screensharing chat in this call
                    continue hasConnected;
                }
            }

            // Neither voice nor screenshare is currently connected for this user, assume they left the call
            callsManager.leaveCall( clientId, conference.getChannelId(), null );
        }
    }
}
