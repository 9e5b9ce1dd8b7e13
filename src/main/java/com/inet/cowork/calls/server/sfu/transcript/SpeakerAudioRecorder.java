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
 * Records raw Opus frames from a single speaker, tracks speaking state (mute/unmute),
 * decodes Opus to 16-bit mono PCM, and segments into chunks at configurable duration limits.
 * <p>
 * Silence detection is based on mute events: when the speaker mutes, a 1500 ms timer starts;
 * if the speaker does not unmute before it expires, the segment is flushed. Segments are capped
 * at the configured maximum duration (measured by the buffered sample count). While the speaker
 * is muted and no grace timer is running, a ring buffer keeps only the most recent samples, so
 * that the audio just before unmuting is still included in the next segment.
 * </p>
 */
public class SpeakerAudioRecorder {

  private static final Logger log                      = LogManager.getLogger( "CoWork Transcript" );

  /** Opus sample rate in Hz. */
  private static final int      SAMPLE_RATE            = 48000;

  /**
   * Ring buffer capacity in bytes (half a second of 16-bit mono audio at {@value #SAMPLE_RATE} Hz).
   */
  private static final int      BACKGROUND_BUFFER_SIZE = 48000;

  /** Grace period in milliseconds after the speaker mutes before the current segment is flushed. */
  private static final long SILENCE_GRACE_MS = 1500;

  /** Shared single daemon thread that decodes Opus frames and runs the silence timers. */
  private static final ScheduledExecutorService decodeExecutor = Executors.newSingleThreadScheduledExecutor( r -> {
    Thread t = new Thread( r, "CoWork-Transcript" );
    t.setDaemon( true );
    return t;
  } );

  private final OpusDecoder      decoder;
  @Nonnull
  private final String           clientId;
  @Nullable
  private final String           speakerName;
  @Nonnull
  private final GUID             speakerUserId;
  @Nonnull
  private final CallTranscript   sink;
  private final long             maxSegmentMillis;

  private FastByteArrayOutputStream buffer               = new FastByteArrayOutputStream();
  /** Whether this speaker is currently unmuted (speaking). */
  private boolean                speaking;
  /** Wall-clock start of the current segment (passed as the chunk start time). */
  private long                   segmentStartMillis;
  /** Wall-clock timestamp of the last decoded PCM sample (for timestamp estimation). */
  private long                   lastSampleMillis;
  /** PCM sample count accumulated since the last flush (for max-segment limit). */
  private int                    bufferedSamples;
  /** Whether the speaker has left the call and this recorder is closed. */
  private boolean                closed;

  /**
   * Ring buffer with the most recent decoded PCM audio received while the speaker is muted
   * and no grace timer is running. When the speaker starts speaking, its content is copied into
   * the active {@link #buffer} as pre-roll.
   */
  private final byte[]           ringBuffer              = new byte[BACKGROUND_BUFFER_SIZE];
  /** Current write position in the ring buffer (next byte to be overwritten). */
  private int                    ringWritePos;
  /** Number of valid bytes currently held in the ring buffer. */
  private int                    ringFilled;
  /** Grace-period timer that flushes the segment 1500 ms after the speaker mutes. */
  @Nullable
  private ScheduledFuture<?>     silenceTimer;

  /**
   * Creates a recorder for the given speaker.
   *
   * @param clientId          the SFU client ID
   * @param speakerName       the speaker display name
   * @param speakerUserId     the speaker user id
   * @param sink              the transcript sink for flushing chunks
   * @param maxSegmentMillis  maximum segment duration in milliseconds
   * @throws OpusException if the Opus decoder cannot be initialized
   */
  public SpeakerAudioRecorder( @Nonnull String clientId, @Nullable String speakerName, @Nonnull GUID speakerUserId, @Nonnull CallTranscript sink,
                               long maxSegmentMillis ) throws OpusException {
    this.clientId = clientId;
    this.speakerName = speakerName;
    this.speakerUserId = speakerUserId;
    this.sink = sink;
    this.maxSegmentMillis = maxSegmentMillis;
    // The decoder produces stereo; frames are later mixed to mono by averaging the two channels.
    this.decoder = new OpusDecoder( SAMPLE_RATE, 2 );
  }

  /**
   * Decodes and buffers one raw Opus frame.
   * The actual decoding runs on a shared background thread so that the caller is not blocked.
   * <p>
   * While the speaker is speaking or within the silence grace period, the decoded PCM data is
   * written to the active {@link #buffer}. Otherwise it is written to the ring buffer, which is
   * transferred into the active {@link #buffer} as pre-roll when the speaker unmutes.
   * </p>
   *
   * @param data   Opus payload bytes
   * @param offset start offset in {@code data}
   * @param length number of valid bytes
   */
  public synchronized void onPacket( byte[] data, int offset, int length ) {
    if (closed) {
      return;
    }
    // Make a defensive copy — the caller may reuse the backing array
    byte[] copy = Arrays.copyOf( data, offset + length );
    // The task decodes without the recorder lock and changes the shared state only while holding it.
    decodeExecutor.execute( () -> {
      try {
        short[] pcm = new short[11520]; // max Opus frame: 120ms @ 48kHz = 5760 samples stereo = 11520 short
        // The limit is 5760 samples per channel, so the longest Opus packet of 120 ms fits into pcm.
        int samples = decoder.decode( copy, offset, length, pcm, 0, 5760, false );
        if (samples > 0) {
          synchronized( SpeakerAudioRecorder.this ) {
          // Muted and no grace timer running: keep only the most recent audio as pre-roll
          if (!speaking && silenceTimer == null) {
            appendToRing( pcm, samples );
          } else {
            // Speaking or in grace period: convert to mono and record into the active segment
            for( int i = 0; i < samples; i++ ) {
              // Averaging left and right stays within the 16-bit range, e.g. (32767 + 32767) / 2 =
              // 32767.
              int mono = (pcm[i * 2] + pcm[i * 2 + 1]) / 2;
              buffer.write( mono & 0xFF );
              buffer.write( (mono >> 8) & 0xFF );
            }
            bufferedSamples += samples;
            lastSampleMillis = System.currentTimeMillis();

            // Flush once the segment reaches the maximum duration
            if ( (bufferedSamples * 1000L / SAMPLE_RATE) >= maxSegmentMillis ) {
              flushSegment();
            }
          }
          }
        }
      } catch( OpusException e ) {
        log.warn( "Opus decode error for " + clientId + ": " + e.getMessage() );
      }
    } );
  }

  /**
   * Appends mono PCM data to the circular ring buffer, overwriting the oldest
   * samples when the buffer is full.
   *
   * @param pcm     stereo PCM input (two {@code short}s per frame)
   * @param samples number of mono sample pairs to read from {@code pcm}
   */
  private void appendToRing( short[] pcm, int samples ) {
    for( int i = 0; i < samples; i++ ) {
      int mono = (pcm[i * 2] + pcm[i * 2 + 1]) / 2;
      ringBuffer[ringWritePos] = (byte)(mono & 0xFF);
      ringBuffer[ringWritePos + 1] = (byte)((mono >> 8) & 0xFF);
      // The position moves by 2 bytes and wraps at 48000. Once full, ringFilled stays at capacity
      // and the oldest bytes are overwritten.
      ringWritePos = (ringWritePos + 2) % BACKGROUND_BUFFER_SIZE;
      if (ringFilled < BACKGROUND_BUFFER_SIZE) {
        ringFilled += 2;
      }
    }
  }

  /**
   * Transfers all valid bytes in the ring buffer into the active {@link #buffer}
   * (oldest bytes first) and resets the ring buffer state.
   */
  private void flushRing() {
    if (ringFilled == 0) {
      return;
    }
    // This is the oldest valid byte. Adding capacity before the modulo keeps the result
    // non-negative, e.g. write 100, filled 48000 gives 100.
    int readPos = (ringWritePos - ringFilled + BACKGROUND_BUFFER_SIZE) % BACKGROUND_BUFFER_SIZE;
    if (readPos + ringFilled <= BACKGROUND_BUFFER_SIZE) {
      buffer.write( ringBuffer, readPos, ringFilled );
    } else {
      // When the data wraps past the end, the tail is copied before the head so the order stays
      // oldest-first.
      int firstPart = BACKGROUND_BUFFER_SIZE - readPos;
      buffer.write( ringBuffer, readPos, firstPart );
      buffer.write( ringBuffer, 0, ringFilled - firstPart );
    }
    bufferedSamples += ringFilled / 2;
    // Shift timestamp back so the pre-roll audio is included in the segment range
    long ringMillis = ((long)ringFilled / 2) * 1000 / SAMPLE_RATE;
    segmentStartMillis -= ringMillis;
    ringFilled = 0;
    ringWritePos = 0;
  }

  /**
   * Updates this speaker's mute state.
   * <p>
   * When unmuted: a pending silence timer is cancelled and the segment continues; without a
   * pending timer a new segment starts and the ring buffer content is flushed into it (pre-roll).
   * <p>
   * When muted: if the buffered audio has reached two thirds of the maximum segment duration,
   * the segment is flushed at once; otherwise a grace timer is started that flushes the
   * segment if it expires without a subsequent unmute.
   * </p>
   *
   * @param speaking {@code true} if the speaker is now unmuted (speaking)
   */
  public synchronized void setSpeaking( boolean speaking ) {
    if (closed || this.speaking == speaking) {
      return;
    }
    this.speaking = speaking;
    if (speaking) {
      // Speaker (re)started — cancel any pending silence-grace timer.
      if (silenceTimer != null) {
        silenceTimer.cancel( false );
        silenceTimer = null;
        // Still within the grace period: the current segment simply continues
      } else {
        segmentStartMillis = System.currentTimeMillis();
        // The segment start is set before flushRing so the pre-roll shift applies to the new time.
        flushRing(); // transfer ring buffer content to active buffer
      }
    } else {
      // If accumulated audio is close to the max-segment limit, flush immediately instead of waiting.
      long bufferedMillis = bufferedSamples * 1000L / SAMPLE_RATE;
      // Two thirds of the limit, e.g. 20 s of a 30 s maximum, triggers an immediate flush instead
      // of the grace timer.
      if (bufferedMillis >= maxSegmentMillis * 2L / 3) {
        flushSegment();
      } else {
        // The timer runs on the decode thread, so it fires only after the frames already queued
        // are decoded.
        silenceTimer = decodeExecutor.schedule( this::onSilenceTimeout, SILENCE_GRACE_MS, TimeUnit.MILLISECONDS );
      }
    }
  }

  /**
   * Called when the silence grace timer expires. Flushes the current segment.
   */
  private synchronized void onSilenceTimeout() {
    silenceTimer = null;
    // The speaker may have started speaking again or the recorder may have been closed meanwhile.
    if (speaking || closed) {
      return;
    }
    flushSegment();
  }

  /**
   * Closes this recorder and writes any remaining buffered audio to the transcript sink.
   */
  public synchronized void close() {
    if (closed) {
      return;
    }
    closed = true;
    if (silenceTimer != null) {
      silenceTimer.cancel( false );
      silenceTimer = null;
    }
    flushSegment();
  }

  /**
   * Converts the accumulated PCM buffer to WAV and forwards it to the transcript sink.
   * <p>
   * Resets {@link #buffer} and buffer counters. The caller is responsible for
   * deciding whether to start a new segment (silence timer is NOT touched).
   * </p>
   */
  private void flushSegment() {
    // With no samples, nothing is sent, so empty segments never reach the sink.
    if ( bufferedSamples == 0 ) {
      return;
    }
    byte[] pcm = buffer.toByteArray();
    long startMillis = segmentStartMillis;
    long endMillis = lastSampleMillis;
    buffer = new FastByteArrayOutputStream();
    bufferedSamples = 0;
    // A fresh start time is set in case frames arrive before the next unmute resets it.
    segmentStartMillis = System.currentTimeMillis();
    byte[] wavData = wrapWav( pcm, SAMPLE_RATE );
    sink.transcribeChunk( clientId, speakerName, speakerUserId, startMillis, endMillis, wavData );
  }

  /**
   * Wraps mono 16-bit PCM data in a minimal WAV container.
   *
   * @param pcm        raw PCM bytes (little-endian, mono)
   * @param sampleRate sample rate in Hz
   * @return complete WAV file as a byte array
   */
  private static byte[] wrapWav( byte[] pcm, int sampleRate ) {
    int dataLength = pcm.length;
    // 44 is the size of the fixed RIFF, fmt and data headers, e.g. 1 s of audio gives 96000 + 44 =
    // 96044 bytes.
    int totalLength = 44 + dataLength;
    byte[] wav = new byte[totalLength];

    // RIFF header
    wav[0] = 'R';
    wav[1] = 'I';
    wav[2] = 'F';
    wav[3] = 'F';
    writeIntLE( wav, 4, totalLength - 8 );
    wav[8] = 'W';
    wav[9] = 'A';
    wav[10] = 'V';
    wav[11] = 'E';

    // fmt chunk
    wav[12] = 'f';
    wav[13] = 'm';
    wav[14] = 't';
    wav[15] = ' ';
    writeIntLE( wav, 16, 16 ); // chunk size
    writeShortLE( wav, 20, 1 ); // PCM = 1
    writeShortLE( wav, 22, 1 ); // mono = 1 channel
    writeIntLE( wav, 24, sampleRate ); // sample rate
    writeIntLE( wav, 28, sampleRate * 2 ); // byte rate
    writeShortLE( wav, 32, 2 ); // block align
    writeShortLE( wav, 34, 16 ); // bits per sample

    // data chunk
    wav[36] = 'd';
    wav[37] = 'a';
    wav[38] = 't';
    wav[39] = 'a';
    writeIntLE( wav, 40, dataLength );
    System.arraycopy(pcm, 0, wav, 44, dataLength);

    return wav;
  }

  private static void writeIntLE( byte[] buf, int offset, int value ) {
    buf[offset] = (byte)(value);
    buf[offset + 1] = (byte)(value >> 8);
    buf[offset + 2] = (byte)(value >> 16);
    buf[offset + 3] = (byte)(value >> 24);
  }

  private static void writeShortLE( byte[] buf, int offset, int value ) {
    buf[offset] = (byte)(value);
    buf[offset + 1] = (byte)(value >> 8);
  }
}
