package com.inet.cowork.calls.server;

import com.inet.cowork.api.CoWorkConnectedListener;
import com.inet.cowork.api.model.ClientTreeState;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.sfu.CallParticipant;
import com.inet.cowork.calls.server.sfu.ParticipantRegistry;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;

/**
 * On a newly connected user contact this user and send start informations about calls.
 */
public class ClientCallListener implements CoWorkConnectedListener
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void userConnected( ClientTreeState userState )
    {

        // Each configuration item is sent only when set; a null value sends no event and the
        // client keeps its own default.
        String[] stunServer = CoWorkCallsServerPlugin.STUN_SERVER.get();
        if( stunServer != null )
        {
            // The cast to Object makes the array be passed as a single event value rather than
            // being taken as varargs.
            WebSocketEventHandler.getInstance().sendEvent( userState.getClientId(), () -> new WebSocketEventData( "cowork.call.stunserver", (Object)stunServer ) );
        }

        String[][] turnServer = CoWorkCallsServerPlugin.TURN_SERVER.get();
        if( turnServer != null )
        {
            WebSocketEventHandler.getInstance().sendEvent( userState.getClientId(), () -> new WebSocketEventData( "cowork.call.turnserver", (Object)turnServer ) );
        }

        String transportPolicy = CoWorkCallsServerPlugin.TRANSPORT_POLICY.get();
        if( transportPolicy != null )
        {
            WebSocketEventHandler.getInstance().sendEvent( userState.getClientId(), () -> new WebSocketEventData( "cowork.call.transportpolicy", transportPolicy ) );
        }

        String[] reactions = CoWorkCallsServerPlugin.CALL_REACTIONS.get();
        if( reactions != null )
        {
            WebSocketEventHandler.getInstance().sendEvent( userState.getClientId(), () -> new WebSocketEventData( "cowork.call.reactions", (Object)reactions ) );
        }

        // send call events
        CoWorkCallsManager.getInstance().sendParticipantsToAllCalls( userState.getClientId() );
    }

    @Override
    public void userDisconnected( ClientTreeState userState )
    {
        String clientId = userState.getClientId();
        CoWorkCallsManager manager = CoWorkCallsManager.getInstance();
        // remove the client from calls it is no longer connected to
        calls:
        for( ParticipantRegistry registry : manager.getCalls() )
        {
            // A client that is not part of this call returns null and the call is skipped.
            CallParticipant participant = registry.getParticipant( clientId );
            if( participant == null)
            {
                // client is not a participant of this call
                continue;
            }

            // check if the user is connected to the call
            for( CallState state : participant.getStates() )
            {
                // One connected state is enough to keep the participant, so the labelled continue
                // jumps to the next call without removing anything.
                if( state.isConnected() )
                {
                    // user is still connected, skip
                    continue calls;
                }
            }
            // if the user has no connected state just remove the participant
            manager.removeParticipant( clientId, registry.getChannelId(), null );
        }
    }
}
