package com.inet.cowork.calls.server.sfu.packets;

/**
 * One report block of an RTCP receiver report (RFC 3550, 6.4.2) as a client sent it for a media SSRC, with the time
 * it was received.
 */
public class ReceiverReport {

    private final int  ssrc;

    /**
     * The fraction lost is fixed point over 256, so 64 means a quarter lost. The cumulative count
     * in the low 24 bits is signed.
     */
    private final int  fractionAndLost;

    /**
     * The low 16 bits hold the highest sequence number, and the high 16 bits count the sequence
     * number cycles.
     */
    private final int  highestSeq;

    private final int  jitter;

    /**
     * A value of 0 means the client has not yet received a sender report.
     */
    private final int  lastSr;

    /**
     * A value of 65536 means one second.
     */
    private final int  delay;

    /**
     * Stored in milliseconds, while lastSr and delay use 1/65536 s units, so they need converting
     * before they are combined.
     */
    private final long receivedAt;

    /**
     * Creates the report block.
     * @param ssrc the SSRC of the reported media
     * @param fractionAndLost the fraction lost (top 8 bits) and the cumulative number of packets lost (low 24 bits)
     * @param highestSeq the extended highest sequence number received
     * @param jitter the interarrival jitter
     * @param lastSr the middle 32 bits of the last sender report's NTP time (LSR)
     * @param delay the delay since the last sender report in 1/65536 s (DLSR)
     * @param receivedAt when the report arrived, milliseconds since 1970
     */
    public ReceiverReport( int ssrc, int fractionAndLost, int highestSeq, int jitter, int lastSr, int delay, long receivedAt ) {
        // Values are stored exactly as given, without range checks.
        this.ssrc = ssrc;
        this.fractionAndLost = fractionAndLost;
        this.highestSeq = highestSeq;
        this.jitter = jitter;
        this.lastSr = lastSr;
        this.delay = delay;
        this.receivedAt = receivedAt;
    }

    /**
     * Returns the SSRC of the reported media.
     * @return the SSRC
     */
    public int getSsrc() {
        return ssrc;
    }

    /**
     * Returns the fraction lost (top 8 bits) and the cumulative number of packets lost (low 24 bits).
     * @return the word of the report block
     */
    public int getFractionAndLost() {
        return fractionAndLost;
    }

    /**
     * Returns the extended highest sequence number received.
     * @return the sequence number
     */
    public int getHighestSeq() {
        return highestSeq;
    }

    /**
     * Returns the interarrival jitter.
     * @return the jitter in timestamp units
     */
    public int getJitter() {
        return jitter;
    }

    /**
     * Returns the last sender report timestamp (LSR).
     * @return the compact NTP time
     */
    public int getLastSr() {
        return lastSr;
    }

    /**
     * Returns the delay since the last sender report (DLSR).
     * @return the delay in 1/65536 s
     */
    public int getDelay() {
        return delay;
    }

    /**
     * Returns when the report arrived.
     * @return milliseconds since 1970
     */
    public long getReceivedAt() {
        return receivedAt;
    }
}
