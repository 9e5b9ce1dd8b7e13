/*
 * A CallConference for one channel whose participants are created as CallClientImpl instances
 * bound to this registry.
 */
package com.inet.cowork.calls.server.sfu;

import com.inet.id.GUID;

import javax.annotation.Nonnull;

public class ClientRegistryImpl extends CallConference {

    public ClientRegistryImpl(@Nonnull GUID channelId) {
        super(channelId);
    }

    @Nonnull
    protected CallClientImpl newClient(@Nonnull String clientId, boolean persistent) {
        return new CallClientImpl(this, clientId);
    }

    @Nonnull
    @Override
    protected Participant2 createParticipant(@Nonnull String clientId, boolean persistent) {
        // Creation goes through newClient, so a subclass that overrides newClient also changes
        // what createParticipant returns.
        return newClient(clientId, persistent);
    }
}
