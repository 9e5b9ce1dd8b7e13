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
 * A participant of a conference.
 */
public abstract class Participant
{
  @Nonnull
  private final Conference<Participant> conference;

  @Nonnull
  private final String clientId;

  @Nonnull
  private final Map<String, CallState> states = new ConcurrentHashMap<>();

  @Nonnull
  private final Collection<CallState> statesView = Collections.unmodifiableCollection( states.values() );

  /**
   * Create a new participant
   * 
   * @param conference of this participant
   * @param clientId id of the client
   */
  protected Participant( @Nonnull Conference<Participant> conference, @Nonnull String clientId )
  {
    this.conference = conference;
    this.clientId = clientId;
  }

  /**
   * Get the conference of this participant
   * 
   * @return the conference
   */
  public @Nonnull Conference<Participant> getConference()
  {
    return conference;
  }

  /**
   * Get the client id
   * 
   * @return the clientId
   */
  public @Nonnull String getClientId()
  {
    return clientId;
  }

  /**
   * Update to a new sdp object.
   *
   * @param data new data
   */
  public abstract void updateSdp( @Nonnull CallSdpData data );

  /**
   * Remove a stream from this client.
   * 
   * @param msid id of the stream
   */
  public abstract void removeStream( @Nonnull String msid );

  /**
   * Get a state.
   * 
   * @param streamId id of the state
   * @return the state or null
   */
  protected @Nullable
  CallState getState( @Nonnull String streamId )
  {
    return states.get( streamId );
  }

  /**
   * Get a live view of all states.
   *
   * @return a live view
   */
  public @Nonnull Collection<CallState> getStates()
  {
    return statesView;
  }

  /**
   * Add a state that does not exists yet.
   * 
   * @param state the state to add
   */
  public void addState( CallState state )
  {
    // Keyed by stream id, so a client has at most one state per stream.
    CallState remove = states.put( state.getStreamId(), state );
    // Only checked with assertions enabled; otherwise an existing state is replaced like putState
    // does.
    assert remove == null;
  }

  /**
   * Remove an existing state.
   * 
   * @param state the state to remove
   * @return true if was removed
   */
  public boolean removeState( @Nonnull CallState state )
  {
    // Removal goes by stream id only, so any state with the same stream id is removed.
    return states.remove( state.getStreamId() ) != null;
  }

  /**
   * Add or change a state.
   * 
   * @param state the new or changed state
   */
  public void putState( CallState state )
  {
    states.put( state.getStreamId(), state );
  }

  /**
   * Close and cleanup this participant.
   */
  /* package */ void close()
  {
    // may be implemented by subclasses
  }

}
