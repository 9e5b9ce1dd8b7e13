package com.inet.cowork.calls.server.sfu;

import com.inet.cowork.calls.server.data.CallEvent;
import com.inet.cowork.calls.server.data.CallState;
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
 * Keeps track of all participants, streams of a channel and other relevant call data.
 *
 * @param <PARTICIPANT> the type of participant for the actual SFU implementation.
 */
public abstract class ParticipantRegistry<PARTICIPANT extends Participant2>
{

    /**
     * Immutable channel identifier.
     */
    private final @Nonnull GUID channelId;

    /**
     * Map from client ID to participant.
     */
    private final @Nonnull ConcurrentHashMap<String, PARTICIPANT> participants = new ConcurrentHashMap<>();

    /**
     * Unmodifiable view of the participants map. Prevents external mutation while allowing
     * concurrent modification inside ConcurrentHashMap.
     */
    private final @Nonnull Collection<PARTICIPANT> participantsView = Collections.unmodifiableCollection( participants.values() );

    /**
     * Unmodifiable view of the participant IDs set.
     */
    private final @Nonnull Set<String> participantIdsView = Collections.unmodifiableSet( participants.keySet() );

    /**
     * Keys are "participantId-streamId" strings, as built by AudioLevelTracker.buildKey.
     */
    private final @Nonnull ConcurrentHashMap<String, Integer> counters = new ConcurrentHashMap<>();

    /**
     * Holds the same key format as counters; removeParticipant purges both by prefix.
     */
    private final @Nonnull CopyOnWriteArrayList<String> queue = new CopyOnWriteArrayList<>();

    private final @Nonnull CopyOnWriteArrayList<CallEvent> events = new CopyOnWriteArrayList<>();

    /**
     * Creates a new registry for the specified channel.
     *
     * @param channelId the channel identifier, must not be null
     */
    public ParticipantRegistry(@Nonnull GUID channelId)
    {
        this.channelId = channelId;
    }

    /**
     * @return the channel identifier this registry belongs to, never null
     */
    public @Nonnull GUID getChannelId()
    {
        return channelId;
    }

    /**
     * Returns the participant registered for the given client ID, creating it via
     * {@link #createParticipant(String, boolean)} if it does not exist yet. If multiple threads
     * call this method with the same {@code clientId} concurrently, only one participant
     * instance is created; all callers receive the same instance.
     *
     * @param clientId the unique client ID, must not be null
     * @param isListener the listener flag passed to {@link #createParticipant(String, boolean)}
     * @return the existing or newly created participant, never null
     */
    public @Nonnull PARTICIPANT getOrCreateParticipant( @Nonnull String clientId, boolean isListener )
    {
        // The creation function runs atomically inside computeIfAbsent, so createParticipant must
        // not touch this map.
        return participants.computeIfAbsent( clientId, id -> createParticipant( id, isListener ) );
    }

    /**
     * Creates a new participant instance. Subclasses implement this to instantiate
     * the concrete participant type.
     * <p>
     * This method is called by {@link #getOrCreateParticipant(String, boolean)}.
     *
     * @param clientId the unique client ID
     * @param isListener true if the participant is a listener only
     * @return a new participant, never null
     */
    protected abstract @Nonnull PARTICIPANT createParticipant( @Nonnull String clientId, boolean isListener );

    /**
     * Returns the participant registered for the given client ID, or null
     * if no such participant exists in this registry.
     *
     * @param clientId the unique client ID, must not be null
     * @return the participant, or null if not found
     */
    public @Nullable Participant2 getParticipant( @Nonnull String clientId )
    {
        return participants.get( clientId );
    }

    /**
     * Checks whether a participant with the given client ID is currently
     * registered in this conference.
     *
     * @param clientId the unique client ID, must not be null
     * @return true if the participant exists, false otherwise
     */
    public boolean hasParticipant( @Nonnull String clientId )
    {
        return participants.containsKey( clientId );
    }

    /**
     * Returns a set containing all call states across all participants.
     * The returned set is a new HashSet; modifications do not affect
     * the internal state.
     *
     * @return the aggregated set of call states, never null
     */
    public Set<CallState> getCallStates()
    {
        HashSet<CallState> set = new HashSet<>();
        // Weakly consistent iteration; participants joining or leaving meanwhile may or may not be
        // included.
        for( Participant2 participant : participants.values() )
        {
            set.addAll( participant.getStates() );
        }
        return set;
    }

    /**
     * Returns an unmodifiable view of all participants in this conference.
     * Modifications to the returned collection are not allowed (UnsupportedOperationException).
     * Thread-safe for reading due to ConcurrentHashMap backing.
     *
     * @return an unmodifiable view of all registered participants, never null
     */
    public @Nonnull Collection<PARTICIPANT> getParticipants()
    {
        return participantsView;
    }

    /**
     * Returns an unmodifiable view of the client IDs of all participants in this conference.
     * Modifications to the returned set are not allowed (UnsupportedOperationException).
     * Thread-safe for reading due to ConcurrentHashMap backing.
     *
     * @return an unmodifiable view of all client IDs, never null (may be empty)
     */
    public @Nonnull Set<String> getParticipantIds()
    {
        return participantIdsView;
    }

    /**
     * Removes and closes a participant from this conference. The counters and queue entries
     * of the participant's streams are removed as well. After successful removal, the
     * participant is closed via {@link Participant2#close()}.
     * <p>
     * Thread-safe against concurrent modifications to the participants map.
     *
     * @param clientId the unique client ID, must not be null
     * @return true if the participant was removed and closed, false if not found
     */
    public boolean removeParticipant( @Nonnull String clientId )
    {
        // The trailing dash keeps client "a" from matching keys of client "ab".
        String keyPrefix = AudioLevelTracker.buildKey( clientId, "" );
        // Counters and queue are cleared even when the participant is unknown.
        Iterator<String> it = counters.keySet().iterator();
        while( it.hasNext() )
        {
            if( it.next().startsWith( keyPrefix ) )
            {
                it.remove();
            }
        }
        // Removing while iterating is allowed because the loop walks a snapshot of the
        // copy-on-write list.
        for( String key : queue )
        {
            if( key.startsWith( keyPrefix ) )
            {
                queue.remove( key );
            }
        }

        // The participant leaves the map before close(), so concurrent lookups no longer find a
        // closing participant.
        Participant2 participant = participants.remove( clientId );
        if( participant == null )
        {
            return false;
        }

        participant.close();
        return true;
    }

    /**
     * Closes all participants and removes them from this registry.
     * <p>
     * Thread-safe against concurrent modifications to the participants map.
     */
    public void close()
    {
        // Participants added while this loop runs may survive it; counters, queue and events are
        // left untouched.
        Iterator<PARTICIPANT> it = participants.values().iterator();
        while( it.hasNext() )
        {
            PARTICIPANT participant = it.next();
            participant.close();
            it.remove();
        }
    }

    /**
     * Returns the mutable counters map.
     * The map is thread-safe and supports concurrent modifications.
     * <p>
     * Return value is never null and always reference the same map instance for all time.
     *
     * @return the mutable counters map, never null
     */
    public @Nonnull Map<String, Integer> getCounters()
    {
        return counters;
    }

    /**
     * Returns the mutable queue of stream keys (participantId-streamId).
     * This queue is thread-safe with CopyOnWriteArrayList semantics.
     * <p>
     * Return value is never null and always reference the same list instance for all time.
     *
     * @return the mutable queue, never null
     */
    public @Nonnull List<String> getQueue()
    {
        return queue;
    }

    /**
     * Returns the mutable list of call events. The list is thread-safe with
     * CopyOnWriteArrayList semantics.
     * <p>
     * Return value is never null and always reference the same list instance for all time.
     *
     * @return the mutable list of call events, never null
     */
    public @Nonnull List<CallEvent> getEvents()
    {
        return events;
    }
}
