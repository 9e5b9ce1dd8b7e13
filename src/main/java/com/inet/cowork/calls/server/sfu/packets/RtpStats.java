package com.inet.cowork.calls.server.sfu.packets;

/**
 * Report block
 *
 * @param ssrc the reported endpoint
 * @param firstSeq of the current period.
 * @param lastSeq of the current period.
 * @param timestamp of the last packet.
 * @param jitter of the last packet.
 * @param lossCount of the current period.
 * @param durationNanos the total duration since the initialisation of the endpoint.
 */
public record RtpStats( int ssrc, int firstSeq, int lastSeq, int timestamp, int jitter, int lossCount, long durationNanos ) {

  public int getFirstSeq() {
    return firstSeq;
  }

  public int getLastSeq() {
    return lastSeq;
  }

  public int getTimestamp() {
    return timestamp;
  }

  public int getJitter() {
    return jitter;
  }

  public int getLossCount() {
    return lossCount;
  }

  public long getDurationNanos() {
    return durationNanos;
  }

}
