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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects the transcript of a call in one channel.
 *
 * <ul>
 *   <li><b>Audio</b>: {@link #startCapture(String, String, GUID)},
 *       {@link #pushAudio(String, byte[], int, int, boolean, boolean, boolean, boolean, boolean)},
 *       {@link #stopCapture(String)} — each capture has its own {@link AudioSegmenter},
 *       whose completed segments are queued for transcription.</li>
 *   <li><b>Events</b>: {@link #addSystemSegment(String, boolean, String...)}
 *       records a system message with the current time as start time;
 *       {@link #addSegment(TranscriptSegment)} adds a pre-built segment unless it
 *       is already present. Both feed the same broadcasted store.</li>
 * </ul>
 *
 * <p>{@link #finish(boolean)} waits for the transcription queue and (when asked)
 * posts the final transcript to the channel as a markdown attachment.</p>
 *
 * <p>Transcriptions are queued per session so the next request receives the
 * previous completed text of the capture as context.</p>
 *
 * <p>The web API answers the session as JSON; the fields of the audio and transcription work are transient.</p>
 */
public class TranscriptSession {

  private static final Logger logger = LogManager.getLogger("CoWork Transcript");

  @Nonnull
  private final GUID channelId;

  /** Keyed by captureId */
  @Nonnull
  private final transient ConcurrentHashMap<String, AudioSegmenter> captureBuffers = new ConcurrentHashMap<>();

  private final List<TranscriptSegment> segments = Collections.synchronizedList(new ArrayList<>());

  /** Maps speaker id to speaker name, so that we can display names in the transcript instead of just IDs. */
  private final Map<GUID, String> participantNames = Collections.synchronizedMap(new LinkedHashMap<>());

  private final transient Supplier<Set<String>> sessionIdsSupplier;
  private final transient AsyncTranscriber engine;
  private final transient ConcurrentHashMap<String, String> previousTexts = new ConcurrentHashMap<>();
  private final transient ConcurrentHashMap<String, Boolean> continuationFlags = new ConcurrentHashMap<>();
  private final boolean broadcast;

  private final long startTime;

  private final transient Object lock = new Object();
  private transient CompletableFuture<Void> pendingTranscription = CompletableFuture.completedFuture(null);
  private volatile boolean closing;
  private volatile boolean closed;

  /**
   * Transcriptions go to the shared TranscriptionService and segments are both sent to sockets and
   * persisted.
   */
  public TranscriptSession(@Nonnull GUID channelId, @Nonnull Supplier<Set<String>> sessionIdsSupplier) {
    this(channelId, sessionIdsSupplier, request -> TranscriptionService.getInstance().transcribeAsync(request), true);
  }

  /**
   * The engine and the broadcast flag can be swapped so transcription and persistence can run
   * without the shared service.
   */
  TranscriptSession(@Nonnull GUID channelId,
                    @Nonnull Supplier<Set<String>> sessionIdsSupplier,
                    @Nonnull AsyncTranscriber engine,
                    boolean broadcast) {
    this.channelId = channelId;
    this.sessionIdsSupplier = sessionIdsSupplier;
    this.engine = engine;
    this.broadcast = broadcast;
    // Start of the session; used for the document header and the attachment file name, not for
    // segment times.
    this.startTime = System.currentTimeMillis();
  }

  public void startCapture(@Nonnull String captureId, @Nullable String displayName, @Nonnull GUID speakerUserId) {
    // Captures that start after finish has begun are ignored, so no audio is buffered that would
    // never be transcribed.
    if (closing || closed) {
      return;
    }
    // The first name seen for a speaker wins; a null display name falls back to the user id text.
    participantNames.putIfAbsent(speakerUserId, displayName != null ? displayName : speakerUserId.toString());
    // A capture id already present keeps its segmenter. If creation fails the mapping function
    // returns null, so nothing is stored and later pushes for this id are dropped.
    captureBuffers.computeIfAbsent(captureId, c -> {
      try {
        long chunkDurationMillis = TranscriptionService.getInstance().getChunkDurationMillis();
        return new AudioSegmenter(c, displayName, speakerUserId, this, chunkDurationMillis);
      } catch (OpusException e) {
        logger.error("Failed to create AudioCaptureBuffer for " + c + ": " + e.getMessage());
        return null;
      }
    });
  }

  public void stopCapture(@Nonnull String captureId) {
    // Removing before closing means concurrent pushes for this id find no segmenter and are
    // dropped.
    AudioSegmenter buffer = captureBuffers.remove(captureId);
    if (buffer != null) {
      buffer.close();
    }
  }

  public void pushAudio(@Nonnull String captureId, byte[] pcm, int offset, int length,
                        boolean voiced, boolean active, boolean strongVoiced, boolean quiet, boolean flaggedAudio) {
    AudioSegmenter buffer = captureBuffers.get(captureId);
    if (buffer != null) {
      buffer.enqueue(pcm, offset, length, voiced, active, strongVoiced, quiet, flaggedAudio);
    }
  }

  public void setPaused(@Nonnull String captureId, boolean paused) {
    AudioSegmenter buffer = captureBuffers.get(captureId);
    if (buffer != null) {
      buffer.setPaused(paused);
    }
  }

  /**
   * Called by the AudioSegmenter when a segment is ready for transcription.
   * Queues the transcription request behind the pending transcriptions of this session.
   */
  void enqueueTranscription(@Nonnull String captureId, @Nullable String speakerName,
                            @Nonnull GUID speakerUserId, long startMillis, long endMillis,
                            byte[] wavData, @Nonnull SegmentSummary settings) {
    // Summaries that are not complete are dropped here, so they never reach the queue or change
    // the continuation state.
    if (!settings.isComplete()) {
      return;
    }
    // Guarded by lock so finish sees either this request in the chain or closed already set, never
    // a request added after it took the chain.
    synchronized (lock) {
      if (closed) {
        return;
      }
      // Context is only handed over when the previous segment of this capture was flagged as
      // continuing; the flag stored for the next segment is whether this one was cut at the
      // length threshold.
      boolean previousWasIncomplete = continuationFlags.getOrDefault(captureId, Boolean.FALSE);
      continuationFlags.put(captureId, settings.isCutAtThreshold());
      // Swallowing the previous error keeps one failed transcription from cancelling every later
      // one in the chain, and keeps requests strictly one after another.
      pendingTranscription = pendingTranscription.handle((ignored, previousError) -> null)
              .thenCompose(ignored -> {
                String previousText = previousWasIncomplete ? previousTexts.get(captureId) : null;
                return engine.transcribe(new TranscriptionRequest(wavData, settings, previousText));
              })
              .thenAccept(result -> {
                var text = result.text();
                if (text != null && !text.isBlank()) {
                  previousTexts.put(captureId, text);
                  TranscriptSegment segment = new TranscriptSegment(
                          speakerName,
                          speakerUserId,
                          startMillis,
                          endMillis,
                          text
                  );
                  // Allowed while closing, because queued results can finish after finish() has
                  // set closed.
                  storeSegment(segment, broadcast, false, true);
                } else {
                  // A blank result clears the context so the next segment does not continue stale
                  // text.
                  previousTexts.remove(captureId);
                }
              })
              .exceptionally(e -> {
                // A failure also clears the context and completes normally, so the chain goes on.
                previousTexts.remove(captureId);
                logger.error("Queued transcription failed: " + e.getMessage(), e);
                return null;
              });
    }
  }

  public @Nonnull List<TranscriptSegment> getSegments() {
    // Copying under the list's own monitor, which synchronizedList uses, avoids a
    // ConcurrentModificationException while results are added.
    synchronized (segments) {
      return new ArrayList<>(segments);
    }
  }

  public @Nullable TranscriptSegment addSystemSegment(@Nonnull String messageKey, boolean broadcast,
                                                      @Nullable String... params) {
    if (closing || closed) {
      return null;
    }
    long time = System.currentTimeMillis();
    TranscriptSegment segment = new TranscriptSegment(time, messageKey, params);
    // Returns null when the session is already closed.
    return storeSegment(segment, broadcast, false, false) ? segment : null;
  }

  public boolean addSegment(@Nonnull TranscriptSegment segment) {
    // Never broadcast to persistence, so replayed segments are not stored twice; exact copies are
    // skipped.
    return storeSegment(segment, false, true, false);
  }

  public @Nonnull String toText() {
    List<TranscriptSegment> sorted = getSortedSegments();
    // SimpleDateFormat is not thread-safe, so each call makes its own; times use the server's
    // default time zone.
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    Locale locale = TranscriptionService.getInstance().getLocale();
    StringBuilder sb = new StringBuilder();
    for (TranscriptSegment seg : sorted) {
      String time = sdf.format(new Date(seg.getStartTime()));
      if (seg.isSystem()) {
        sb.append('[').append(time).append("] ").append(seg.getDisplayText(locale)).append('\n');
      } else {
        String speaker = seg.getSpeakerName() != null ? seg.getSpeakerName() : seg.getSpeakerUserId().toString();
        sb.append('[').append(time).append("] ").append(speaker).append(": ").append(seg.getText()).append('\n');
      }
    }
    return sb.toString();
  }

  /**
   * Builds a full markdown transcript document including metadata header, participants list,
   * optional summary, and the chronological transcript.
   * @param aiSummary an optional summary of the transcript, added as its own section
   * @return a markdown document of the transcript
   */
  private @Nonnull String buildDocument(@Nullable String aiSummary) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    long endTime = System.currentTimeMillis();
    Locale locale = TranscriptionService.getInstance().getLocale();

    String title = CoWorkCallsServerPlugin.MSG.getMsg(locale, "cowork.calls.transcript.document.title");
    String dateLabel = CoWorkCallsServerPlugin.MSG.getMsg(locale, "cowork.calls.transcript.document.date");
    String startLabel = CoWorkCallsServerPlugin.MSG.getMsg(locale, "cowork.calls.transcript.document.start");
    String endLabel = CoWorkCallsServerPlugin.MSG.getMsg(locale, "cowork.calls.transcript.document.end");
    String participantsLabel = CoWorkCallsServerPlugin.MSG.getMsg(locale, "cowork.calls.transcript.document.participants");
    String summaryLabel = CoWorkCallsServerPlugin.MSG.getMsg(locale, "cowork.calls.transcript.document.summary");
    String transcriptLabel = CoWorkCallsServerPlugin.MSG.getMsg(locale, "cowork.calls.transcript.document.transcript");
    String emptyLabel = CoWorkCallsServerPlugin.MSG.getMsg(locale, "cowork.calls.transcript.document.emptysegments");

    StringBuilder sb = new StringBuilder();

    // Title
    sb.append("# ").append(title).append("\n\n");

    // Metadata
    sb.append("**").append(dateLabel).append(":** ").append(dateFormat.format(new Date(startTime))).append("\n");
    sb.append("**").append(startLabel).append(":** ").append(timeFormat.format(new Date(startTime))).append("\n");
    sb.append("**").append(endLabel).append(":** ").append(timeFormat.format(new Date(endTime))).append("\n\n");

    // Participants
    sb.append("## ").append(participantsLabel).append("\n\n");
    // Iterating a synchronizedMap view needs its monitor held manually.
    synchronized (participantNames) {
      for (Map.Entry<GUID, String> entry : participantNames.entrySet()) {
        sb.append("- ").append(entry.getValue()).append('\n');
      }
    }
    sb.append('\n');

    // Summary (when available)
    if (aiSummary != null && !aiSummary.isBlank()) {
      sb.append("## ").append(summaryLabel).append("\n\n");
      sb.append(aiSummary).append("\n\n");
    }

    // Transcript
    sb.append("## ").append(transcriptLabel).append("\n\n");

    List<TranscriptSegment> sorted = getSortedSegments();
    if (sorted.isEmpty()) {
      sb.append(emptyLabel).append('\n');
    } else {
      for (TranscriptSegment seg : sorted) {
        String time = timeFormat.format(new Date(seg.getStartTime()));
        if (seg.isSystem()) {
          sb.append("**[").append(time).append("]** *").append(seg.getDisplayText(locale)).append("*\n\n");
        } else {
          String speaker = seg.getSpeakerName() != null ? seg.getSpeakerName() : seg.getSpeakerUserId().toString();
          sb.append("**[").append(time).append("] ").append(speaker).append(":** ").append(seg.getText()).append("\n\n");
        }
      }
    }

    return sb.toString();
  }

  /**
   * Posts the transcript to the CoWork channel as a markdown attachment on a background thread.
   * If a summary is enabled, it is added to the document and used as the message text.
   */
  private void postTranscriptToChannel() {
    String transcriptText = toText();

    // Summary and attachment storage can be slow, so they run off the caller's thread; failures
    // are only logged.
    ForkJoinPool.commonPool().execute(() -> {
      try {
        // create summary (when enabled)
        String summary = null;
        Boolean summaryDesired = TranscriptionService.VALUE_SUMMARY_ENABLED.get();
        // The property value may be null, which counts as disabled; an empty transcript is never
        // summarized.
        if (summaryDesired != null && summaryDesired && !transcriptText.isEmpty()) {
          summary = TranscriptionService.getInstance().summarize(transcriptText);
        }

        // Document with Summary, List and Transcript
        String content = buildDocument(summary);
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);

        // filename
        String fileName = "transcript_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new Date(startTime)) + ".md";
        CoWorkAttachment attachment = CoWorkAttachment.create(null, fileName, bytes.length);
        attachment.setType("markdown");
        FastByteArrayInputStream contentStream = new FastByteArrayInputStream(bytes);
        CoWorkManager.getInstance().saveAttachment(channelId, attachment, contentStream);

        // create list with ids and add them to the message
        List<GUID> fileIds = new ArrayList<>();
        fileIds.add(attachment.getId());

        // create a text message for the channel
        String messageText = summary != null && !summary.isBlank() ? summary : "";

        // post channel message
        CoWorkManager.getInstance().addMessage(null,
                channelId,
                null,
                null,
                messageText,
                fileIds);

        logger.info("Transcript posted to channel " + channelId + " as " + fileName);
      } catch (Exception e) {
        logger.error("Failed to post transcript to channel " + channelId + ": " + e.getMessage(), e);
      }
    });
  }

  public void finish(boolean keep) {
    // Only the first call proceeds; a second finish returns at once, whatever keep it passes.
    synchronized (this) {
      if (closing || closed) {
        return;
      }
      closing = true;
    }
    // Closing segmenters may still hand their last segments to enqueueTranscription before closed
    // is set below.
    for (AudioSegmenter buffer : captureBuffers.values()) {
      buffer.close();
    }
    captureBuffers.clear();
    CompletableFuture<Void> transcriptions;
    synchronized (lock) {
      // After this, enqueueTranscription refuses new work, so the captured future covers every
      // accepted request.
      closed = true;
      transcriptions = pendingTranscription;
    }
    transcriptions.whenComplete((ignored, e) -> {
      if (e != null) {
        logger.error("Failed while waiting for queued transcriptions: " + e.getMessage(), e);
      }
      // Nothing is posted for a session without any segment.
      if (keep && !segments.isEmpty()) {
        postTranscriptToChannel();
      }
    });
  }

  /**
   * Returns a sorted copy of all segments ordered by start time.
   * Asynchronous transcription can produce segments out of order, so this ensures
   * the document always presents them chronologically.
   */
  private @Nonnull List<TranscriptSegment> getSortedSegments() {
    List<TranscriptSegment> sorted;
    synchronized (segments) {
      sorted = new ArrayList<>(segments);
    }
    // List.sort is stable, so segments with equal start times keep insertion order.
    sorted.sort((a, b) -> Long.compare(a.getStartTime(), b.getStartTime()));
    return sorted;
  }

  private boolean storeSegment(@Nonnull TranscriptSegment segment, boolean broadcast,
                               boolean deduplicate, boolean allowWhileClosing) {
    // Once closed, only queued transcription results may still be added.
    if (closed && !allowWhileClosing) {
      return false;
    }
    synchronized (segments) {
      // Check and add share the lock, so two equal segments arriving together cannot both be
      // added.
      if (deduplicate && isDuplicate(segment)) {
        return false;
      }
      segments.add(segment);
    }
    // Done outside the lock; broadcasting runs asynchronously on the common pool.
    recordParticipant(segment);
    broadcastSegment(segment);
    if (broadcast) {
      CoWorkCallsManager.PersistenceEvent.sendTranscriptSegment(channelId, segment);
    }
    return true;
  }

  private void recordParticipant(@Nonnull TranscriptSegment segment) {
    GUID speakerUserId = segment.getSpeakerUserId();
    if (segment.isSystem() || speakerUserId == null) {
      return;
    }
    String speakerName = segment.getSpeakerName();
    participantNames.putIfAbsent(speakerUserId, speakerName != null ? speakerName : speakerUserId.toString());
  }

  private boolean isDuplicate(@Nonnull TranscriptSegment candidate) {
    // Called only while holding the segments monitor; linear scan over all segments.
    for (TranscriptSegment segment : segments) {
      if (sameSegment(segment, candidate)) {
        return true;
      }
    }
    return false;
  }

  private static boolean sameSegment(@Nonnull TranscriptSegment left, @Nonnull TranscriptSegment right) {
    return left.getStartTime() == right.getStartTime()
            && left.getEndTime() == right.getEndTime()
            && Objects.equals(left.getSpeakerName(), right.getSpeakerName())
            && Objects.equals(left.getSpeakerUserId(), right.getSpeakerUserId())
            && Objects.equals(left.getText(), right.getText())
            && Objects.equals(left.getSystemMessageKey(), right.getSystemMessageKey())
            && Arrays.equals(left.getSystemMessageParams(), right.getSystemMessageParams());
  }

  private void broadcastSegment(@Nonnull TranscriptSegment segment) {
    // The session ids are read when the task runs, so clients that joined meanwhile also receive
    // the segment.
    ForkJoinPool.commonPool().execute(() -> {
      Set<String> sessionIds = sessionIdsSupplier.get();
      if (sessionIds.isEmpty()) {
        return;
      }
      var dispatcher = WebSocketEventHandler.getInstance();
      WebSocketEventData data = new WebSocketEventData("cowork.call.transcript", segment);
      for (String sessionId : sessionIds) {
        dispatcher.sendEvent(sessionId, () -> data);
      }
    });
  }
}
