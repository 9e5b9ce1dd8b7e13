/*
 * Pushes call settings to a client when it connects and leaves its calls when it disconnects. On
 * connect, up to four configuration values are each sent as their own WebSocket event, skipping
 * any that are null, followed by the current rooms from the calls manager. On disconnect, each
 * conference that has the client as a participant is left, unless one of that participant's states
 * still reports connected.
 */
package com.inet.cowork.calls.server;

import com.inet.cowork.api.CoWorkConnectedListener;
import com.inet.cowork.api.model.ClientTreeState;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.sfu.CallConference;
import com.inet.cowork.calls.server.sfu.Participant;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;

/**
 * Listener that sends the client all information that he has to set up a call.
 */
public class CallConnectionListener implements CoWorkConnectedListener
{

    @Override
    public void userConnected( ClientTreeState clientState )
    {
        // Each value is read once into a local, so the lambda sends the same value that passed the
        // null check.
        String[] stunServers = CoWorkCallsServerPlugin.STUN_SERVER.get();
        if( stunServers != null )
        {
            WebSocketEventHandler.getInstance().sendEvent( clientState.getClientId(), () -> new WebSocketEventData( "cowork.call.stunserver", stunServers ) );
        }
        String[][] turnServer = CoWorkCallsServerPlugin.TURN_SERVER.get();
        if( turnServer != null )
        {
            WebSocketEventHandler.getInstance().sendEvent( clientState.getClientId(), () -> new WebSocketEventData( "cowork.call.turnserver", turnServer ) );
        }
        String transportPolicy = CoWorkCallsServerPlugin.TRANSPORT_POLICY.get();
        if( transportPolicy != null )
        {
            WebSocketEventHandler.getInstance().sendEvent( clientState.getClientId(), () -> new WebSocketEventData( "cowork.call.transportpolicy", transportPolicy ) );
        }
        String[] reactions = CoWorkCallsServerPlugin.CALL_REACTIONS.get();
        if( reactions != null )
        {
            WebSocketEventHandler.getInstance().sendEvent( clientState.getClientId(), () -> new WebSocketEventData( "cowork.call.reactions", reactions ) );
        }

        CoWorkCallsManager.getInstance().sendRoomsTo( clientState.getClientId() );
    }

    @Override
    public void userDisconnected( ClientTreeState clientState )
    {
        // leave every call of the client that has no connected state left
        String clientId = clientState.getClientId();
        CoWorkCallsManager manager = CoWorkCallsManager.getInstance();

        for( CallConference conference : manager.getRooms() )
        {
            // A null participant means the client has no part in this conference.
            Participant partner = conference.getParticipant( clientId );
            if( partner == null )
            {
                // ignore room
                continue;
            }
            // A participant can hold several states, and a single connected state is enough to
            // keep it in the call.
            if( partner.getStates().stream().anyMatch( (s) -> s.isConnected() ) )
            {
                // is still connected in the call
                continue;
            }

            // The call is left through the manager, using the conference's own channel id.
            manager.leaveCall( clientId, conference.getChannelId(), null );
        }
    }

}
