package com.inet.cowork.calls.server.sfu.transcript;

import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decodes Opus packets with Concentus and segments the decoded PCM audio.
 * Accumulates decoded PCM audio up to a time window ({@code flushThresholdMillis}),
 * converts decoded stereo 48 kHz PCM to mono 48 kHz PCM, writes it as a mono 48 kHz WAV file, and
 * enqueues the segment for transcription via {@link TranscriptSession}.
 * <p>
 * Audio that follows the kept audio of a segment is held in a pending buffer and flushed after a fixed
 * 1500 ms timeout.
 */
public class AudioSegmenter
{
  private static final Logger           logger         = LogManager.getLogger("CoWork Transcript");
  /**
   * One daemon thread shared by all segmenters decodes packets in arrival order and runs flush
   * timeouts, so a single Opus decoder is never used concurrently and JVM shutdown is not blocked.
   */
  private static final ScheduledExecutorService executor       = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread( r, "CoWork-Transcript" );
    t.setDaemon( true );
    return t;
  } );
  private static final int    STEREO                       = 2;
  /**
   * Opus streams are decoded as stereo at 48 kHz.
   */
  private static final int    DECODED_SAMPLE_RATE_HZ       = 48_000;
  // 120 ms at 48 kHz, the longest Opus packet
  private static final int    MAX_OPUS_FRAME_SIZE_SAMPLES  = 5760;
  /** Stereo frames accepted by {@link OpusDecoder#decode(byte[], int, int, short[], int, int, boolean)}. */
  private static final int    MAX_STEREO_FRAMES            = MAX_OPUS_FRAME_SIZE_SAMPLES * STEREO;
  private static final int    BITS_PER_BYTE                = 8;
  private static final int    LOCAL_SILENCE_LEAD_IN_MILLIS = 500;
  /**
   * Bytes for 500 ms of mono 16-bit audio: 500 * 48000 / 1000 = 24000 samples, times 2 bytes =
   * 48000 bytes.
   */
  private static final int    LOCAL_SILENCE_LEAD_IN_BYTES  =
                                                          ( LOCAL_SILENCE_LEAD_IN_MILLIS * DECODED_SAMPLE_RATE_HZ / 1000 ) * 2;
  /**
   * Silence after kept audio waits this long for more kept audio before the segment is emitted.
   */
  private static final long   SILENCE_FLUSH_TIMEOUT_MILLIS = 1500;

  private final OpusDecoder  decoder;
  private final @Nonnull String captureId;
  private final @Nullable String speakerLabel;
  private final @Nonnull GUID speakerUserId;
  private final @Nonnull TranscriptSession resultSink;
  private final long                    flushThresholdMillis;

  // Main buffer (whole chunk)
  private FastByteArrayOutputStream mainPcmBuffer = new FastByteArrayOutputStream();
  // Pending buffer (quiet speech/silence that may be kept or dropped)
  private FastByteArrayOutputStream pendingPcmBuffer = new FastByteArrayOutputStream();

  /**
   * Samples per channel in the main buffer, including lead-in and merged pending audio; zero means
   * no segment is open.
   */
  private int bufferedSamplesPerChannel;
  private int pendingSamplesPerChannel;
  private long speechSamplesPerChannel;
  private long quietSamplesPerChannel;
  /**
   * Quiet samples in the pending buffer; they are added to quietSamplesPerChannel only if the
   * pending audio is merged.
   */
  private long pendingQuietSamplesPerChannel;
  private long segmentStartMillis;
  private long segmentEndMillis;
  private boolean flagged;
  /** True while transcription is paused. */
  private boolean paused;
  private boolean closed;
  // Silence lead-in: a ring buffer of recent PCM written before the first audio of a new segment.
  private final byte[] lastPcm = new byte[LOCAL_SILENCE_LEAD_IN_BYTES];
  private int lastPcmWriteIndex;
  private int lastPcmBytes;
  private @Nullable ScheduledFuture<?> flushTimer;

  /**
   * Creates a segmenter that flushes buffered PCM after the specified time window and
   * uses the provided sink for enqueuing transcription results.
   *
   * @param captureId            the capture identifier
   * @param speakerLabel         the speaker label
   * @param speakerUserId        the speaker user identifier
   * @param resultSink           the sink that receives the segments
   * @param flushThresholdMillis buffered audio duration before flushing
   * @throws OpusException if the Opus decoder cannot be created
   */
  public AudioSegmenter( @Nonnull String captureId, @Nullable String speakerLabel, @Nonnull GUID speakerUserId,
                         @Nonnull TranscriptSession resultSink, long flushThresholdMillis )
      throws OpusException
  {
    this.captureId = captureId;
    this.speakerLabel = speakerLabel;
    this.speakerUserId = speakerUserId;
    this.resultSink = resultSink;
    this.flushThresholdMillis = flushThresholdMillis;
    // Always decode to stereo.
    this.decoder = new OpusDecoder( DECODED_SAMPLE_RATE_HZ, STEREO );
  }

  /**
   * Enqueues audio for decoding on the transcript executor.
   */
  synchronized void enqueue( byte[] data, int offset, int len, boolean voiced, boolean active, boolean strongVoiced, boolean quiet, boolean flaggedAudio )
  {
    scheduleDecode( data, offset, len, voiced, active, strongVoiced, quiet, flaggedAudio );
  }

  private void scheduleDecode( byte[] data, int offset, int len, boolean voiced, boolean active, boolean strongVoiced,
                               boolean quiet, boolean flaggedAudio )
  {
    if( closed )
    {
      return;
    }
    // The caller may reuse its buffer after enqueue returns, so the payload is copied before the
    // asynchronous decode.
    byte[] payload = Arrays.copyOfRange( data, offset, offset + len );
    executor.execute( () -> decodeAndProcess( payload, voiced, active, strongVoiced, quiet, flaggedAudio ) );
  }

  private void decodeAndProcess( byte @Nonnull [] payload, boolean voiced, boolean active, boolean strongVoiced,
                                 boolean quiet, boolean flaggedAudio )
  {
    try
    {
      short[] pcmBuffer = new short[MAX_STEREO_FRAMES];
      // Frame size is per channel; pcmBuffer holds 5760 * 2 interleaved shorts, so samplesRead is
      // samples per channel.
      int samplesRead = decoder.decode( payload, 0, payload.length, pcmBuffer, 0, MAX_OPUS_FRAME_SIZE_SAMPLES, false );
      if( samplesRead > 0 )
      {
        processPcm( pcmBuffer, samplesRead, voiced, active, strongVoiced, quiet, flaggedAudio );
      }
    }
    catch( OpusException e )
    {
      logger.warn( "Opus decode error for " + captureId + ": " + e.getMessage() );
    }
  }

  /**
   * Process a decoded PCM frame in stereo.
   *
   * @param pcmBuffer            stereo PCM shorts ({@code samplesPerChannel * 2} entries)
   * @param samplesPerChannel    per-channel frame size
   * @param voiced               whether this packet is kept in the current segment
   * @param active               whether this packet counts as speech
   * @param strongVoiced         when set, a voiced packet alone does not count as speech
   * @param quiet                whether this packet counts as quiet speech when it is not speech
   * @param flaggedAudio         whether quiet speech of this packet marks the segment as flagged
   */
  private synchronized void processPcm( short @Nonnull [] pcmBuffer, int samplesPerChannel, boolean voiced,
                                        boolean active, boolean strongVoiced, boolean quiet, boolean flaggedAudio )
  {
    if( closed )
    {
      return;
    }
    // && binds tighter than ||: a packet is speech if active, or voiced while strongVoiced is off.
    long speechSamples = active || voiced && !strongVoiced ? samplesPerChannel : 0;
    long quietSamples = speechSamples == 0 && quiet ? samplesPerChannel : 0;
    // Voiced packets are kept; quiet packets only as long as the segment contains no speech.
    boolean keep = voiced || quietSamples > 0 && speechSamplesPerChannel == 0;

    long nowMillis = System.currentTimeMillis();
    if( keep )
    {
      // Pending audio lies between earlier kept audio and this packet, so it is merged first to
      // keep the order in time.
      flushPendingToMain();

      if( bufferedSamplesPerChannel == 0 )
      {
        segmentStartMillis = nowMillis;
        // The lead-in goes in before the first kept packet so the segment starts with up to 500 ms
        // of preceding audio.
        flushLookbackToMain();
      }

      writeMonoPcm( mainPcmBuffer, pcmBuffer, samplesPerChannel );
      bufferedSamplesPerChannel += samplesPerChannel;
      if( speechSamples > 0 )
      {
        speechSamplesPerChannel += speechSamples;
      }
      else if( quietSamples > 0 )
      {
        quietSamplesPerChannel += quietSamples;
        flagged |= flaggedAudio;
      }
      segmentEndMillis = nowMillis;

      // Reaching the threshold emits at once with cutAtThreshold set; the kept audio never waits
      // for silence.
      if( samplesToMillis( bufferedSamplesPerChannel ) >= flushThresholdMillis )
      {
        emitSegment( true );
      }
      return;
    }

    // Other packets go into the pending buffer. They are kept later if kept audio follows or the segment holds speech.
    if( bufferedSamplesPerChannel == 0 )
    {
      appendToLookbackBuffer( pcmBuffer, samplesPerChannel );
      return;
    }

    writeMonoPcm( pendingPcmBuffer, pcmBuffer, samplesPerChannel );
    pendingSamplesPerChannel += samplesPerChannel;
    if( quietSamples > 0 )
    {
      pendingQuietSamplesPerChannel += quietSamples;
    }

    if( flushTimer == null )
    {
      // Two thirds of the threshold, e.g. 6000 ms gives 4000 ms. A segment at least this long is
      // emitted on its first trailing silence without waiting for the timer, and that silence is
      // dropped.
      long flushChunkMillis = 2 * flushThresholdMillis / 3;
      if( samplesToMillis( bufferedSamplesPerChannel ) >= flushChunkMillis )
      {
        discardPending();
        emitSegment( false );
      }
      else
      {
        // The timer starts only once per silence run; kept audio, a pause or close cancels or
        // replaces it.
        flushTimer = executor.schedule( this::onFlushTimeout, SILENCE_FLUSH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS );
      }
    }
  }

  /**
   * Writes decoded stereo PCM samples into a stream as mono 16-bit little-endian PCM.
   */
  private static void writeMonoPcm( @Nonnull FastByteArrayOutputStream out, short @Nonnull [] stereoPcm,
                                    int samplesPerChannel )
  {
    // Average left and right channels.
    for( int i = 0; i < samplesPerChannel; i++ )
    {
      int left = stereoPcm[i * 2];
      int right = stereoPcm[i * 2 + 1];
      // Integer average of both channels; it stays within the 16-bit range, so the low 16 bits
      // give the sample.
      int monoSample = ( left + right ) / 2;
      out.write( monoSample & 0xFF );
      out.write( ( monoSample >> 8 ) & 0xFF );
    }
  }

  /**
   * Stores recent PCM as mono in the lead-in ring buffer.
   */
  private void appendToLookbackBuffer( short @Nonnull [] pcmBuffer, int samplesPerChannel )
  {
    for( int i = 0; i < samplesPerChannel; i++ )
    {
      int left = pcmBuffer[i * 2];
      int right = pcmBuffer[i * 2 + 1];
      int monoSample = ( left + right ) / 2;
      lastPcm[lastPcmWriteIndex] = (byte)( monoSample & 0xFF );
      lastPcm[lastPcmWriteIndex + 1] = (byte)( ( monoSample >> 8 ) & 0xFF );
      // The write index wraps, so only the newest 500 ms remain; lastPcmBytes stops at the
      // capacity.
      lastPcmWriteIndex = ( lastPcmWriteIndex + 2 ) % LOCAL_SILENCE_LEAD_IN_BYTES;
      if( lastPcmBytes < LOCAL_SILENCE_LEAD_IN_BYTES )
      {
        lastPcmBytes += 2;
      }
    }
  }

  private void flushLookbackToMain()
  {
    if( lastPcmBytes == 0 )
    {
      return;
    }
    // Oldest stored byte. When the buffer is full, start equals the write index and the copy is
    // split at the array end.
    int start = ( lastPcmWriteIndex - lastPcmBytes + LOCAL_SILENCE_LEAD_IN_BYTES ) % LOCAL_SILENCE_LEAD_IN_BYTES;
    if( start + lastPcmBytes <= LOCAL_SILENCE_LEAD_IN_BYTES )
    {
      mainPcmBuffer.write( lastPcm, start, lastPcmBytes );
    }
    else
    {
      int firstSegment = LOCAL_SILENCE_LEAD_IN_BYTES - start;
      mainPcmBuffer.write( lastPcm, start, firstSegment );
      mainPcmBuffer.write( lastPcm, 0, lastPcmBytes - firstSegment );
    }
    bufferedSamplesPerChannel += lastPcmBytes / 2;
    lastPcmBytes = 0;
    // The ring is emptied after use, so the lead-in is written into at most one segment.
    lastPcmWriteIndex = 0;
  }

  private void flushPendingToMain()
  {
    if( flushTimer != null )
    {
      flushTimer.cancel( false );
      flushTimer = null;
    }
    if( pendingSamplesPerChannel > 0 )
    {
      // Pending quiet samples count as quiet only once merged; discarded pending audio never
      // changes the totals.
      mainPcmBuffer.write( pendingPcmBuffer.toByteArray() );
      bufferedSamplesPerChannel += pendingSamplesPerChannel;
      quietSamplesPerChannel += pendingQuietSamplesPerChannel;
      pendingPcmBuffer = new FastByteArrayOutputStream();
      pendingSamplesPerChannel = 0;
      pendingQuietSamplesPerChannel = 0;
    }
  }

  private void discardPending()
  {
    pendingPcmBuffer = new FastByteArrayOutputStream();
    pendingSamplesPerChannel = 0;
    pendingQuietSamplesPerChannel = 0;
  }

  /**
   * Moves pending audio into the main buffer when the segment holds speech or quiet speech; without speech only
   * the first 250 ms are kept.
   */
  private void flushPendingIfVoiced()
  {
    if( pendingSamplesPerChannel > 0 )
    {
      // Without speech at most 12000 samples (24000 bytes) of pending audio are kept; with neither
      // speech nor quiet audio, nothing is kept.
      int maxPendingSamplesPerChannel = 12000; // 250 ms at 48 kHz
      int keepSamplesPerChannel = speechSamplesPerChannel > 0
                                                             ? pendingSamplesPerChannel
                                                             : Math.min( pendingSamplesPerChannel,
                                                                 maxPendingSamplesPerChannel );
      if( speechSamplesPerChannel > 0 || quietSamplesPerChannel > 0 )
      {
        // Byte count is samples * 2 for mono 16-bit data.
        mainPcmBuffer.write( pendingPcmBuffer.toByteArray(), 0, keepSamplesPerChannel * 2 );
        bufferedSamplesPerChannel += keepSamplesPerChannel;
      }
    }
    discardPending();
  }

  /**
   * Pause or resume transcription processing.
   * When pausing, moves any pending audio into the current segment.
   * When resuming, schedules the flush timer if audio is buffered.
   *
   * @param paused {@code true} to pause transcript processing, {@code false} to resume
   */
  public synchronized void setPaused( boolean paused )
  {
    if( closed || this.paused == paused )
    {
      return;
    }
    this.paused = paused;
    if( paused )
    {
      // Pausing merges pending audio and cancels the timer, so the open segment stays open until
      // resume or close.
      flushPendingToMain();
    }
    else
    {
      // Start the flush timer for the buffered segment
      if( bufferedSamplesPerChannel > 0 && flushTimer == null )
      {
        flushTimer = executor.schedule( this::onFlushTimeout, SILENCE_FLUSH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS );
      }
    }
  }

  private synchronized void onFlushTimeout()
  {
    // Cleared first so a later silence packet can schedule a new timer.
    flushTimer = null;
    if( closed )
    {
      return;
    }
    flushPendingIfVoiced();
    emitSegment( false );
  }

  /**
   * Closes the segmenter, cancels pending flush work, and emits any remaining buffered audio as a final segment.
   */
  public synchronized void close()
  {
    if( closed )
    {
      return;
    }
    closed = true;
    if( flushTimer != null )
    {
      flushTimer.cancel( false );
      flushTimer = null;
    }
    // Runs after closed is set, so the packets still queued on the executor are ignored and this
    // is the last segment.
    flushPendingIfVoiced();
    emitSegment( false );
  }

  private void emitSegment( boolean cutAtThreshold )
  {
    if( bufferedSamplesPerChannel == 0 )
    {
      return;
    }
    // Totals are read before the reset below; a new buffer is created instead of being cleared,
    // because the bytes copied out go on into the WAV.
    byte[] pcm = mainPcmBuffer.toByteArray();
    SegmentSummary summary = SegmentSummary.create( samplesToMillis( speechSamplesPerChannel ),
                                                    samplesToMillis( quietSamplesPerChannel ), flagged,
                                                    segmentStartMillis, segmentEndMillis, cutAtThreshold );

    mainPcmBuffer = new FastByteArrayOutputStream();

    // Reset state
    bufferedSamplesPerChannel = 0;
    speechSamplesPerChannel = 0;
    quietSamplesPerChannel = 0;
    flagged = false;
    segmentStartMillis = 0;
    segmentEndMillis = 0;

    byte[] wav = toWav( pcm, DECODED_SAMPLE_RATE_HZ );
    resultSink.enqueueTranscription( captureId, speakerLabel, speakerUserId, summary.getStartMillis(), summary.getEndMillis(), wav,
                                     summary );
  }

  private static long samplesToMillis( long samplesPerChannel )
  {
    // Integer division truncates, e.g. 960 samples = 20 ms and 47 samples = 0 ms.
    return samplesPerChannel * 1000 / DECODED_SAMPLE_RATE_HZ;
  }

  /** Wraps little-endian PCM bytes in a RIFF/WAVE header for the given mono, 16-bit sample rate. */
  private static byte[] toWav( byte[] data, int sampleRate )
  {
    int channels = 1;
    int bytesPerSample = 2;
    int pcmDataLength = data.length;
    // RIFF chunk size is the file length minus 8: 44-byte header minus 8 = 36, plus the data.
    int totalDataLen = pcmDataLength + 36;
    int byteRate = sampleRate * channels * bytesPerSample;

    byte[] header = new byte[44];
    header[0] = 'R';
    header[1] = 'I';
    header[2] = 'F';
    header[3] = 'F';
    writeIntLE( header, 4, totalDataLen );
    header[8] = 'W';
    header[9] = 'A';
    header[10] = 'V';
    header[11] = 'E';
    header[12] = 'f';
    header[13] = 'm';
    header[14] = 't';
    header[15] = ' ';
    writeIntLE( header, 16, 16 ); // PCM subchunk size
    writeShortLE( header, 20, 1 ); // Audio format = PCM
    writeShortLE( header, 22, channels ); // Num channels
    writeIntLE( header, 24, sampleRate ); // Sample rate
    writeIntLE( header, 28, byteRate ); // Byte rate
    writeShortLE( header, 32, channels * bytesPerSample ); // Block align
    writeShortLE( header, 34, bytesPerSample * BITS_PER_BYTE ); // Bits per sample
    header[36] = 'd';
    header[37] = 'a';
    header[38] = 't';
    header[39] = 'a';
    writeIntLE( header, 40, pcmDataLength );

    byte[] wavBytes = new byte[header.length + pcmDataLength];
    System.arraycopy( header, 0, wavBytes, 0, header.length );
    System.arraycopy( data, 0, wavBytes, header.length, pcmDataLength );
    return wavBytes;
  }

  private static void writeIntLE( byte[] buf, int offset, int val )
  {
    // The cast keeps the lowest 8 bits of each shifted value, which writes little-endian byte
    // order.
    buf[offset] = (byte)val;
    buf[offset + 1] = (byte)( val >> BITS_PER_BYTE );
    buf[offset + 2] = (byte)( val >> (2 * BITS_PER_BYTE) );
    buf[offset + 3] = (byte)( val >> (3 * BITS_PER_BYTE) );
  }

  private static void writeShortLE( byte[] buf, int offset, int val )
  {
    buf[offset] = (byte)val;
    buf[offset + 1] = (byte)( val >> BITS_PER_BYTE );
  }

}
