package com.inet.cowork.calls.server.sfu.transcript;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.TranscriptSegment;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import io.github.jaredmdobson.concentus.OpusException;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Transcript for a single call session. Receives audio packets from all speakers,
 * triggers transcription through {@link TranscriptionService}, persists results
 * and broadcasts new segments via WebSocket events.
 */
public class CallTranscript
{
  private static final Logger logger = LogManager.getLogger( "CoWork Transcript" );

  @Nonnull
  private final GUID channelId;

  @Nonnull
  private final ConcurrentHashMap<String, SpeakerAudioRecorder> audioBuffers = new ConcurrentHashMap<>();

  private final List<TranscriptSegment> segments = Collections.synchronizedList( new ArrayList<>() );

  /** Speaker userId → display name for the participants list of the transcript. Populated from segments and added speakers. */
  private final Map<GUID, String> speakerNames = Collections.synchronizedMap( new LinkedHashMap<>() );

  private final Supplier<Set<String>> recipientsSupplier;

  private final long startTime;

  private boolean closed;

  public CallTranscript( @Nonnull GUID channelId, @Nonnull Supplier<Set<String>> recipientsSupplier )
  {
    this.channelId = channelId;
    this.recipientsSupplier = recipientsSupplier;
    this.startTime = System.currentTimeMillis();
  }

  /**
   * Register a speaker for audio capture.
   *
   * @param peerId      the peer identifier
   * @param displayName the speaker display name (may be null for anonymous speakers)
   * @param userId      the userId of the speaker
   */
  public void addSpeaker( @Nonnull String peerId, @Nullable String displayName, @Nonnull GUID userId )
  {
    // After stop() no new recorders are created, so late joins cannot restart capture.
    if( closed )
    {
      return;
    }
    // The first name registered for a user wins; later joins under another name do not change the
    // participants list. A null display name falls back to the userId text.
    speakerNames.putIfAbsent( userId, displayName != null ? displayName : userId.toString() );
    // computeIfAbsent builds at most one recorder per peer; re-adding a known peer keeps the
    // existing recorder. If the recorder cannot be created, returning null stores no mapping, so
    // later audio for that peer is ignored.
    this.audioBuffers.computeIfAbsent( peerId, pid -> {
      try
      {
        long chunkDurationMs = TranscriptionService.getInstance().getChunkDurationMillis();
        SpeakerAudioRecorder recorder = new SpeakerAudioRecorder( pid, displayName, userId, this, chunkDurationMs );
        return recorder;
      }
      catch( OpusException e )
      {
        logger.error( "Failed to create AudioCaptureBuffer for " + pid + ": " + e.getMessage() );
        return null;
      }
    } );
  }

  /**
   * Remove a speaker and close their audio buffer. The speaker's name stays in the participants list.
   *
   * @param peerId the peer identifier
   */
  public void removeSpeaker( @Nonnull String peerId )
  {
    // Removing from the map first means concurrent appendAudio calls for this peer no longer find
    // the recorder once it is being closed.
    SpeakerAudioRecorder recorder = this.audioBuffers.remove( peerId );
    if( recorder != null )
    {
      recorder.close();
    }
  }

  /**
   * Feed an audio packet for a specific speaker.
   *
   * @param peerId   the speaker's peer identifier
   * @param payload  the Opus packet data
   * @param offset   offset within the array
   * @param length   length of the Opus data
   */
  public void appendAudio( @Nonnull String peerId, byte[] payload, int offset, int length )
  {
    // Packets for peers that were never added, or whose recorder failed to build, are silently
    // dropped.
    SpeakerAudioRecorder bufferAdapter = this.audioBuffers.get( peerId );
    if( bufferAdapter != null )
    {
      bufferAdapter.onPacket( payload, offset, length );
    }
  }

  /**
   * Report the speaking state of a speaker.
   *
   * @param peerId   the speaker's peer identifier
   * @param speaking whether this speaker is currently speaking
   */
  public void setSpeaking( @Nonnull String peerId, boolean speaking )
  {
    SpeakerAudioRecorder bufferAdapter = this.audioBuffers.get( peerId );
    if( bufferAdapter != null )
    {
      bufferAdapter.setSpeaking( speaking );
    }
  }

  /**
   * Transcribe a completed audio chunk for the given speaker. Segments shorter than 800 ms
   * are dropped.
   *
   * @param peerId       speaker peer id
   * @param speakerName  display name of the speaker (nullable for anonymous)
   * @param userId       user id of the speaker
   * @param startTimeMs  start timestamp of the segment
   * @param endTimeMs    end timestamp of the segment
   * @param wavAudio     complete WAV file bytes
   */
  void transcribeChunk( @Nonnull String peerId, @Nullable String speakerName, @Nonnull GUID userId,
                        long startTimeMs, long endTimeMs, byte[] wavAudio )
  {
    // The length check runs inside the callback, after transcription, so chunks under 800 ms still
    // cost a recognition call. A 750 ms chunk (start 1000, end 1750) is transcribed and then
    // discarded.
    TranscriptionService.getInstance().transcribeAsync( wavAudio, result -> {
      long duration = endTimeMs - startTimeMs;
      if( duration < 800 )
      {
        return;
      }
      TranscriptSegment segment = new TranscriptSegment( speakerName, userId, startTimeMs, endTimeMs, result );
      // Segments from live speech are persisted but never deduplicated; only segments coming back
      // from persistence are checked.
      insertSegment( segment, true, false );
    } );
  }

  /**
   * Return a copy of all transcript segments in insertion order.
   *
   * @return copied list of segments
   */
  @Nonnull
  public List<TranscriptSegment> getSegments()
  {
    synchronized( this.segments )
    {
      return new ArrayList<>( this.segments );
    }
  }

  /**
   * Add a system event marker to the transcript. The marker text is a message key
   * that is resolved to a localized text at display time.
   *
   * @param key    the localization message key of the system message
   * @param sendEvent true to persist the segment through the persistence event
   * @param logParams optional parameters for the system message template
   * @return the added segment, or null if the transcript is closed
   */
  @Nullable
  public TranscriptSegment addSystemMessage( @Nonnull String key, boolean sendEvent,
                                             @Nullable String... logParams )
  {
    if( this.closed )
    {
      return null;
    }
    long now = System.currentTimeMillis();
    TranscriptSegment segment = new TranscriptSegment( now, key, logParams );
    // Returns null both when closed and when insertion fails, so callers cannot tell these apart.
    return insertSegment( segment, sendEvent, false ) ? segment : null;
  }

  /**
   * Add a segment received from persistence.
   * Duplicates are detected by matching timestamps, speaker, text and system message.
   *
   * @param segment the segment to add
   * @return true if the segment was added, false if it was a duplicate or the transcript is closed
   */
  public boolean addSegment( @Nonnull TranscriptSegment segment )
  {
    // Deduplication protects against the same persisted segment arriving again, for example one
    // this instance itself persisted earlier.
    return insertSegment( segment, false, true );
  }

  /**
   * Build a plain-text transcript with timestamps and speaker names.
   *
   * @return the formatted transcript text
   */
  @Nonnull
  public String toPlainText()
  {
    // Sorting by start time matters because segments are stored in completion order, and a long
    // chunk can finish after a later short one.
    List<TranscriptSegment> sorted = getSortedSegments();
    // A new SimpleDateFormat per call because the class is not thread-safe; formatting uses the
    // server's default time zone.
    SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm:ss" );
    Locale locale = TranscriptionService.getInstance().getLocale();
    StringBuilder sb = new StringBuilder();
    for( TranscriptSegment segment : sorted )
    {
      String time = sdf.format( new Date( segment.getStartTime() ) );
      if( segment.isSystem() )
      {
        sb.append( '[' ).append( time ).append( "] " ).append( segment.getDisplayText( locale ) ).append( '\n' );
      }
      else
      {
        String name = segment.getSpeakerName() != null ? segment.getSpeakerName() : segment.getSpeakerUserId().toString();
        sb.append( '[' ).append( time ).append( "] " ).append( name ).append( ": " ).append( segment.getText() )
          .append( '\n' );
      }
    }
    return sb.toString();
  }

  /**
   * Builds the markdown document: header with date, start and end time, participants, optional
   * summary, then the sorted segments. The end time is the moment of building, not the time of
   * stop().
   */
  @Nonnull
  private String buildMarkdown( @Nullable String summary )
  {
    SimpleDateFormat dateFormat = new SimpleDateFormat( "dd.MM.yyyy" );
    SimpleDateFormat timeFormat = new SimpleDateFormat( "HH:mm:ss" );
    long now = System.currentTimeMillis();
    Locale locale = TranscriptionService.getInstance().getLocale();
    String documentTitle = CoWorkCallsServerPlugin.MSG.getMsg( locale, "cowork.calls.transcript.document.title" );
    String labelDate = CoWorkCallsServerPlugin.MSG.getMsg( locale, "cowork.calls.transcript.document.date" );
    String labelStart = CoWorkCallsServerPlugin.MSG.getMsg( locale, "cowork.calls.transcript.document.start" );
    String labelEnd = CoWorkCallsServerPlugin.MSG.getMsg( locale, "cowork.calls.transcript.document.end" );
    String labelParticipants = CoWorkCallsServerPlugin.MSG.getMsg( locale, "cowork.calls.transcript.document.participants" );
    String labelSummary = CoWorkCallsServerPlugin.MSG.getMsg( locale, "cowork.calls.transcript.document.summary" );
    String labelTranscript = CoWorkCallsServerPlugin.MSG.getMsg( locale, "cowork.calls.transcript.document.transcript" );
    String emptyTranscript = CoWorkCallsServerPlugin.MSG.getMsg( locale, "cowork.calls.transcript.document.emptysegments" );

    StringBuilder sb = new StringBuilder();
    sb.append( "# " ).append( documentTitle ).append( "\n\n" );
    sb.append( "**" ).append( labelDate ).append( ":** " ).append( dateFormat.format( new Date( this.startTime ) ) ).append( "\n" );
    sb.append( "**" ).append( labelStart ).append( ":** " ).append( timeFormat.format( new Date( this.startTime ) ) ).append( "\n" );
    sb.append( "**" ).append( labelEnd ).append( ":** " ).append( timeFormat.format( new Date( now ) ) ).append( "\n\n" );

    sb.append( "## " ).append( labelParticipants ).append( "\n\n" );
    // Iterating a synchronized map requires holding its lock explicitly, otherwise concurrent
    // putIfAbsent calls could fail the iteration.
    synchronized( this.speakerNames )
    {
      for( Map.Entry<GUID, String> entry : this.speakerNames.entrySet() )
      {
        sb.append( "- " ).append( entry.getValue() ).append( '\n' );
      }
    }
    sb.append( '\n' );

    if( summary != null && !summary.isBlank() )
    {
      sb.append( "## " ).append( labelSummary ).append( "\n\n" );
      sb.append( summary ).append( "\n\n" );
    }

    sb.append( "## " ).append( labelTranscript ).append( "\n\n" );

    List<TranscriptSegment> sorted = getSortedSegments();
    if( sorted.isEmpty() )
    {
      sb.append( emptyTranscript ).append( '\n' );
    }
    else
    {
      for( TranscriptSegment segment : sorted )
      {
        String time = timeFormat.format( new Date( segment.getStartTime() ) );
        if( segment.isSystem() )
        {
          sb.append( "**[" ).append( time ).append( "]** *" ).append( segment.getDisplayText( locale ) ).append( "*\n\n" );
        }
        else
        {
          String name = segment.getSpeakerName() != null ? segment.getSpeakerName() : segment.getSpeakerUserId().toString();
          sb.append( "**[" ).append( time ).append( "] " ).append( name ).append( ":** " )
            .append( segment.getText() ).append( "\n\n" );
        }
      }
    }
    return sb.toString();
  }

  /**
   * Runs on the common pool; failures are only logged, so a failed post leaves no transcript in
   * the channel.
   */
  private void postTranscript()
  {
    // The plain text is captured before going async, so the summary sees the segments present at
    // stop time.
    String plainText = toPlainText();
    ForkJoinPool.commonPool().execute( () -> {
      try
      {
        String summary = null;
        // A missing setting (null) is treated as disabled.
        Boolean includeSummary = TranscriptionService.VALUE_SUMMARY_ENABLED.get();
        if( includeSummary != null && includeSummary && !plainText.isEmpty() )
        {
          summary = TranscriptionService.getInstance().summarize( plainText );
        }

        byte[] mdData = buildMarkdown( summary ).getBytes( StandardCharsets.UTF_8 );

        String filename = "transcript_" + new SimpleDateFormat( "yyyy-MM-dd_HH-mm" ).format( new Date( this.startTime ) ) + ".md";

        CoWorkAttachment attachment = CoWorkAttachment.create( null, filename, mdData.length );
        attachment.setType( "markdown" );

        FastByteArrayInputStream inputStream = new FastByteArrayInputStream( mdData );
        CoWorkManager.getInstance().saveAttachment( this.channelId, attachment, inputStream );

        List<GUID> attachmentIds = new ArrayList<>();
        attachmentIds.add( attachment.getId() );

        // With no summary the chat message carries only the attachment and empty text.
        String messageText = summary != null && !summary.isBlank() ? summary : "";
        CoWorkManager.getInstance().addMessage( null, this.channelId, null, null, messageText, attachmentIds );

        logger.info( "Transcript posted to channel " + this.channelId + " as " + filename );
      }
      catch( Exception e )
      {
        logger.error( "Failed to post transcript to channel " + this.channelId + ": " + e.getMessage(), e );
      }
    } );
  }

  /**
   * Stop the transcript and release all audio buffers. When post is true and there are
   * segments, the transcript is posted as a markdown attachment to the channel.
   *
   * @param post whether to post the transcript to the channel
   */
  public void stop( boolean post )
  {
    // Set first so that inserts racing with shutdown are rejected. The field is not volatile, so
    // other threads may see the change late.
    this.closed = true;
    for( SpeakerAudioRecorder buffer : this.audioBuffers.values() )
    {
      buffer.close();
    }
    this.audioBuffers.clear();
    // With no segments at all, even system markers, nothing is posted.
    if( post && !this.segments.isEmpty() )
    {
      postTranscript();
    }
  }

  @Nonnull
  private List<TranscriptSegment> getSortedSegments()
  {
    List<TranscriptSegment> sorted;
    synchronized( this.segments )
    {
      sorted = new ArrayList<>( this.segments );
    }
    sorted.sort( ( a, b ) -> Long.compare( a.getStartTime(), b.getStartTime() ) );
    return sorted;
  }

  /**
   * Returns false when closed or when deduplication rejects the segment. The duplicate check and
   * the add share one lock, so two equal segments cannot both pass the check.
   */
  private boolean insertSegment( @Nonnull TranscriptSegment segment, boolean persist, boolean deduplicate )
  {
    if( this.closed )
    {
      return false;
    }
    synchronized( this.segments )
    {
      if( deduplicate && isDuplicate( segment ) )
      {
        return false;
      }
      this.segments.add( segment );
    }
    // Recording the name, broadcasting and persisting run outside the list lock to keep it short.
    recordSpeakerName( segment );
    broadcastSegment( segment );
    if( persist )
    {
      CoWorkCallsManager.PersistenceEvent.sendTranscriptSegment( this.channelId, segment );
    }
    return true;
  }

  /**
   * Remember the display name of the speaker of an inserted segment. System segments are ignored.
   *
   * @param segment the inserted segment
   */
  private void recordSpeakerName( @Nonnull TranscriptSegment segment )
  {
    GUID userId = segment.getSpeakerUserId();
    if( segment.isSystem() || userId == null )
    {
      return;
    }
    String name = segment.getSpeakerName();
    this.speakerNames.putIfAbsent( userId, name != null ? name : userId.toString() );
  }

  private boolean isDuplicate( @Nonnull TranscriptSegment candidate )
  {
    for( TranscriptSegment existing : this.segments )
    {
      if( isSameSegment( existing, candidate ) )
      {
        return true;
      }
    }
    return false;
  }

  private static boolean isSameSegment( @Nonnull TranscriptSegment a, @Nonnull TranscriptSegment b )
  {
    // Two segments are equal only if every field matches, including null system keys and parameter
    // arrays compared element by element.
    return a.getStartTime() == b.getStartTime()
           && a.getEndTime() == b.getEndTime()
           && Objects.equals( a.getSpeakerName(), b.getSpeakerName() )
           && Objects.equals( a.getSpeakerUserId(), b.getSpeakerUserId() )
           && Objects.equals( a.getText(), b.getText() )
           && Objects.equals( a.getSystemMessageKey(), b.getSystemMessageKey() )
           && Arrays.equals( a.getSystemMessageParams(), b.getSystemMessageParams() );
  }

  private void broadcastSegment( @Nonnull TranscriptSegment segment )
  {
    // Sending is async and per recipient; the recipient set is read at send time, not at insert
    // time.
    ForkJoinPool.commonPool().execute( () -> {
      WebSocketEventHandler handler = WebSocketEventHandler.getInstance();
      WebSocketEventData event = new WebSocketEventData( "cowork.call.transcript", segment );
      for( String clientId : this.recipientsSupplier.get() )
      {
        handler.sendEvent( clientId, () -> event );
      }
    } );
  }
}
