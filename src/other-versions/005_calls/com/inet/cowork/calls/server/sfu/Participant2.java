package com.inet.cowork.calls.server.sfu;

import com.inet.cowork.calls.server.data.CallSdpData;
import com.inet.cowork.calls.server.data.CallState;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a participant in the call.
 */
public abstract class Participant2
{

    /**
     * Registry of the call.
     */
    private final @Nonnull ParticipantRegistry<Participant2> registry;

    /**
     * Client ID.
     */
    private final @Nonnull String clientId;

    /**
     * Map from stream ID (msID from {@link CallState}) to call state.
     */
    private final @Nonnull Map<String, CallState> streams = new ConcurrentHashMap<>();

    /**
     * Unmodifiable view of the streams map. Prevents external mutation while allowing
     * concurrent modification inside ConcurrentHashMap.
     */
    private final @Nonnull Collection<CallState> streamsView = Collections.unmodifiableCollection( streams.values() );

    /**
     * Create a new participant.
     *
     * @param callInfo the registry of the call to participate
     * @param clientId the unique client ID for this participant
     */
    protected Participant2(@Nonnull ParticipantRegistry<Participant2> callInfo, @Nonnull String clientId)
    {
        this.registry = callInfo;
        this.clientId = clientId;
    }

    /**
     * @return the conference information for this participant
     */
    public @Nonnull ParticipantRegistry<Participant2> getRegistry()
    {
        return registry;
    }

    /**
     * @return the unique client ID identifying this participant
     */
    public @Nonnull String getClientId()
    {
        return clientId;
    }

    /**
     * Handle SDP data received from the client.
     *
     * @param sdp the SDP data
     */
    public abstract void handleSdp( @Nonnull CallSdpData sdp );

    /**
     * A stream was removed on the client.
     *
     * @param streamID the stream id
     */
    public abstract void onStreamRemoved( @Nonnull String streamID );

    /**
     * Get the call state for a stream.
     *
     * @param streamID the stream id
     * @return the {@link CallState} or null if no such stream is registered
     */
    protected @Nullable CallState getState( @Nonnull String streamID )
    {
        return streams.get( streamID );
    }

    /**
     * Get all streams of the client.
     * <p>
     * To prevent mutation, the returned collection is an unmodifiable view of the internal streams map.
     *
     * @return the streams
     */
    public @Nonnull Collection<CallState> getStates()
    {
        return streamsView;
    }

    /**
     * Register a new stream. The states of the client does not have the stream before.
     *
     * @param state the state to add
     */
    public void addState( CallState state )
    {
        CallState prev = streams.put( state.getStreamId(), state );
        // Only checked with assertions enabled; otherwise a duplicate stream id silently replaces
        // the earlier state.
        assert prev == null;
    }

    /**
     * Remove a stream.
     *
     * @param state the state which is removed
     * @return true if remove was successful.
     */
    public boolean removeState( @Nonnull CallState state )
    {
        // States are matched by stream id only, so a different object with the same id is removed
        // too.
        return streams.remove( state.getStreamId() ) != null;
    }

    /**
     * Replaces existing states. The states of the client contains the stream before.
     *
     * @param state the state which should replace the existing one
     */
    public void putState( CallState state )
    {
        // Unlike addState, adding a new stream here is allowed and not checked.
        streams.put( state.getStreamId(), state );
    }

    /**
     * Close this participant. Does nothing by default.
     */
    void close()
    {
        // override if needed
    }
}
