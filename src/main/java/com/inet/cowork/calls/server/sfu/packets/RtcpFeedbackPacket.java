package com.inet.cowork.calls.server.sfu.packets;

import javax.annotation.Nullable;

/**
 * An RTCP feedback message (RFC 4585): transport layer (205, e.g. a generic NACK) or payload specific (206, e.g. PLI
 * or REMB) feedback of a client for a media SSRC, with its feedback control information.
 */
public class RtcpFeedbackPacket {

    /**
     * Not checked by the constructor, so any value is accepted.
     */
    private final int    packetType;

    private final int    mediaSsrc;

    /**
     * The meaning depends on packetType. FMT 1 is a generic NACK under 205 but a PLI under 206.
     */
    private final int    fmt;

    @Nullable
    private final byte[] feedbackData;

    /**
     * Creates the message.
     * @param packetType the RTCP packet type, 205 or 206
     * @param mediaSsrc the SSRC of the media source the feedback is about
     * @param fmt the feedback message type (FMT), e.g. 1 for a generic NACK
     * @param feedbackData the feedback control information, or null if the message has none
     */
    public RtcpFeedbackPacket( int packetType, int mediaSsrc, int fmt, @Nullable byte[] feedbackData ) {
        this.packetType = packetType;
        this.mediaSsrc = mediaSsrc;
        this.fmt = fmt;
        // The array reference is stored as passed, and the getter returns the same array.
        this.feedbackData = feedbackData;
    }

    /**
     * Returns the RTCP packet type.
     * @return 205 or 206
     */
    public int getPacketType() {
        return packetType;
    }

    /**
     * Returns the SSRC of the media source.
     * @return the SSRC
     */
    public int getMediaSsrc() {
        return mediaSsrc;
    }

    /**
     * Returns the feedback message type.
     * @return the FMT
     */
    public int getFmt() {
        return fmt;
    }

    /**
     * Returns the feedback control information.
     * @return the bytes or null
     */
    @Nullable
    public byte[] getFeedbackData() {
        return feedbackData;
    }
}
