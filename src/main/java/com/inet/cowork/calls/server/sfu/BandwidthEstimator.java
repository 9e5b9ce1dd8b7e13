package com.inet.cowork.calls.server.sfu;

import com.inet.cowork.calls.server.sfu.sdp.MediaDescription;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Tracks the audio level of a stream and reports the level and the speaking state to the listener.
 */
public class BandwidthEstimator {

  private final String streamKey;

  private final SfuCall listener;

  private String streamId;

  // smoothed level in dBFS (negative , -100 to 0)
  private double smoothedLevel = -100;

  private boolean active;

  private int threshold = -100;

  private int quietCount;

  private int peakLevel = -100;

  private int sendCounter;

  private int lastSent = -100;

  /**
   * @param clientId the id used as prefix of the key
   * @param listener listener to share results with
   * @param ssrc ssrc witch can be used to identify the stream
   * @param mds media descriptions from witch we can get the streamId
   */
  public BandwidthEstimator( @Nonnull String clientId, @Nonnull SfuCall listener, int ssrc, List<MediaDescription> mds ) {
    this.listener = listener;
    for( MediaDescription md : mds ) {
      if( md.getSsrc() == ssrc || md.getSecondSsrc() == ssrc ) {
        this.streamId = md.getStreamId();
        break;
      }
    }
    // When no media description matches the ssrc, the streamId stays null and the key ends in
    // "-null".
    this.streamKey = createKey( clientId, streamId );
  }

  @Nonnull
  public static String createKey( String clientId, String streamId ) {
    return clientId + "-" + streamId;
  }

  /**
   * The level arrives as a positive attenuation and is negated to dBFS, then clamped to at least
   * -100; for example, 120 becomes -100.
   */
  void updateLevel( int level ) {
    level = -level;

    level = Math.max( -100, level );

    boolean wasActive = active;

    // Active streams average over 32 samples and need 3 dB less to stay active than idle ones need
    // to start, which keeps the speaking state from flickering.
    if( active ) {
      smoothedLevel = (smoothedLevel * 31.0 + level) / 32.0;
      active = smoothedLevel > threshold + 30 - 3;
    } else {
      smoothedLevel = (smoothedLevel * 15.0 + level) / 16.0;
      active = smoothedLevel > threshold + 30;
    }
    if( wasActive != active ) {
      listener.setSpeaking( streamKey, active );
      if( active ) {
        sendCounter = 0;
      }
    }

    peakLevel = Math.max( level, peakLevel );
    // A report goes out on a jump of 30 dB or more, or on every tenth update, and carries the
    // loudest level seen since the last report.
    if( Math.abs( level - lastSent ) >= 30 || (++sendCounter % 10 == 0) ) {
      lastSent = peakLevel;
      listener.updateAudioLevel( streamKey, lastSent );
      peakLevel = level;
    }

    if( level < threshold ) {
      // move the background threshold towards the quieter level
      threshold = (threshold * 3 + level) / 4;
      quietCount = 0;
    } else {
      quietCount++;
      // After 50 non-quiet samples the threshold rises by 1 dB at every further multiple of 50.
      if( quietCount > 50 ) {
        // slowly raise the background threshold
        if( quietCount % 50 == 0 ) {
          threshold = threshold + 1;
        }
      }
    }
  }
}
