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
 * A client of the sfu server.
 */
public abstract class Participant2 {

  @Nonnull
  private final CallConference<Participant2> conference;

  @Nonnull
  private final String clientId;

  /**
   * Id of stream to their {@link CallState}
   */
  @Nonnull
  private final Map<String, CallState> states = new ConcurrentHashMap<>();

  /**
   * A live read-only view of the map's values, also returned by getStates.
   */
  @Nonnull
  private final Collection<CallState> statesView = Collections.unmodifiableCollection( states.values() );

  /**
   * Constructor.
   * 
   * @param conference the call
   * @param clientId clients ID
   */
  protected Participant2( @Nonnull CallConference<Participant2> conference, @Nonnull String clientId ) {
    this.conference = conference;
    this.clientId = clientId;
  }

  /**
   * @return the conference
   */
  @Nonnull
  public CallConference<Participant2> getConference() {
    return conference;
  }

  /**
   * @return the clientId
   */
  @Nonnull
  public String getClientId() {
    return clientId;
  }

  /**
   * Handle SDP data of the client.
   * 
   * @param sdpData the parsed sdp data
   */
  public abstract void handleSdp( @Nonnull CallSdpData sdpData );

  /**
   * Add an ICE candidate of the client.
   * 
   * @param candidate the ICE candidate line
   */
  public abstract void addIceCandidate( @Nonnull String candidate );

  /**
   * Get a state received from another client.
   * 
   * @param streamId the id of the track to get it
   * @return the state
   */
  @Nullable
  protected CallState getState( @Nonnull String streamId ) {
    return states.get( streamId );
  }

  /**
   * All states we know from this peer.
   * 
   * @return the states
   */
  @Nonnull
  public Collection<CallState> getStates() {
    return statesView;
  }

  /**
   * Add a new state we received from the participant.
   * 
   * @param state to be added
   */
  public void addState( CallState state ) {
    // A stream id must be new; the assert only checks this when assertions are enabled, and
    // otherwise the old state is replaced silently.
    CallState old = states.put( state.getStreamId(), state );
    assert old == null;
  }

  /**
   * Remove a state.
   * 
   * @param state to be removed
   * @return true if there was a value associated with.
   */
  public boolean removeState( @Nonnull CallState state ) {
    // Removal is by stream id, so any state stored under that id is removed, even a different
    // instance.
    return states.remove( state.getStreamId() ) != null;
  }

  /**
   * Put a state to indicate the current state.
   * 
   * @param callState the state
   */
  public void putState( CallState callState ) {
    // Unlike addState, an existing state for the same stream id is expected and replaced.
    states.put( callState.getStreamId(), callState );
  }

  /**
   * Close and release hold resources.
   */
  void close() {
    // for inheritance.
  }

}
