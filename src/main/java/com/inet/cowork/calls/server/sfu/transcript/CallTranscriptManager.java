/*
 * Keeps one TranscriptSession per call channel in a concurrent map and turns call lifecycle
 * callbacks into transcript activity; the singleton registers itself as a CoWorkCallsManager
 * listener on first getInstance. Starting a transcript checks TranscriptionService settings, finds
 * the live conference, creates the session with putIfAbsent, starts audio capture for every
 * non-screen stream and broadcasts the state over websockets. Ending removes the session, adds a
 * stop segment, finishes it and broadcasts again. Joins, leaves and screen shares become system
 * segments. Reactions are batched per channel and user on one daemon scheduler and flushed 1 s
 * after the last one, or when the call ends.
 */
package com.inet.cowork.calls.server.sfu.transcript;

import com.inet.cowork.calls.server.CoWorkCallsListener;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.data.TranscriptSegment;
import com.inet.cowork.calls.server.data.TranscriptionStateData;
import com.inet.cowork.calls.server.sfu.AudioLevelTracker;
import com.inet.cowork.calls.server.sfu.CallConference;
import com.inet.cowork.calls.server.sfu.Participant2;
import com.inet.cowork.calls.server.sfu.SfuCall;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages real-time transcription sessions for all active calls and acts as the listener
 * bridge between {@link CoWorkCallsManager} and {@link TranscriptSession}.
 *
 * <p>This manager performs the following responsibilities:</p>
 * <ul>
 *   <li>Start and stop transcription per channel.</li>
 *   <li>Map call participants to audio-level keys so their streams are captured.</li>
 *   <li>Send the current transcription state to newly connected clients.</li>
 *   <li>Forward call lifecycle events as system segments in the open transcript.</li>
 *   <li>Batch consecutive emoji reactions from the same user into a single debounced
 *       segment so rapid reactions do not flood the transcript view.</li>
 * </ul>
 *
 * <p>A singleton instance is obtained via {@link #getInstance()}.</p>
 */
public class CallTranscriptManager implements CoWorkCallsListener {

  /**
   * Uses the same logger category as TranscriptionApiClient.
   */
  private static final Logger LOGGER = LogManager.getLogger("CoWork Transcript");

  /** Runs the debounced reaction flushes on a daemon thread. */
  private static final ScheduledExecutorService debounceExecutor =
      Executors.newSingleThreadScheduledExecutor( r -> {
        // One thread runs every flush, so flushes never run in parallel; the daemon flag keeps
        // this thread from holding the JVM open.
        Thread t = new Thread( r, "CoWork-Transcript-Reaction-Debounce" );
        t.setDaemon( true );
        return t;
      } );

  /**
   * An entry here is the only thing that makes a channel count as transcribing. Callbacks and the
   * debounce thread reach it concurrently, so creation relies on putIfAbsent and ending relies on
   * remove.
   */
  @Nonnull
  private final ConcurrentHashMap<GUID, TranscriptSession> sessions = new ConcurrentHashMap<>();

  /** Pending reaction batches keyed by channelId + userId. */
  private final ConcurrentHashMap<ReactionKey, ReactionBatch> pendingReactions = new ConcurrentHashMap<>();

  /**
   * Read and written only inside the synchronized getInstance.
   */
  private static CallTranscriptManager instance;

  @Override
  public void callStarted( @Nonnull final GUID channelId ) {
    // Calls start automatically only in always-on mode. The persistence start event is sent only
    // for SFU channels, because isSfuChannel is passed as sendStartEvent.
    if (!TranscriptionService.getInstance().isAlwaysOn()) {
      return;
    }
    startTranscriptionInternal( channelId, isSfuChannel( channelId ), null );
  }

  @Override
  public void participantJoined( @Nonnull final GUID channelId, @Nonnull final CallState participant ) {
    // The three settings and state events go to every joining client, whether or not a session
    // exists.
    boolean enabledFeature = TranscriptionService.getInstance().isEnabled();
    WebSocketEventHandler.getInstance().sendEvent( participant.getClientId(),
                                                   () -> new WebSocketEventData( "cowork.call.transcription.enabled",
                                                                                 enabledFeature ) );
    String currentMode = TranscriptionService.getInstance().getMode();
    WebSocketEventHandler.getInstance().sendEvent( participant.getClientId(),
                                                   () -> new WebSocketEventData( "cowork.call.transcription.mode",
                                                                                 currentMode ) );

    boolean transcribing = getInstance().isTranscribing( channelId );
    WebSocketEventHandler.getInstance().sendEvent( participant.getClientId(),
                                                   () -> new WebSocketEventData( "cowork.call.transcription.state",
                                                                                 new TranscriptionStateData( channelId,
                                                                                                             transcribing ) ) );
    TranscriptSession session = sessions.get( channelId );
    // Without a session, the join produces no segment and no capture.
    if (session == null) {
      return;
    }

    sendTranscriptionState( participant.getClientId(), channelId, true );

    // May be null when no user account is found; it is passed into segments as is.
    String displayName = getDisplayName( participant.getUserId() );

    // Screen streams are only logged as events; no audio capture is started for them.
    if (participant.isScreen()) {
      session.addSystemSegment( "cowork.calls.transcript.event.screen.started", false, displayName );
      return;
    }

    // Send existing transcript history to the newly joining client
    List<TranscriptSegment> history = session.getSegments();
    // An empty history sends no event.
    if (!history.isEmpty()) {
      WebSocketEventHandler.getInstance().sendEvent( participant.getClientId(),
                                                     () -> new WebSocketEventData(
                                                             "cowork.call.transcript.history", history ) );
    }

    session.addSystemSegment( "cowork.calls.transcript.event.participant.joined", false, displayName );
    // The capture key comes from the client id and stream id. stopCapture in participantLeft and
    // registerParticipants build it the same way, so the three must stay in step.
    session.startCapture( AudioLevelTracker.makeKey( participant.getClientId(), participant.getStreamId() ),
                          displayName, participant.getUserId() );
  }

  @Override
  public void participantLeft( @Nonnull final GUID channelId, @Nonnull final CallState participant ) {
    TranscriptSession session = sessions.get( channelId );
    if (session == null) {
      return;
    }

    String displayName = getDisplayName( participant.getUserId() );

    // Mirrors the join path: screen streams only log an event and have no capture to stop.
    if (participant.isScreen()) {
      session.addSystemSegment( "cowork.calls.transcript.event.screen.stopped", false, displayName );
      return;
    }

    session.addSystemSegment( "cowork.calls.transcript.event.participant.left", false, displayName );
    session.stopCapture( AudioLevelTracker.makeKey( participant.getClientId(), participant.getStreamId() ) );
  }

  @Override
  public void callEnded( @Nonnull final GUID channelId ) {
    // Reactions are flushed while the session is still in the map; once endTranscription removes
    // it, flushReactions would find no session and drop them.
    flushChannelReactions( channelId );
    // deleteOnClose is true here, but endTranscription only deletes when the channel is still
    // found as an SfuCall.
    endTranscription( channelId, true, isSfuChannel( channelId ), null );
  }

  @Nullable
  public TranscriptSession getSession( @Nonnull final GUID channelId ) {
    return sessions.get( channelId );
  }

  /**
   * Does nothing when the channel has no session.
   */
  public void publishEvent( @Nonnull final GUID channelId,
                           @Nonnull final String localizedKey,
                           @Nullable final String... params ) {
    TranscriptSession session = sessions.get( channelId );
    if (session != null) {
      session.addSystemSegment( localizedKey, true, params );
    }
  }

  /**
   * Schedules a reaction to be batched and flushed after a short debounce window.
   * If multiple reactions arrive within the window from the same user, they are
   * merged into a single segment.
   *
   * @param channelId   the call channel id
   * @param userId      the user who sent the reaction
   * @param displayName the display name of the user
   * @param emojiText   the emoji text of the reaction
   */
  public void scheduleReaction( @Nonnull final GUID channelId, @Nullable final GUID userId,
                               @Nonnull final String displayName, @Nonnull final String emojiText ) {
    // A null user cannot form a batch key, so the reaction is published at once without
    // debouncing.
    if (userId == null) {
      publishEvent( channelId, "cowork.calls.transcript.event.reaction",
                    displayName, emojiText );
      return;
    }

    ReactionKey key = new ReactionKey( channelId, userId );
    // computeIfAbsent makes concurrent reactions from the same user share one batch.
    ReactionBatch batch = pendingReactions.computeIfAbsent( key, k -> new ReactionBatch() );

    // Locks on the same monitor as the copy in flushReactions, so a flush never sees a
    // half-updated batch.
    synchronized (batch) {
      // Cancelling and rescheduling restarts the window: reactions at 0, 400 and 900 ms produce
      // one flush at about 1900 ms with count 3.
      batch.cancelFlush();
      batch.addReaction( emojiText );
      // The last reaction's name and emoji win; the full list is kept separately for the summary.
      batch.displayName = displayName;
      batch.emojiText = emojiText;

      batch.flushTask = debounceExecutor.schedule( () -> flushReactions( key ),
                                                    1000, TimeUnit.MILLISECONDS );
    }
  }

  private void flushReactions( final ReactionKey key ) {
    // The batch is removed before reading, so each batch is flushed at most once; a later flush
    // for the same key finds null and returns.
    ReactionBatch batch = pendingReactions.remove( key );
    if (batch == null) {
      return;
    }

    final int count;
    final String displayName;
    final String emojiText;
    final List<String> reactions;
    synchronized (batch) {
      // cancel(false) does not interrupt the flush that is already running when this is called
      // from the scheduled task itself.
      batch.cancelFlush();
      count = batch.count;
      displayName = batch.displayName != null ? batch.displayName : "";
      emojiText = batch.emojiText;
      // The list is copied under the lock so the summary can be formatted outside it.
      reactions = new ArrayList<>( batch.getReactions() );
    }

    // If transcription stopped during the window, the batch is discarded.
    TranscriptSession session = sessions.get( key.channelId );
    if (session == null) {
      return;
    }

    // A single reaction uses the singular event with the emoji; two or more use the plural event
    // with a summary.
    if (count == 1) {
      session.addSystemSegment( "cowork.calls.transcript.event.reaction", true, displayName, emojiText );
    } else {
      String summary = formatReactionSummary( reactions );
      session.addSystemSegment( "cowork.calls.transcript.event.reactions", true,
                                displayName, summary );
    }
  }

  /**
   * Formats a list of reactions into a readable summary like "3× 👍, 2× ❤️, 1× 😂".
   */
  private static String formatReactionSummary( final List<String> reactions ) {
    // LinkedHashMap keeps first-appearance order: [👍, ❤️, 👍] gives "2× 👍, 1× ❤️".
    java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>();
    for (String emoji : reactions) {
      counts.merge( emoji, 1, Integer::sum );
    }
    List<String> parts = new ArrayList<>();
    for (java.util.Map.Entry<String, Integer> e : counts.entrySet()) {
      parts.add( e.getValue() + "× " + e.getKey() );
    }
    return String.join( ", ", parts );
  }

  /**
   * Flushes all pending reaction batches for a channel, e.g. when the call ends.
   */
  private void flushChannelReactions( @Nonnull final GUID channelId ) {
    // Keys are collected first and flushed afterwards, because flushReactions removes entries from
    // the map.
    List<ReactionKey> keys = new ArrayList<>();
    for (ReactionKey key : pendingReactions.keySet()) {
      if (key.channelId.equals( channelId )) {
        keys.add( key );
      }
    }
    for (ReactionKey key : keys) {
      flushReactions( key );
    }
  }

  /**
   * With enabled false, every session is stopped. With enabled true and startExistingChannels, a
   * session is started in each live room that lacks one. Otherwise, sessions are stopped when
   * neither always-on nor manual mode is set.
   */
  public void syncTranscriptionState( final boolean enabled, final boolean startExistingChannels ) {
    if (!enabled) {
      // Keys and values are copied before the map is cleared, so each session can still be
      // finished and its channel broadcast.
      List<GUID> activeChannels = new ArrayList<>( sessions.keySet() );
      List<TranscriptSession> activeSessions = new ArrayList<>( sessions.values() );
      for (GUID channelId : activeChannels) {
        TranscriptSession session = sessions.get( channelId );
        if (session != null) {
          // The stop segment is added while the session is still registered, before finish(false),
          // which requests no deletion. Unlike endTranscription, no persistence stop event is
          // sent.
          session.addSystemSegment( "cowork.calls.transcript.event.transcript.stopped", false );
        }
      }
      sessions.clear();
      for (TranscriptSession session : activeSessions) {
        session.finish( false );
      }
      for (GUID channelId : activeChannels) {
        broadcastTranscriptionState( channelId, false );
      }
      LOGGER.info( "Transcript recording stopped for all active calls" );
      return;
    }

    if (startExistingChannels) {
      for (CallConference<?> channel : CoWorkCallsManager.getInstance().getRooms()) {
        GUID channelId = channel.getChannelId();
        if (sessions.containsKey( channelId )) {
          continue;
        }
        // startTranscriptionInternal still applies its own configuration checks. The start event
        // is persisted only for SFU calls.
        startTranscriptionInternal( channelId, channel instanceof SfuCall, null );
      }
    } else if (!TranscriptionService.getInstance().isAlwaysOn() && !TranscriptionService.getInstance().isManual()) {
      // With transcription enabled but neither auto nor manual start allowed, running sessions
      // are stopped, just as when disabled.
      List<GUID> activeChannels = new ArrayList<>( sessions.keySet() );
      List<TranscriptSession> activeSessions = new ArrayList<>( sessions.values() );
      for (GUID channelId : activeChannels) {
        TranscriptSession session = sessions.get( channelId );
        if (session != null) {
          session.addSystemSegment( "cowork.calls.transcript.event.transcript.stopped", false );
        }
      }
      sessions.clear();
      for (TranscriptSession session : activeSessions) {
        session.finish( false );
      }
      for (GUID channelId : activeChannels) {
        broadcastTranscriptionState( channelId, false );
      }
      LOGGER.info( "Transcript recording stopped for all active calls" );
    }
  }

  public boolean startTranscription( @Nonnull final GUID channelId ) {
    // Always sends the persistence start event.
    return startTranscriptionInternal( channelId, true, null );
  }

  public boolean startTranscriptionWithSegment( @Nonnull final GUID channelId, @Nullable final TranscriptSegment startEvent ) {
    // Applies a start segment supplied by the caller and sends no persistence event.
    return startTranscriptionInternal( channelId, false, startEvent );
  }

  private boolean startTranscriptionInternal( @Nonnull final GUID channelId,
                                              final boolean sendStartEvent,
                                              @Nullable final TranscriptSegment persistedSegment ) {
    TranscriptionService cfg = TranscriptionService.getInstance();
    // Starting requires transcription to be enabled and either always-on or manual mode.
    if(!cfg.isEnabled() ) {
      return false;
    }

    if(!cfg.isAlwaysOn() ) {
      if (!cfg.isManual() ) {
        return false;
      }
    }
    CallConference<?> channel = findChannel( channelId );
    // Only a channel that currently appears among the live rooms can be transcribed.
    if (channel == null) {
      return false;
    }

    TranscriptSession session = sessions.get( channelId );
    boolean created = false;
    if (session == null) {
      // The session receives the channel's participant-id method as a supplier, so it reads the
      // ids at call time.
      TranscriptSession candidate = new TranscriptSession( channelId, channel::getParticipantIds);
      // When two callers race, the loser drops its candidate and uses the stored session. Only the
      // winner gets created=true, so the start segment and broadcast happen once.
      TranscriptSession previous = sessions.putIfAbsent( channelId, candidate );
      session = previous != null ? previous : candidate;
      created = (previous == null);
    }

    // This runs for an existing session as well, so startCapture can be called again for streams
    // already captured.
    registerParticipants( session, channel );

    if (!created) {
      // For an already running session, only the persisted segment is appended; there is no
      // broadcast or event.
      if (persistedSegment != null) {
        session.addSegment( persistedSegment );
      }
      return true;
    }

    LOGGER.info( "Transcript recording started for channel " + channelId );
    broadcastTranscriptionState( channelId, true );

    // A persisted segment serves as the start event and is added with addSegment. Otherwise a
    // generated system segment is used.
    TranscriptSegment startEvent = persistedSegment != null ? persistedSegment
        : session.addSystemSegment( "cowork.calls.transcript.event.transcript.started", false );
    if (persistedSegment != null) {
      session.addSegment( persistedSegment );
    }
    if (sendStartEvent) {
      CoWorkCallsManager.PersistenceEvent.sendTranscriptionStarted( channelId, startEvent );
    }
    return true;
  }

  public boolean stopTranscription( @Nonnull final GUID channelId, final boolean deleteOnClose ) {
    // Sends the persistence stop event.
    return endTranscription( channelId, deleteOnClose, true, null );
  }

  public boolean stopTranscriptionWithSegment( @Nonnull final GUID channelId, @Nullable final TranscriptSegment endEvent ) {
    // Never deletes on close and sends no event; the supplied segment becomes the stop event.
    return endTranscription( channelId, false, false, endEvent );
  }

  private boolean endTranscription( @Nonnull final GUID channelId,
                                    final boolean deleteOnClose,
                                    final boolean sendStopEvent,
                                    @Nullable final TranscriptSegment persistedSegment ) {
    // Removing first means only one caller ends a session; later calls return false.
    TranscriptSession session = sessions.remove( channelId );
    if (session == null) {
      return false;
    }

    TranscriptSegment stopEvent = persistedSegment != null ? persistedSegment
        : session.addSystemSegment( "cowork.calls.transcript.event.transcript.stopped", false );
    if (persistedSegment != null) {
      session.addSegment( persistedSegment );
    }

    if (sendStopEvent) {
      CoWorkCallsManager.PersistenceEvent.sendTranscriptionStopped( channelId, stopEvent );
    }
    // Deletion is requested only when deleteOnClose is set and the channel is currently found as
    // an SfuCall.
    session.finish( deleteOnClose && isSfuCall( channelId ) );
    LOGGER.info( "Transcript recording ended for channel " + channelId );
    broadcastTranscriptionState( channelId, false );
    return true;
  }

  public void addSegment( @Nonnull final GUID channelId, @Nonnull final TranscriptSegment segment ) {
    TranscriptSession session = sessions.get( channelId );
    if (session == null) {
      // Unlike startTranscriptionInternal, this path does not consult TranscriptionService. The
      // segment is dropped only when the channel is not a live room.
      session = synchronizeTranscription( channelId );
    }
    if (session == null) {
      return;
    }
    session.addSegment( segment );
  }

  public boolean isTranscribing( @Nonnull final GUID channelId ) {
    return sessions.containsKey( channelId );
  }

  /**
   * Only active states are sent; channels without a session produce nothing.
   */
  public void sendStateToClient( @Nonnull final String clientId ) {
    for (CallConference<?> channel : CoWorkCallsManager.getInstance().getRooms()) {
      GUID channelId = channel.getChannelId();
      if (isTranscribing( channelId )) {
        sendTranscriptionState( clientId, channelId, true );
      }
    }
  }

  @Nonnull
  public static synchronized CallTranscriptManager getInstance() {
    if (instance == null) {
      instance = new CallTranscriptManager();
      CoWorkCallsManager.getInstance().addListener( instance );
    }
    return instance;
  }

  @Nullable
  private static CallConference<?> findChannel( @Nonnull final GUID channelId ) {
    for (CallConference<?> channel : CoWorkCallsManager.getInstance().getRooms()) {
      if (channel.getChannelId().equals( channelId )) {
        return channel;
      }
    }
    return null;
  }

  @Nullable
  private static String getDisplayName( @Nonnull final GUID userId ) {
    UserAccount account = UserManager.getInstance().getUserAccount( userId );
    return account != null ? account.getDisplayName() : null;
  }

  private static void registerParticipants(@Nonnull final TranscriptSession session,
                                           @Nonnull final CallConference<?> channel ) {
    for (Participant2 participant : channel.getParticipants()) {
      for (CallState state : participant.getStates()) {
        if (state.isScreen()) {
          continue;
        }
        session.startCapture( AudioLevelTracker.makeKey( participant.getClientId(), state.getStreamId() ),
                              getDisplayName( state.getUserId() ), state.getUserId() );
      }
    }
  }

  @Nullable
  private TranscriptSession synchronizeTranscription( @Nonnull final GUID channelId ) {
    CallConference<?> channel = findChannel( channelId );
    if (channel == null) {
      return null;
    }

    TranscriptSession session = sessions.get( channelId );
    boolean created = false;
    if (session == null) {
      TranscriptSession candidate = new TranscriptSession( channelId, channel::getParticipantIds);
      TranscriptSession previous = sessions.putIfAbsent( channelId, candidate );
      session = previous != null ? previous : candidate;
      created = (previous == null);
    }

    registerParticipants( session, channel );

    if (created) {
      LOGGER.info( "Transcript recording synchronized for channel " + channelId );
      broadcastTranscriptionState( channelId, true );
    }
    return session;
  }

  private static boolean isSfuCall( @Nonnull final GUID channelId ) {
    return isSfuChannel( channelId );
  }

  private static boolean isSfuChannel( @Nonnull final GUID channelId ) {
    // instanceof is false for null, so a channel that cannot be found counts as non-SFU.
    return findChannel( channelId ) instanceof SfuCall;
  }

  private void sendTranscriptionState( @Nonnull final String targetClientId, @Nonnull final GUID channelId,
                                        final boolean active ) {
    WebSocketEventHandler.getInstance().sendEvent( targetClientId,
                                                   () -> new WebSocketEventData( "cowork.call.transcription.state",
                                                                                 new TranscriptionStateData( channelId,
                                                                                                             active ) ) );
  }

  private void broadcastTranscriptionState( @Nonnull final GUID channelId, final boolean active ) {
    // Sends the state to every client in the room's client list.
    CoWorkCallsManager.getInstance().forEachClientInRoom( channelId,
                              targetClientId -> sendTranscriptionState( targetClientId, channelId, active ) );
  }

  /**
   * Composite key for pending reaction batches: same channel + same user.
   */
  private static final class ReactionKey {
    private final GUID channelId;
    private final GUID userId;

    ReactionKey( final GUID channelId, final GUID userId ) {
      this.channelId = channelId;
      this.userId = userId;
    }

    /**
     * Equality and hash both use channel and user, so all reactions from one user in one channel
     * map to the same batch.
     */
    @Override
    public boolean equals( final Object o ) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ReactionKey that = (ReactionKey) o;
      return Objects.equals( channelId, that.channelId ) && Objects.equals( userId, that.userId );
    }

    @Override
    public int hashCode() {
      return Objects.hash( channelId, userId );
    }
  }

  /**
   * Accumulates consecutive reactions from the same user within a debounce window.
   */
  private static final class ReactionBatch {
    /**
     * Matches the size of reactions. flushReactions uses count==1 to choose the singular event.
     */
    int count;
    String displayName;
    String emojiText;
    private final List<String> reactions = new ArrayList<>();
    /**
     * Holds the pending scheduled flush; cancelFlush sets it back to null.
     */
    ScheduledFuture<?> flushTask;

    void addReaction( final String emoji ) {
      count++;
      reactions.add( emoji );
    }

    List<String> getReactions() {
      return reactions;
    }

    /**
     * Synchronizes on the batch, the same reentrant monitor the callers already hold.
     */
    synchronized void cancelFlush() {
      if (flushTask != null) {
        flushTask.cancel( false );
        flushTask = null;
      }
    }
  }
}
