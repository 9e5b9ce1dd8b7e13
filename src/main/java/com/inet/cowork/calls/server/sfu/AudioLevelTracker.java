package com.inet.cowork.calls.server.sfu;

import java.util.List;

import javax.annotation.Nonnull;

import com.inet.cowork.calls.server.sfu.sdp.MediaDescription;

/**
 * Analyze the audio level of a stream and detect when a user starts or stops to
 * speak.
 * <p>
 * The algorithm works with a sliding avarage over multiple audio level packets.
 */
public class AudioLevelTracker
{
  private final SfuCall listener;

  private String streamId;

  @Nonnull
  private final String trackId;

  /**
   * Levels are held as negated values in -100 and above; -100 is the quietest.
   */
  private double averageLevel = -100;

  private boolean speaking;

  /**
   * Adaptive noise floor. Speech means an average more than 30 above it.
   */
  private int threshold = -100;

  private int quietFrames;

  private int peakLevel = -100;

  private int sampleCount;

  private int lastReported = -100;

  private boolean suppressed;

  private boolean loud;

  private boolean veryLoud;

  /**
   * Create a new tracker.
   * 
   * @param clientId of the user
   * @param listener receiving the speaking and audio level updates
   * @param ssrc of the track to track
   * @param trackDescriptions descriptions of the tracks
   */
  public AudioLevelTracker( @Nonnull String clientId, @Nonnull SfuCall listener, int ssrc,
                            List<MediaDescription> trackDescriptions )
  {
    this.listener = listener;
    for( MediaDescription desc : trackDescriptions )
    {
      // The stream id is taken from the track whose main or retransmission SSRC matches; without a
      // match it stays null and the key ends with "null".
      if( desc.getSsrc() == ssrc || desc.getSecondSsrc() == ssrc )
      {
        streamId = desc.getStreamId();
        break;
      }
    }
    trackId = makeKey( clientId, streamId );
  }

  /**
   * Counters and cleanup in Conference rely on this "clientId-streamId" format.
   */
  public static @Nonnull String makeKey( String clientId, String streamId )
  {
    return clientId + '-' + streamId;
  }

  /**
   * Get the id of the track.
   * 
   * @return the id
   */
  @Nonnull
  /* package */ String getTrackId()
  {
    return trackId;
  }

  /**
   * Process a single audio level value.
   * 
   * @param level the audio level, the negated value is used as level
   * @param suppress true if the audio is suppressed
   */
  /* package */ void updateLevel( int level, boolean suppress )
  {
    // Input is negated and clamped, so a level of 127 becomes -100.
    int l = Math.max( -100, -level );
    boolean speak;
    if( speaking )
    {
      // While speaking the average moves slower (1/32) and the limit is 3 lower, so short pauses
      // do not end speech.
      averageLevel = (averageLevel * 31 + l) / 32;
      speak = averageLevel > this.threshold + 30 - 3;
    }
    else
    {
      // While silent the average reacts faster (1/16) to detect the start of speech.
      averageLevel = (averageLevel * 15 + l) / 16;
      speak = averageLevel > this.threshold + 30;
    }

    suppressed = suppress;
    loud = !suppress && (speak || l > this.threshold + 30);
    veryLoud = !suppress && l >= this.threshold + 40;
    if( speak != speaking )
    {
      speaking = speak;
      listener.setSpeaking( trackId, speak );
      if( speak )
      {
        // Restarting the counter delays the next periodic report to ten samples after speech
        // starts.
        sampleCount = 0;
      }
    }
    peakLevel = Math.max( l, peakLevel );
    // A report is sent on a jump of 30 or more, or on every tenth sample; the peak since the last
    // report is sent.
    if( Math.abs( l - lastReported ) >= 30 || ++sampleCount % 10 == 0 )
    {
      lastReported = peakLevel;
      listener.updateAudioLevel( trackId, peakLevel );
      peakLevel = l;
    }
    if( l < threshold )
    {
      // A quieter sample pulls the floor down by a quarter of the difference, for example -60 and
      // -80 give -65.
      this.threshold = (threshold * 3 + l) / 4;
      quietFrames = 0;
    }
    else
    {
      quietFrames++;
      // After sustained louder frames the floor rises by 1 every 50 frames, starting at frame 100.
      if( quietFrames > 50 && quietFrames % 50 == 0 )
      {
        threshold++;
      }
    }
  }

  boolean isSuppressed()
  {
    return suppressed;
  }

  boolean isSpeaking()
  {
    return speaking;
  }

  boolean isLoud()
  {
    return loud;
  }

  boolean isVeryLoud()
  {
    return veryLoud;
  }

}
