/*
 * Immutable figures for one audio segment: voiced and silent milliseconds, a flag, start and end
 * times, whether it was cut at the length limit, and whether it holds real data. Its predicates
 * classify a segment against fixed thresholds; a summary from empty() has valid false and counts
 * as complete and ready but never as silence-only or a flagged pause.
 */
package com.inet.cowork.calls.server.sfu.transcript;

record SegmentSummary( long voicedMillis, long silenceMillis, boolean flagged, long startMillis, long endMillis,
                       boolean cutAtThreshold, boolean valid )
{
  private static final long MINIMUM_VOICED_MILLIS = 200;
  private static final long MINIMUM_SILENCE_MILLIS = 300;
  private static final long MINIMUM_PAUSE_MILLIS = 20;

  static SegmentSummary create( long voicedMillis, long silenceMillis, boolean flagged, long startMillis,
                                long endMillis, boolean cutAtThreshold )
  {
    return new SegmentSummary( voicedMillis, silenceMillis, flagged, startMillis, endMillis, cutAtThreshold, true );
  }

  static SegmentSummary empty()
  {
    return new SegmentSummary( 0, 0, false, 0, 0, false, false );
  }

  boolean hasEnoughSpeech()
  {
    return voicedMillis >= MINIMUM_VOICED_MILLIS;
  }

  boolean hasLongSilence()
  {
    return silenceMillis >= MINIMUM_SILENCE_MILLIS || isFlaggedPause();
  }

  boolean isFlaggedPause()
  {
    // Example: a flagged segment with 150 ms of silence matches because 20 is at most 150 and 150
    // is below 300, so hasLongSilence is true under the 300 ms limit.
    return valid && flagged && silenceMillis >= MINIMUM_PAUSE_MILLIS && silenceMillis < MINIMUM_SILENCE_MILLIS;
  }

  boolean isComplete()
  {
    return !valid || hasEnoughSpeech() || hasLongSilence();
  }

  boolean isSilenceOnly()
  {
    return valid && !hasEnoughSpeech() && hasLongSilence();
  }

  boolean isReady()
  {
    return !valid || hasEnoughSpeech() || hasLongSilence();
  }

  public long getStartMillis()
  {
    return startMillis;
  }

  public long getEndMillis()
  {
    return endMillis;
  }

  public boolean isCutAtThreshold()
  {
    return cutAtThreshold;
  }

  public boolean isValid()
  {
    return valid;
  }
}
