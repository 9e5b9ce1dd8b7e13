/*
 * A conference participant that handles its SDP data and ICE candidates by passing them, keyed by
 * its client id, to CoWorkCallsManager.PersistenceEvent instead of processing them itself.
 */
package com.inet.cowork.calls.server.sfu;

import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallSdpData;

import javax.annotation.Nonnull;

public class CallClientImpl extends Participant2 {

    public CallClientImpl(@Nonnull ClientRegistryImpl clientRegistry, @Nonnull String clientId) {
        super(clientRegistry, clientId);
    }

    @Override
    public void handleSdp(@Nonnull CallSdpData data) {
        CoWorkCallsManager.PersistenceEvent.sendSdp(getClientId(), data, false);
    }

    @Override
    public void addIceCandidate(@Nonnull String candidate) {
        // The candidate also carries the channel id of the participant's conference, so
        // getConference() must return that conference when this is called.
        CoWorkCallsManager.PersistenceEvent.sendICECandidate(getConference().getChannelId(), getClientId(), candidate);
    }
}
