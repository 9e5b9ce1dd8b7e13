package com.inet.cowork.calls.server.sfu;

import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.data.ConferenceEvent;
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
 * A conference is a collection of participants in a channel and holds client to
 * client communnication information.
 */
public abstract class Conference<PARTICIPANT extends Participant>
{
  @Nonnull
  private final GUID channelId;

  @Nonnull
  private final ConcurrentHashMap<String, PARTICIPANT> participants = new ConcurrentHashMap<>();

  @Nonnull
  private final Collection<PARTICIPANT> participantView = Collections.unmodifiableCollection( participants.values() );

  @Nonnull
  private final Set<String> participantIds = Collections.unmodifiableSet( participants.keySet() );

  /**
   * Count of packets received or send, key is the result of
   * {@link AudioLevelTracker#makeKey(String, String)}.
   */
  @Nonnull
  private final ConcurrentHashMap<String, Integer> counts = new ConcurrentHashMap<>();

  /**
   * List of of key in {@link #counts}, where the count was not zero last time.
   */
  @Nonnull
  private final CopyOnWriteArrayList<String> pendingIds = new CopyOnWriteArrayList<>();

  /**
   * List of events that wait for notify the clients.
   */
  @Nonnull
  private final CopyOnWriteArrayList<ConferenceEvent> pendingEvents = new CopyOnWriteArrayList<>();

  /**
   * Create a new conference
   * 
   * @param channelId of this conference
   */
  public Conference( @Nonnull GUID channelId )
  {
    this.channelId = channelId;
  }

  /**
   * Get the channel id
   * 
   * @return the channelId
   */
  public @Nonnull GUID getChannelId()
  {
    return channelId;
  }

  /**
   * Get a participant or create a new one.
   * 
   * @param clientId the client id
   * @return the participant
   */
  public @Nonnull
  PARTICIPANT getOrCreateParticipant( @Nonnull String clientId, boolean mediaWebSocket )
  {
    // Atomic per client id, so concurrent joins create a single participant.
    return participants.computeIfAbsent( clientId, c -> createParticipant( c, mediaWebSocket ) );
  }

  /**
   * Create a participants.
   * <p>
   * Override this method if you want to use a different type of participant.
   * 
   * @param clientId the client id
   * @param mediaWebSocket true if the call has a media websocket connection
   * @return the participants
   */
  protected abstract @Nonnull
  PARTICIPANT createParticipant( @Nonnull String clientId, boolean mediaWebSocket );

  /**
   * Get a participant of null if it does not exists.
   * 
   * @param clientId the client id
   * @return the {@link Participant} record or null
   */
  public @Nullable
  com.inet.cowork.calls.server.sfu.Participant getParticipant( @Nonnull String clientId )
  {
    return participants.get( clientId );
  }

  /**
   * Check if a participant exists
   * 
   * @param clientId the client id
   * @return true if exists
   */
  public boolean hasParticipant( @Nonnull String clientId )
  {
    return participants.containsKey( clientId );
  }

  /**
   * Get a copy of all active streams.
   * 
   * @return the streams
   */
  public Set<CallState> getCallStates()
  {
    HashSet<CallState> result = new HashSet<>();
    for( com.inet.cowork.calls.server.sfu.Participant participant : participants.values() )
    {
      result.addAll( participant.getStates() );
    }
    return result;
  }

  /**
   * Get a live view of all parcitipants. This {@link Collection} is immutable,
   * but its content may change when participants leave or join.
   * 
   * @return a view to all users in this call
   */
  public @Nonnull
  Collection<PARTICIPANT> getParticipants()
  {
    return participantView;
  }

  /**
   * Get a live view onto the ids of all participants. This {@link Set} is
   * immutable, but its content may change when participants join or leave.
   * 
   * @return all current participant ids
   */
  public @Nonnull
  Set<String> getParticipantIds()
  {
    return participantIds;
  }

  /**
   * Remove a participant from this conference.
   * 
   * @param clientId the client id of the participant to remove
   * @return true if the participant was removed, false if it could not be found
   */
  public boolean removeParticipant( @Nonnull String clientId )
  {
    // A prefix of "clientId-" matches all stream keys of this client, but also those of any client
    // id that starts with this id followed by "-".
    String key = AudioLevelTracker.makeKey( clientId, "" );
    for( Iterator<String> iterator = counts.keySet().iterator(); iterator.hasNext(); )
    {
      String k = iterator.next();
      if( k.startsWith( key ) )
      {
        iterator.remove();
      }
    }
    // The copy-on-write list iterates over a snapshot, so removing entries inside the loop is
    // allowed.
    for( String entry : pendingIds )
    {
      if( entry.startsWith( key ) )
      {
        pendingIds.remove( entry );
      }
    }
    // Counters are cleared before the participant is removed and closed.
    Participant participant = participants.remove( clientId );
    if( participant != null )
    {
      participant.close();
      return true;
    }
    return false;
  }

  /**
   * Close this conference and let all participants leave.
   */
  public void close()
  {
    // Each participant is closed before it is removed from the map.
    for( Iterator<PARTICIPANT> iterator = participants.values().iterator(); iterator.hasNext(); )
    {
      iterator.next().close();
      iterator.remove();
    }
  }

  /**
   * Get a thread safe updateable list of counters. Each key is the result of
   * {@link AudioLevelTracker#makeKey(String, String)}, the value is the count of packets
   * received or send for this stream.
   * 
   * @return the counters map
   */
  public @Nonnull Map<String, Integer> getCounts()
  {
    return counts;
  }

  /**
   * Get a thread safe updateable list of keys in {@link #getCounts()}, where
   * the count was not zero last time.
   * 
   * @return the pending ids
   */
  public @Nonnull List<String> getPendingIds()
  {
    return pendingIds;
  }

  /**
   * Get a list of pending events that should be se to all clients.
   * 
   * @return the events
   */
  public @Nonnull List<ConferenceEvent> getPendingEvents()
  {
    return pendingEvents;
  }

}
