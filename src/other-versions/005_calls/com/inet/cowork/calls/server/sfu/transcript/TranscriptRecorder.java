package com.inet.cowork.calls.server.sfu.transcript;

import com.inet.cowork.calls.server.CoWorkCallsListener;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.data.TranscriptSegment;
import com.inet.cowork.calls.server.data.TranscriptionStateData;
import com.inet.cowork.calls.server.sfu.AudioLevelTracker;
import com.inet.cowork.calls.server.sfu.IceSession;
import com.inet.cowork.calls.server.sfu.Participant2;
import com.inet.cowork.calls.server.sfu.ParticipantRegistry;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Global singleton that manages per-channel transcript lifecycle.
 * Tracks which channels have active transcripts and appends segments.
 */
public class TranscriptRecorder implements CoWorkCallsListener
{

	private static final Logger log = LogManager.getLogger( "CoWork Transcript" );

	/**
	 * One shared daemon thread serves all recorders' reaction debounces, so a flush that blocks
	 * delays every other pending flush.
	 */
	private static final java.util.concurrent.ScheduledExecutorService reactionScheduler = java.util.concurrent.Executors
			.newSingleThreadScheduledExecutor( r -> {
				Thread t = new Thread( r, "CoWork-Transcript-Reaction-Debounce" );
				t.setDaemon( true );
				return t;
			} );

	@Nonnull
	private final ConcurrentHashMap<GUID, CallTranscript> channelTranscripts = new ConcurrentHashMap<>();

	/**
	 * Keyed by channel and participant so each participant's reactions are grouped separately.
	 */
	private final ConcurrentHashMap<ReactionKey, PendingReactions> pendingReactions = new ConcurrentHashMap<>();

	private static TranscriptRecorder instance;

	@Override
	public void callStarted( @Nonnull GUID channelId )
	{
		TranscriptionService service = TranscriptionService.getInstance();
		if( !service.isAlwaysOn() )
		{
			return;
		}
		// Only always-on mode starts a transcript automatically when a call begins.
		startRecording( channelId, isGroupChannel( channelId ), null );
	}

	@Override
	public void participantJoined( @Nonnull GUID channelId, @Nonnull CallState callState )
	{
		boolean enabled = TranscriptionService.getInstance().isTranscriptionEnabled();
		// Every joining client gets the feature flag, mode and recording state, even when no
		// transcript exists.
		WebSocketEventHandler.getInstance().sendEvent( callState.getClientId(), () -> new WebSocketEventData( "cowork.call.transcription.enabled", enabled ) );

		String mode = TranscriptionService.getInstance().getTranscriptionMode();
		WebSocketEventHandler.getInstance().sendEvent( callState.getClientId(), () -> new WebSocketEventData( "cowork.call.transcription.mode", mode ) );

		boolean active = TranscriptRecorder.getInstance().isRecording( channelId );
		WebSocketEventHandler.getInstance().sendEvent( callState.getClientId(), () -> new WebSocketEventData( "cowork.call.transcription.state",
				new TranscriptionStateData( channelId, active ) ) );

		CallTranscript transcript = channelTranscripts.get( channelId );
		if( transcript == null )
		{
			return;
		}

		// The state is sent again here, only to the new client, once a transcript is known to
		// exist.
		sendRecordingState( callState.getClientId(), channelId, true );

		String userName = getUserDisplayName( callState.getUserId() );
		// Screen-share streams log an event but are never added as speakers and get no history.
		if( callState.isScreen() )
		{
			transcript.addSystemMessage( "cowork.calls.transcript.event.screen.started", false, userName );
		}
		else
		{
			List<TranscriptSegment> history = transcript.getSegments();
			if( !history.isEmpty() )
			{
				// History is sent only when non-empty, so clients receive no empty list.
				WebSocketEventHandler.getInstance().sendEvent( callState.getClientId(), () -> new WebSocketEventData( "cowork.call.transcript.history", history ) );
			}

			transcript.addSystemMessage( "cowork.calls.transcript.event.participant.joined", false, userName );
			// The speaker key combines client and stream id, the same key that removeSpeaker uses
			// on leave.
			transcript.addSpeaker( AudioLevelTracker.buildKey( callState.getClientId(), callState.getStreamId() ), userName, callState.getUserId() );
		}
	}

	@Override
	public void participantLeft( @Nonnull GUID channelId, @Nonnull CallState callState )
	{
		CallTranscript transcript = channelTranscripts.get( channelId );
		if( transcript == null )
		{
			return;
		}

		String userName = getUserDisplayName( callState.getUserId() );
		if( callState.isScreen() )
		{
			transcript.addSystemMessage( "cowork.calls.transcript.event.screen.stopped", false, userName );
		}
		else
		{
			transcript.addSystemMessage( "cowork.calls.transcript.event.participant.left", false, userName );
			transcript.removeSpeaker( AudioLevelTracker.buildKey( callState.getClientId(), callState.getStreamId() ) );
		}
	}

	@Override
	public void callEnded( @Nonnull GUID channelId )
	{
		// Pending reactions are flushed first, while the transcript is still in the map; after
		// stopRecording removes it the flush would drop them.
		flushChannelReactions( channelId );
		stopRecording( channelId, true, isGroupChannel( channelId ), null );
	}

	@Nullable
	public CallTranscript getTranscript( @Nonnull GUID channelId )
	{
		return channelTranscripts.get( channelId );
	}

	/**
	 * Appends a localized system message to the channel transcript.
	 * No-op if no transcript is currently active for the channel.
	 *
	 * @param channelId the channel whose transcript should receive the message
	 * @param key       the localization key
	 * @param params    optional message parameters
	 */
	public void sendTranscriptEvent( @Nonnull GUID channelId, @Nonnull String key, @Nullable String... params )
	{
		CallTranscript transcript = channelTranscripts.get( channelId );
		if( transcript != null )
		{
			transcript.addSystemMessage( key, true, params );
		}
	}

	/**
	 * Records a per-participant emoji reaction. A {@link ScheduledExecutorService}-based
	 * 1000 ms debounce groups consecutive reactions from the same participant into a
	 * single system message. Reactions without a participant id
	 * (participantClientId == null) are emitted immediately.
	 *
	 * @param channelId           the channel the reaction happened in
	 * @param participantClientId the reacting client id, or null if unknown
	 * @param userName            the user's display name (or fallback)
	 * @param emoji               the raw emoji sequence
	 */
	public void recordReaction( @Nonnull GUID channelId, @Nullable GUID participantClientId, @Nonnull String userName, @Nonnull String emoji )
	{
		// Without a client id there is no key to group by, so the reaction is written at once.
		if( participantClientId == null )
		{
			// Unknown identity: emit immediately without debounce.
			sendTranscriptEvent( channelId, "cowork.calls.transcript.event.reaction", userName, emoji );
			return;
		}
		ReactionKey key = new ReactionKey( channelId, participantClientId );
		// computeIfAbsent gives concurrent callers for the same key one shared instance; its
		// monitor then serializes them.
		PendingReactions pr = pendingReactions.computeIfAbsent( key, k -> new PendingReactions() );
		synchronized( pr )
		{
			// Each new reaction cancels the previous timer, so the flush runs 1000 ms after the
			// last reaction in a burst.
			pr.cancelFlush();
			pr.addReaction( emoji );
			pr.userName = userName;
			pr.emoji = emoji;
			pr.flushTask = reactionScheduler.schedule( () -> flushReactions( key ), 1000, java.util.concurrent.TimeUnit.MILLISECONDS );
		}
	}

	private void flushReactions( @Nonnull ReactionKey key )
	{
		// Removing before reading means a reaction arriving during the flush creates a fresh entry
		// and a new debounce instead of being lost.
		PendingReactions pr = pendingReactions.remove( key );
		if( pr == null )
		{
			return;
		}
		int count;
		String userName;
		String emoji;
		List<String> reactions;
		synchronized( pr )
		{
			// Cancelling here stops a scheduled task from running again after a direct flush from
			// flushChannelReactions.
			pr.cancelFlush();
			count = pr.reactionCount;
			userName = pr.userName != null ? pr.userName : "";
			emoji = pr.emoji;
			reactions = new ArrayList<>( pr.getReactions() );
		}
		CallTranscript transcript = channelTranscripts.get( key.channelId );
		if( transcript == null )
		{
			// If recording stopped in the meantime, the collected reactions are discarded.
			return;
		}
		if( count == 1 )
		{
			// A single reaction uses the plain message; a burst uses the counted form, e.g. three
			// thumbs-up and one heart become "3× 👍, 1× ❤️".
			transcript.addSystemMessage( "cowork.calls.transcript.event.reaction", true, new String[] { userName, emoji } );
		}
		else
		{
			String emojiCounts = formatReactionCounts( reactions );
			transcript.addSystemMessage( "cowork.calls.transcript.event.reactions", true, new String[] { userName, emojiCounts } );
		}
	}

	/**
	 * Formats reactions as "2× 👍, 1× ❤️" with first-seen ordering.
	 */
	private static String formatReactionCounts( List<String> reactions )
	{
		// LinkedHashMap keeps the order in which each emoji was first seen.
		Map<String, Integer> counts = new LinkedHashMap<>();
		for( String r : reactions )
		{
			counts.merge( r, 1, Integer::sum );
		}
		List<String> parts = new ArrayList<>();
		for( Map.Entry<String, Integer> e : counts.entrySet() )
		{
			parts.add( e.getValue() + "\u00d7 " + e.getKey() );
		}
		return String.join( ", ", parts );
	}

	private void flushChannelReactions( @Nonnull GUID channelId )
	{
		List<ReactionKey> toFlush = new ArrayList<>();
		// Keys are collected first, because flushReactions removes map entries during the flush.
		for( ReactionKey key : pendingReactions.keySet() )
		{
			if( key.channelId.equals( channelId ) )
			{
				toFlush.add( key );
			}
		}
		for( ReactionKey key : toFlush )
		{
			flushReactions( key );
		}
	}

	/**
	 * Main on/off toggle for the transcription feature.
	 *
	 * @param enabled true enables recording, false stops all active transcripts
	 * @param sync    true starts recording for active calls without a transcript;
	 *                false stops all active recordings
	 */
	public void updateRecording( boolean enabled, boolean sync )
	{
		if( !enabled )
		{
			// Ids and transcripts are copied before clear() so the stop messages, stop() calls and
			// notifications still reach them.
			List<GUID> channelIds = new ArrayList<>( channelTranscripts.keySet() );
			List<CallTranscript> transcripts = new ArrayList<>( channelTranscripts.values() );
			for( GUID channelId : channelIds )
			{
				CallTranscript transcript = channelTranscripts.get( channelId );
				if( transcript != null )
				{
					// The stop message is added before stop(), so it ends up in the transcript.
					transcript.addSystemMessage( "cowork.calls.transcript.event.transcript.stopped", false );
				}
			}
			channelTranscripts.clear();
			for( CallTranscript transcript : transcripts )
			{
				transcript.stop( false );
			}
			for( GUID channelId : channelIds )
			{
				notifyRecordingState( channelId, false );
			}
			log.info( "Transcript recording stopped for all active calls" );
			return;
		}

		if( sync )
		{
			List<ParticipantRegistry<Participant2>> calls = CoWorkCallsManager.getInstance().getCalls();
			for( ParticipantRegistry<Participant2> call : calls )
			{
				GUID channelId = call.getChannelId();
				// Channels that already have a transcript are skipped, so existing transcripts are
				// not restarted.
				if( channelTranscripts.containsKey( channelId ) )
				{
					continue;
				}
				// An IceSession call is passed as the persist flag, so only those calls send a
				// persistence event.
				startRecording( channelId, call instanceof IceSession, null );
			}
		}
		else
		{
			List<GUID> channelIds = new ArrayList<>( channelTranscripts.keySet() );
			List<CallTranscript> transcripts = new ArrayList<>( channelTranscripts.values() );
			for( GUID channelId : channelIds )
			{
				CallTranscript transcript = channelTranscripts.get( channelId );
				if( transcript != null )
				{
					transcript.addSystemMessage( "cowork.calls.transcript.event.transcript.stopped", false );
				}
			}
			channelTranscripts.clear();
			for( CallTranscript transcript : transcripts )
			{
				transcript.stop( false );
			}
			for( GUID channelId : channelIds )
			{
				notifyRecordingState( channelId, false );
			}
			log.info( "Transcript recording stopped for all active calls" );
		}
	}

	/**
	 * Starts recording a transcript for the given channel.
	 * Appends a system message and broadcasts to clients in the channel.
	 *
	 * @param channelId the channel to start recording
	 * @return true if recording is active, false if transcriptions are not enabled or the call was not found
	 */
	public boolean startRecording( @Nonnull GUID channelId )
	{
		return startRecording( channelId, true, null );
	}

	/**
	 * Starts recording with the given start segment, without sending a persistence event.
	 */
	public boolean startRecording( @Nonnull GUID channelId, @Nullable TranscriptSegment segment )
	{
		return startRecording( channelId, false, segment );
	}

	private boolean startRecording( @Nonnull GUID channelId, boolean persist, @Nullable TranscriptSegment segment )
	{
		TranscriptionService service = TranscriptionService.getInstance();
		// Recording needs the feature enabled and either always-on or manual mode; otherwise
		// nothing is created.
		if( !service.isTranscriptionEnabled() )
		{
			return false;
		}
		if( !service.isAlwaysOn() && !service.isManual() )
		{
			return false;
		}

		ParticipantRegistry<Participant2> call = findChannel( channelId );
		if( call == null )
		{
			return false;
		}

		CallTranscript transcript = channelTranscripts.get( channelId );
		boolean started = false;
		if( transcript == null )
		{
			CallTranscript newTranscript = new CallTranscript( channelId, call::getParticipantIds );
			// putIfAbsent decides the race: only the thread whose instance is stored counts as the
			// starter and broadcasts the start.
			transcript = channelTranscripts.putIfAbsent( channelId, newTranscript );
			if( transcript == null )
			{
				transcript = newTranscript;
				started = true;
			}
		}
		// Participants are added even when the transcript already existed, to pick up anyone
		// missing.
		addParticipants( transcript, call );
		if( !started )
		{
			// For an existing transcript a given segment is appended without a start notification.
			if( segment != null )
			{
				transcript.addSegment( segment );
			}
			return true;
		}

		log.info( "Transcript recording started for channel " + channelId );
		notifyRecordingState( channelId, true );

		TranscriptSegment marker;
		if( segment != null )
		{
			marker = segment;
		}
		else
		{
			// Without a supplied segment a start system message serves as the marker for
			// persistence.
			marker = transcript.addSystemMessage( "cowork.calls.transcript.event.transcript.started", false );
		}
		if( segment != null )
		{
			transcript.addSegment( segment );
		}

		if( persist )
		{
			CoWorkCallsManager.PersistenceEvent.sendTranscriptionStarted( channelId, marker );
		}
		return true;
	}

	/**
	 * Stops recording a transcript for the given channel.
	 * Appends a system message and broadcasts the stopped state to clients in the channel.
	 *
	 * @param channelId the channel to stop recording
	 * @param save      true saves the transcript if the channel is a group call, false discards it
	 * @return true if recording was stopped, false if there was no active transcript
	 */
	public boolean stopRecording( @Nonnull GUID channelId, boolean save )
	{
		return stopRecording( channelId, save, true, null );
	}

	/**
	 * Stops recording with the given stop segment, without saving or sending a persistence event.
	 */
	public boolean stopRecording( @Nonnull GUID channelId, @Nullable TranscriptSegment segment )
	{
		return stopRecording( channelId, false, false, segment );
	}

	private boolean stopRecording( @Nonnull GUID channelId, boolean save, boolean persist, @Nullable TranscriptSegment segment )
	{
		// remove() makes stopping happen at most once per transcript; a second call returns false.
		CallTranscript transcript = channelTranscripts.remove( channelId );
		if( transcript == null )
		{
			return false;
		}

		TranscriptSegment marker;
		if( segment != null )
		{
			marker = segment;
		}
		else
		{
			marker = transcript.addSystemMessage( "cowork.calls.transcript.event.transcript.stopped", false );
		}
		if( segment != null )
		{
			transcript.addSegment( segment );
		}

		if( persist )
		{
			CoWorkCallsManager.PersistenceEvent.sendTranscriptionStopped( channelId, marker );
		}

		// The transcript is only saved for IceSession channels, even when save is true.
		transcript.stop( save && isSfuChannel( channelId ) );
		log.info( "Transcript recording ended for channel " + channelId );
		notifyRecordingState( channelId, false );
		return true;
	}

	/**
	 * Appends a segment to the transcript for the given channel,
	 * creating the transcript if the call exists but none is active.
	 */
	public void appendSegment( @Nonnull GUID channelId, @Nonnull TranscriptSegment segment )
	{
		CallTranscript transcript = channelTranscripts.get( channelId );
		if( transcript == null )
		{
			// An incoming segment for a call without a transcript creates one, even if
			// transcription is disabled or not in always-on or manual mode.
			transcript = synchronizeTranscript( channelId );
		}
		if( transcript == null )
		{
			return;
		}

		transcript.addSegment( segment );
	}

	/**
	 * Returns whether a transcript is recording for the given channel.
	 *
	 * @param channelId the channel to check
	 * @return true if a transcript is being recorded for this channel
	 */
	public boolean isRecording( @Nonnull GUID channelId )
	{
		return channelTranscripts.containsKey( channelId );
	}

	/**
	 * Gets the singleton instance.
	 *
	 * @return the transcript recorder
	 */
	@Nonnull
	public static synchronized TranscriptRecorder getInstance()
	{
		// The instance registers itself as a calls listener once, on first access.
		if( instance == null )
		{
			instance = new TranscriptRecorder();
			CoWorkCallsManager.getInstance().addListener( instance );
		}
		return instance;
	}

	@Nullable
	private static ParticipantRegistry<Participant2> findChannel( @Nonnull GUID channelId )
	{
		List<ParticipantRegistry<Participant2>> calls = CoWorkCallsManager.getInstance().getCalls();
		for( ParticipantRegistry<Participant2> call : calls )
		{
			if( call.getChannelId().equals( channelId ) )
			{
				return call;
			}
		}
		return null;
	}

	@Nullable
	private static String getUserDisplayName( @Nonnull GUID userId )
	{
		UserAccount account = UserManager.getInstance().getUserAccount( userId );
		// Null when the account is unknown; callers pass it on as the speaker or message name.
		return account != null ? account.getDisplayName() : null;
	}

	private static void addParticipants( @Nonnull CallTranscript transcript, @Nonnull ParticipantRegistry<Participant2> call )
	{
		List<Participant2> participants = call.getParticipants();
		for( Participant2 participant : participants )
		{
			List<CallState> states = participant.getStates();
			for( CallState callState : states )
			{
				if( callState.isScreen() )
				{
					continue;
				}
				transcript.addSpeaker( AudioLevelTracker.buildKey( participant.getClientId(), callState.getStreamId() ), getUserDisplayName( callState.getUserId() ),
						callState.getUserId() );
			}
		}
	}

	/**
	 * Returns the channel's transcript, creating it if missing, and adds the call's participants.
	 */
	@Nullable
	private CallTranscript synchronizeTranscript( @Nonnull GUID channelId )
	{
		ParticipantRegistry<Participant2> call = findChannel( channelId );
		if( call == null )
		{
			return null;
		}

		CallTranscript transcript = channelTranscripts.get( channelId );
		boolean started = false;
		if( transcript == null )
		{
			CallTranscript newTranscript = new CallTranscript( channelId, call::getParticipantIds );
			transcript = channelTranscripts.putIfAbsent( channelId, newTranscript );
			if( transcript == null )
			{
				transcript = newTranscript;
				started = true;
			}
		}
		addParticipants( transcript, call );
		if( started )
		{
			log.info( "Transcript recording synchronized for channel " + channelId );
			notifyRecordingState( channelId, true );
		}

		return transcript;
	}

	/**
	 * Returns whether the given channel uses SFU recording.
	 */
	private static boolean isSfuChannel( @Nonnull GUID channelId )
	{
		return isGroupChannel( channelId );
	}

	/**
	 * Returns whether the given channel is a group channel (IceSession).
	 */
	private static boolean isGroupChannel( @Nonnull GUID channelId )
	{
		// Looks up the live call, so once the call is gone from the manager this returns false.
		return findChannel( channelId ) instanceof IceSession;
	}

	/**
	 * Sends a unicast recording state update to a single client via WebSocket.
	 */
	private void sendRecordingState( @Nonnull String clientId, @Nonnull GUID channelId, boolean isRecording )
	{
		WebSocketEventHandler.getInstance().sendEvent( clientId, () -> new WebSocketEventData( "cowork.call.transcription.state",
				new TranscriptionStateData( channelId, isRecording ) ) );
	}

	/**
	 * Broadcasts a recording state update to all clients in the channel.
	 */
	private void notifyRecordingState( @Nonnull GUID channelId, boolean isRecording )
	{
		CoWorkCallsManager.getInstance().notifyClients( channelId, clientId -> sendRecordingState( clientId, channelId, isRecording ) );
	}

	private static final class ReactionKey
	{
		private final GUID channelId;

		private final GUID participantId;

		ReactionKey( GUID channelId, GUID participantId )
		{
			this.channelId = channelId;
			this.participantId = participantId;
		}

		@Override
		public boolean equals( Object o )
		{
			if( this == o )
			{
				return true;
			}
			if( o == null || getClass() != o.getClass() )
			{
				return false;
			}
			ReactionKey that = (ReactionKey)o;
			// Equality and hash use both ids, which the map key relies on.
			return Objects.equals( channelId, that.channelId ) && Objects.equals( participantId, that.participantId );
		}

		@Override
		public int hashCode()
		{
			return Objects.hash( channelId, participantId );
		}
	}

	/*
	 * Reactions of one participant collected until the debounced flush.
	 */
	private static final class PendingReactions
	{
		/**
		 * reactionCount always equals the size of reactions; emoji holds only the latest one, used
		 * when a single reaction is written.
		 */
		int reactionCount;

		String userName;

		String emoji;

		private final List<String> reactions = new ArrayList<>();

		ScheduledFuture<?> flushTask;

		void addReaction( String emoji )
		{
			reactionCount++;
			reactions.add( emoji );
		}

		List<String> getReactions()
		{
			return reactions;
		}

		/**
		 * Synchronized on the instance, the same monitor held by the callers, so it can be
		 * re-entered from inside their synchronized blocks.
		 */
		synchronized void cancelFlush()
		{
			if( flushTask != null )
			{
				flushTask.cancel( false );
				flushTask = null;
			}
		}
	}
}
