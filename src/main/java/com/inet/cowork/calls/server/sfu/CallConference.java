package com.inet.cowork.calls.server.sfu;

import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.data.CallStatsData;
import com.inet.id.GUID;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A conference in a channel with its participants.
 */
public abstract class CallConference<PARTICIPANT extends Participant2> {

  @Nonnull
  private final GUID channelId;

  @Nonnull
  private final ConcurrentHashMap<String, PARTICIPANT> participants = new ConcurrentHashMap<>();

  @Nonnull
  private final Collection<PARTICIPANT> participantsView = Collections.unmodifiableCollection( participants.values() );

  @Nonnull
  private final Set<String> participantIds = Collections.unmodifiableSet( participants.keySet() );

  /**
   * Pending values per stream key.
   */
  @Nonnull
  private final ConcurrentHashMap<String, Integer> audioLevels = new ConcurrentHashMap<>();

  /**
   * Ordered list of pending stream keys.
   */
  @Nonnull
  private final CopyOnWriteArrayList<String> speakers = new CopyOnWriteArrayList<>();

  /**
   * These are the Stream Status Entries.
   */
  @Nonnull
  private final CopyOnWriteArrayList<CallStatsData> handUps = new CopyOnWriteArrayList<>();

  /**
   * Create a new conference room.
   * 
   * @param channelId the channel
   */
  public CallConference( @Nonnull GUID channelId ) {
    this.channelId = channelId;
  }

  /**
   * Get the channel Id.
   * 
   * @return the channelId
   */
  @Nonnull
  public GUID getChannelId() {
    return channelId;
  }

  /**
   * Get a participant, create it if none exists.
   * 
   * @param clientId the id of the client
   * @param persistent flag given to a newly created participant
   * @return the existing or new participant
   */
  @Nonnull
  public PARTICIPANT getOrCreateParticipant( @Nonnull String clientId, boolean persistent ) {
    // computeIfAbsent creates at most one participant per client id, even under concurrent calls,
    // and the flag applies only when a new one is created.
    return participants.computeIfAbsent( clientId, key -> this.createParticipant( clientId, persistent ) );
  }

  /**
   * Create a new participant.
   * 
   * @param clientId the client id
   * @param persistent flag for the new participant
   * @return the participant
   */
  @Nonnull
  protected abstract PARTICIPANT createParticipant( @Nonnull String clientId, boolean persistent );

  /**
   * Get a participant.
   * 
   * @param clientId the id of the clients
   * @return the participant or null
   */
  @Nullable
  public Participant2 getParticipant( @Nonnull String clientId ) {
    return participants.get( clientId );
  }

  /**
   * Checks if a client is in the conference.
   * 
   * @param clientId the id of the client
   * @return true if the conference contains this client.
   */
  public boolean hasParticipant( @Nonnull String clientId ) {
    return participants.containsKey( clientId );
  }

  /**
   * All currently existing states.
   * 
   * @return the active states
   */
  public Set<CallState> getCallStates() {
    // The set is a fresh copy merged from all participants, so callers may change it freely.
    Set<CallState> states = new HashSet<>();
    for( Participant2 participant : participants.values() ) {
      states.addAll( participant.getStates() );
    }
    return states;
  }

  /**
   * Get all participants.
   * 
   * @return the participants
   */
  @Nonnull
  public Collection<PARTICIPANT> getParticipants() {
    // This is a live read-only view that follows later joins and removals.
    return participantsView;
  }

  /**
   * Get active participant ids.
   * 
   * @return the dynamic list of participants
   */
  @Nonnull
  public Set<String> getParticipantIds() {
    return participantIds;
  }

  /**
   * Remove a participant out of the call.
   * 
   * @param clientId the id of the client
   * @return true if the participant was part of this conference
   */
  public boolean removeParticipant( @Nonnull String clientId ) {
    // The prefix is "clientId-", so every key built by createKey for this client is matched. A
    // client id that is itself a prefix followed by "-" would also match.
    String prefix = BandwidthEstimator.createKey( clientId, "" );
    for( Iterator<String> it = audioLevels.keySet().iterator(); it.hasNext(); ) {
      String key = it.next();
      if( key.startsWith( prefix ) ) {
        it.remove();
      }
    }
    // Iterating a CopyOnWriteArrayList runs over a snapshot, so removing entries inside the loop
    // is allowed.
    for( String key : speakers ) {
      if( key.startsWith( prefix ) ) {
        speakers.remove( key );
      }
    }
    // Pending entries are cleared before the membership lookup, so they are removed even if the
    // client was not a participant.
    Participant2 participant = participants.remove( clientId );
    if( participant == null ) {
      return false;
    }
    participant.close();
    return true;
  }

  /**
   * Close and release everything in here.
   */
  public void close() {
    // Each participant is closed before its entry leaves the map; the pending data and stream
    // statistics are left as they are.
    for( Iterator<PARTICIPANT> it = participants.values().iterator(); it.hasNext(); ) {
      PARTICIPANT participant = it.next();
      participant.close();
      it.remove();
    }
  }

  /**
   * Get the pending values.
   * 
   * @return map of keys ({@link BandwidthEstimator#createKey(String, String)}) and values
   */
  @Nonnull
  public Map<String, Integer> getAudioLevels() {
    // Returns the live mutable map, so callers share and change the conference state directly.
    return audioLevels;
  }

  /**
   * Get the pending keys.
   * 
   * @return the ordered list of pending keys.
   */
  @Nonnull
  public List<String> getSpeakers() {
    return speakers;
  }

  /**
   * Get the stream statistics.
   * 
   * @return the stream status entries
   */
  @Nonnull
  public List<CallStatsData> getHandUps() {
    return handUps;
  }
}
