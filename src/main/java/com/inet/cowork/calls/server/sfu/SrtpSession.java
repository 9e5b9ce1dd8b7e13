package com.inet.cowork.calls.server.sfu;

import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.sfu.dtls.DtlsTransport;
import com.inet.cowork.calls.server.sfu.dtls.SrtpContext;
import com.inet.cowork.calls.server.sfu.packets.PacketType;
import com.inet.cowork.calls.server.sfu.packets.ReceiverReport;
import com.inet.cowork.calls.server.sfu.packets.RtcpFeedbackPacket;
import com.inet.cowork.calls.server.sfu.packets.RtpRtcpPacket;
import com.inet.cowork.calls.server.sfu.pcap.PcapWriter;
import com.inet.cowork.calls.server.sfu.sdp.MediaDescription;
import com.inet.cowork.calls.server.sfu.transcript.CallTranscriptManager;
import com.inet.cowork.calls.server.sfu.transcript.TranscriptSession;
import com.inet.error.ErrorCode;
import com.inet.lib.list.IntObjectMap;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.shared.utils.FrequencyCounter;

import java.io.IOException;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * SRTP/DTLS transport session owned by one client in a room.
 */
class SrtpSession {
    static final Logger LOG = LogManager.getLogger("CoWork SRTP");
    private final DtlsTransport dtlsTransport;
    @Nonnull
    private final SfuCall room;

    private final Collection<SfuPeer> participants;
    @Nonnull
    private final String clientId;
    private boolean closed;
    private SrtpContext srtpContext;
    /** The last Receiver Report blocks received from this client, keyed by the reported SSRC. */
    private final ConcurrentHashMap<Integer, ReceiverReport> receiverReports = new ConcurrentHashMap<>();

    /** Rolling per-ssrc receive counters; only populated when DEBUG is enabled. */
    private HashMap<Integer, FrequencyCounter> rtpCounters;
    private HashMap<String, FrequencyCounter> rtcpCounters;
    private long lastStatsTime = 0;

    private final List<MediaDescription> mediaDescriptions;
    private InetSocketAddress remoteAddress;
    /** Last NACK feedback control information (packet id and bitmask), used to deduplicate NACKs. */
    private int lastNackSeq;
    /** Timestamp of the last NACK, used to throttle duplicate NACK re-requests. */
    private long lastNackTime;
    /** Per-ssrc state fed from the RTP header extension with id 1. */
    private final IntObjectMap<AudioLevelTracker> audioLevelTrackers = new IntObjectMap<>();
    /** Bandwidth reported by the client via REMB. */
    private long estimatedBandwidth = Long.MAX_VALUE;


    /**
     * Snapshots the room's participant collection and the transport's SRTP context once, so later
     * forwarding iterates that same collection object and always uses this one context.
     */
    SrtpSession(@Nonnull DtlsTransport dtlsTransport, @Nonnull SfuCall room, @Nonnull String clientId, List<MediaDescription> mediaDescriptions) {
        this.dtlsTransport = dtlsTransport;
        this.room = room;
        this.participants = room.getPeers();
        this.clientId = clientId;
        this.mediaDescriptions = mediaDescriptions;
        this.srtpContext = dtlsTransport.getConnection();
    }

    void close() {
        closed = true;
    }

    /**
     * Drops every piece of per-stream state for the SSRC, so a later stream that reuses the number
     * starts with fresh counters, reports and level state.
     */
    void removeStream(int ssrc) {
        srtpContext.removeStream(ssrc);
        if(rtpCounters != null) {
            rtpCounters.remove(ssrc);
        }
        if(rtcpCounters != null) {
            // RTCP counter keys begin with the unsigned SSRC and a dash, so SSRC -1 matches the
            // prefix "4294967295-"; the dash keeps SSRC 12 from also matching 123.
            String prefix = (ssrc & 0xFFFFFFFFL) + "-";
            for (Iterator<String> iterator = rtcpCounters.keySet().iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                if (key.startsWith(prefix)) {
                    iterator.remove();
                }
            }
        }
        receiverReports.remove(ssrc);
        audioLevelTrackers.remove(ssrc);
    }

    /**
    * Starts a dedicated daemon thread that pumps incoming SRTP packets until the
    * transport is closed or an unrecoverable error occurs.
    *
    * @param threadName name for the thread
    */
    void startReceiveLoop(@Nonnull String threadName) {
        // Any exception ends the loop; when the session was not closed deliberately, the client is
        // taken out of the call so the room does not keep a dead sender.
        Thread thread = new Thread(threadName) {
            @Override
            public void run() {
                RtpRtcpPacket datagram = new RtpRtcpPacket();
                try {
                    // the first packet is read before the timeout of the transport is applied
                    handleIncomingPacket(datagram);
                    // The transport timeout is applied only after the first packet, so the wait
                    // for the client's first packet is not bounded by that timeout.
                    dtlsTransport.applyTimeout();
                    while (!closed) {
                        handleIncomingPacket(datagram);
                    }
                } catch (Exception e) {
                    if (!closed) {
                        LOG.warn("Unexpected close from " + ClientLogs.describeClient(clientId) + " ", e);
                        CoWorkCallsManager.getInstance().leaveCall(clientId, room.getChannelId(), null);
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
    * Reads the next incoming packet from the DTLS transport, decrypts it and
    * forwards it to all other participants of the room.
    *
    * @param datagramPacket reusable datagram buffer
    */
    void handleIncomingPacket(@Nonnull RtpRtcpPacket datagramPacket) {
        // The same packet object is reused for every read, and forwarding happens synchronously
        // inside this call, so receivers must not keep a reference to it.
        try {
            dtlsTransport.receive2(datagramPacket);
            PacketType packetType = datagramPacket.getType();
            switch (packetType) {
                case RTP, RTCP -> {
                    // decrypt the SRTP/SRTCP packet
                    if (!srtpContext.unprotect(datagramPacket)) {
                        //decoding failed, ignore the packet
                        if(LOG.isDebug()) {
                            LOG.error("Packet from " + ClientLogs.describeClient(clientId) + " was not decoded: " + datagramPacket.describe());
                        }
                        // Packets that failed to decrypt are still written to the capture, which
                        // keeps them visible for analysis, but they are never forwarded.
                        capturePacket(datagramPacket, true);
                        return;
                    }
                    capturePacket(datagramPacket, true);
                    if (packetType == PacketType.RTCP) {
                        // RTCP that was consumed here, such as feedback or a Receiver Report,
                        // returns early; Sender Reports and pass-through types fall through to the
                        // forwarding loop.
                        if(handleRtcpPacket(datagramPacket)) {
                            return;
                        }
                    } else {
                        if(LOG.isDebug()) {
                            // The counters are created lazily, only while debug logging is on;
                            // dumpStats and removeStream both treat null as "no counters".
                            if (rtpCounters == null) {
                                rtpCounters = new HashMap<>();
                                lastStatsTime = System.currentTimeMillis();
                            }
                            FrequencyCounter counter = rtpCounters.computeIfAbsent(datagramPacket.getSsrc(), integer1 -> new FrequencyCounter(1, TimeUnit.MINUTES));
                            counter.increment();
                            long lastTime = counter.getLastTime();
                            // A summary is logged at most once every 10 seconds (10000 ms), based
                            // on the counter's last increment time.
                            if (lastStatsTime + 10000 < lastTime) {
                                lastStatsTime = lastTime;
                                StringBuilder builder = ClientLogs.describeClient(clientId).append(": Received packets last minute from streams ");
                                for (Map.Entry<Integer, FrequencyCounter> e : rtpCounters.entrySet()) {
                                    int countValue = e.getValue().getCount();
                                    if(countValue > 0) {
                                        builder.append(" ").append(e.getKey() & 0xFFFFFFFFl).append(": ").append(countValue);
                                    }
                                }
                                LOG.debug(builder);
                            }
                        }
                        handleAudioLevelExtension(datagramPacket);
                    }
                    // The decrypted packet goes to every other participant, and each receiver
                    // encrypts it again with its own SRTP context.
                    for (SfuPeer receivingParticipant : participants) {
                        //Do not forward to self, but also make sure we do not break if we are the sender
                        SrtpSession mediaSession = receivingParticipant.getMediaSession();
                        if (mediaSession != this && mediaSession != null) {
                            mediaSession.forwardPacket(datagramPacket);
                        }
                    }
                }
                default -> {
                    if(LOG.isDebug()) {
                        LOG.debug("Unknown packet from " + ClientLogs.describeClient(clientId) + " " + packetType);
                    }
                    capturePacket(datagramPacket, true);
                }
            }
        } catch (IOException e) {
            // IOException is rethrown unchecked, so a transport failure ends the receive loop in
            // startReceiveLoop.
            throw (RuntimeException) ErrorCode.throwAny(e);
        }
    }

    /**
    * Encrypts an RTP/RTCP packet and sends it to this participant.
    *
    * @param rtpRtcpPacket packet to transmit
    */
    void forwardPacket(@Nonnull RtpRtcpPacket rtpRtcpPacket) {
        try {
            capturePacket(rtpRtcpPacket, false);

            // The packet to send is the one returned by protect, which is what goes on the wire;
            // send failures are only logged, so one broken receiver does not stop forwarding to
            // the others.
            RtpRtcpPacket encrpytedPacket = srtpContext.protect(rtpRtcpPacket);
            dtlsTransport.send2(encrpytedPacket);
        } catch (IOException e) {
            LOG.debug(e.toString());
        }
    }

    /**
     * Reads the one-byte RTP header extension with id 1 (the audio level) of packets with payload type 111,
     * passes its 7-bit value and its voice flag to the per-ssrc state, and the packet's Opus payload with that
     * state to the transcript of the call, if one is recorded.
     *
     * @param rtpPacket the RTP packet received
     */
    private void handleAudioLevelExtension(@Nonnull RtpRtcpPacket rtpPacket) {
        // The low nibble of the first byte is the CSRC count; values of 16 or more mean the X
        // (extension) bit is set. Example: first byte 0x91 gives 0x11, so X is set, one CSRC, and
        // the extension starts at 12 + 4 = 16.
        int count = rtpPacket.getReportCount();
        if (111 != rtpPacket.getPayloadType()
                || count < 16) {
            return;
        }
        // the header extension follows the fixed header and the CSRC list
        int readPos = 12 + ((count & 0xF) * 4);
        byte[] buffer = rtpPacket.getBuffer();
        int packetEnd = Math.min(rtpPacket.getLength(), buffer.length);
        // At least the 4-byte extension header (profile and length) must fit inside the packet.
        if (readPos + 4 > packetEnd) {
            return;
        }
        int value = RtpRtcpPacket.readUnsignedShort(buffer, readPos);
        if (value == 0xBEDE) {  // 0xBEDE is the one-byte RTP header extension identifier
            readPos += 2;
            // The extension length is counted in 32-bit words, so a length of 2 means 8 bytes of
            // elements.
            value = RtpRtcpPacket.readUnsignedShort(buffer, readPos) * 4; // extension length in bytes
            readPos += 2;
            int endOfExtension = Math.min(readPos + value, packetEnd);
            while (readPos < endOfExtension) {
                // Read the byte from the payload
                byte b = buffer[readPos++];
                // In a one-byte element the high nibble is the id and the low nibble is the data
                // length minus one; Java sign-extends the byte, so ids 8 to 15 fall to default
                // here rather than matching case 15.
                switch (b >>> 4) {
                case 0: // padding
                case 15: // reserved id
                    return;
                case 1: // extension id 1
                    // The data byte of id 1 must lie inside the extension, otherwise it is not
                    // read.
                    if (readPos >= endOfExtension) {
                        return;
                    }
                    int ssrc = rtpPacket.getSsrc();
                    AudioLevelTracker state = audioLevelTrackers.get(ssrc);
                    if (state == null) {
                        audioLevelTrackers.put(ssrc, state = new AudioLevelTracker(clientId, room, ssrc, mediaDescriptions));
                    }
                    // without the voice flag (the top bit) the sender marks the audio as no speech
                    state.updateLevel(buffer[readPos] & 0x7F, (buffer[readPos] & 0x80) == 0);
                    TranscriptSession transcript = CallTranscriptManager.getInstance().getSession(room.getChannelId());
                    if (transcript != null) {
                        int payload = rtpPacket.getHeaderLength();
                        transcript.pushAudio(state.getTrackId(), buffer, payload, rtpPacket.getLength() - payload, state.isSpeaking(),
                                state.isVeryLoud(), state.isSuppressed(), state.isLoud(), !state.isSpeaking());
                    }
                    return;
                default:
                    break;
                }
                // skip the data of all other extension elements
                readPos += (b & 0xF) + 1;
            }
        }
    }

    /**
     * Processes an RTCP packet received from the client.
     *
     * <ul>
     *   <li>200 Sender Report: REMB blocks are evaluated and removed from the packet,
     *       then an aggregated Receiver Report is sent back to the client.</li>
     *   <li>201 Receiver Report: the report blocks are stored in {@link #receiverReports}
     *       and contained REMB blocks are evaluated.</li>
     *   <li>205 and 206 feedback: REMB is evaluated and the feedback is passed to the
     *       participant that sends the referenced media stream via {@link #forwardFeedback(RtcpFeedbackPacket)}.</li>
     *   <li>202 and 207 are passed through, all other types are logged and passed through.</li>
     * </ul>
     *
     * @param packet decrypted RTCP packet
     * @return true if the packet must not be forwarded to the other participants
     */
    private boolean handleRtcpPacket(@Nonnull RtpRtcpPacket packet) {
        int packetType = packet.getPayloadType();
        switch (packetType) {
            case 200: { // Sender Report
                byte[] buffer = packet.getBuffer();
                int readPos = 0;
                int end = Math.min(packet.getLength(), buffer.length);
                while (readPos < end) {
                    if (readPos + 4 > end) {
                        break;
                    }
                    int fmt = buffer[readPos] & 0x1F; // Feedback message type
                    int pt = buffer[readPos + 1] & 0xFF; // payload type of the block
                    // The RTCP length field counts 32-bit words minus one, so a value of 4 means a
                    // 20-byte block.
                    int lengthBytes = ((RtpRtcpPacket.readUnsignedShort(buffer, readPos + 2)) + 1) * 4;
                    if (lengthBytes > end - readPos) {
                        break;
                    }
                    switch (pt) {
                        case 206:
                            // REMB is PSFB with FMT 15 and the ASCII word REMB at offset 12 of the
                            // block; it needs at least 20 bytes so the bitrate word can be read.
                            if (fmt == 15 && lengthBytes >= 20 && RtpRtcpPacket.readInt32(buffer, readPos + 4 + 8) == 0x52454D42/*REMB*/) {
                                // REMB feedback
                                estimatedBandwidth = packet.decodeRembBitrate(readPos + 4 + 12);
                                // remove the REMB block from the packet
                                System.arraycopy(buffer, readPos + lengthBytes, buffer, readPos, end - readPos - lengthBytes);
                                end -= lengthBytes;
                                packet.setLength(end);
                            }
                            break;
                        default:
                            // Unknown packet type
                            break;
                    }
                    readPos += lengthBytes;
                }
                int ssrc = packet.getSsrc();
                // Every Sender Report is answered with a Receiver Report built from the other
                // participants' reports for the same SSRC.
                sendReceiverReport(ssrc, srtpContext.getRolloverCounter(ssrc));
                return false;
            }
            case 205: {
                int count = packet.getReportCount();
                byte[] buffer = packet.getBuffer();
                int length = RtpRtcpPacket.readUnsignedShort(buffer, 2);
                // Short or inconsistent feedback is dropped: the header plus both SSRCs need 12
                // bytes, and the declared length must fit inside the received data.
                if (packet.getLength() < 12 || (length + 1) * 4 > Math.min(packet.getLength(), buffer.length)) {
                    return true;
                }
                byte[] data = null;
                // The FCI exists only when the length exceeds 2 words; PLI, for example, has no
                // FCI, so data stays null.
                if (length > 2) {
                    data = Arrays.copyOfRange(buffer, 12, (length + 1) * 4);
                }
                // packetType is always 205 in this branch, so this REMB check never matches here.
                if (packetType == 206 && count == 15
                        && data != null && data.length >= 8 && packet.readInt(12) == 0x52454D42/*REMB*/) {
                    // REMB feedback
                    estimatedBandwidth = packet.decodeRembBitrate(16);
                }
                int ssrc = packet.readInt(8);
                forwardFeedback(new RtcpFeedbackPacket(packetType, ssrc, count, data));
                return true;
            }
            case 206: {
                int count = packet.getReportCount(); // Format of the feedback message (FMT)
                byte[] buffer = packet.getBuffer();
                int length = RtpRtcpPacket.readUnsignedShort(buffer, 2);
                // Same bounds check as for 205: at least 12 bytes, and the declared length must
                // fit inside the packet.
                if (packet.getLength() < 12 || (length + 1) * 4 > Math.min(packet.getLength(), buffer.length)) {
                    return true;
                }
                byte[] data = null;
                if (length > 2) {
                    data = Arrays.copyOfRange(buffer, 12, (length + 1) * 4);
                }
                if (packetType == 206
                        && count == 15
                        && data != null
                        && data.length >= 8
                        && packet.readInt(12) == 0x52454D42/*REMB*/) {
                    // REMB feedback
                    estimatedBandwidth = packet.decodeRembBitrate(16);
                }
                int ssrc = packet.readInt(8);
                forwardFeedback(new RtcpFeedbackPacket(packetType, ssrc, count, data));
                return true;
            }
            case 201: { // Receiver Report
                byte[] buffer = packet.getBuffer();
                int length = RtpRtcpPacket.readUnsignedShort(buffer, 2);
                int pos = 4; // jump to ssrc of the sender
                int count = packet.getReportCount();
                int end = Math.min(packet.getLength(), buffer.length);
                // Report blocks are read only within the declared RR length, and never beyond the
                // received bytes.
                int reportEnd = Math.min((length + 1) * 4, end);
                for (int i = 0; i < count; i++) {
                    // Each report block needs 24 bytes; the extra 4 cover the sender SSRC word
                    // that pos still points to before the first block.
                    if (pos + 28 > reportEnd) {
                        break;
                    }
                    pos += 4; // jump to ssrc1
                    int ssrc = packet.readInt(pos);
                    pos += 4; // jump to fraction lost and lost
                    int fractionLostAndLost = packet.readInt(pos);
                    pos += 4; // jump to highest sequence number
                    int highestSeqNum = packet.readInt(pos);
                    pos += 4; // jump to jitter
                    int jitter = packet.readInt(pos);
                    pos += 4; // jump to Last SR
                    int lastSR = packet.readInt(pos);
                    pos += 4; // jump to DLSR
                    int delay = packet.readInt(pos);
                    ReceiverReport rr = new ReceiverReport(ssrc, fractionLostAndLost, highestSeqNum, jitter, lastSR, delay, System.currentTimeMillis());
                    // Only the latest block per SSRC is kept; sendReceiverReport reads these from
                    // the other participants' sessions.
                    receiverReports.put(ssrc, rr);
                }

                // the blocks following the Receiver Report
                int readPos = (length + 1) * 4;
                while (readPos < end) {
                    if (readPos + 4 > end) {
                        break;
                    }
                    int fmt = (buffer[readPos] & 0x1F); // Feedback message type
                    int pt = (buffer[readPos + 1] & 0xFF); // payload type of the block
                    // Converts words into bits and back into bytes; note there is no +1, unlike
                    // the Sender Report branch, so blockBytes is 4 + 4 * length.
                    int len = RtpRtcpPacket.readUnsignedShort(buffer, readPos + 2) * 32; // length in bits
                    int blockBytes = 4 + len / 8;
                    if (blockBytes > end - readPos) {
                        break;
                    }
                    switch (pt) {
                        case 206:
                            if (fmt == 15 && blockBytes >= 20 && RtpRtcpPacket.readInt32(buffer, readPos + 4 + 8) == 0x52454D42/*REMB*/) {
                                // REMB feedback
                                estimatedBandwidth = packet.decodeRembBitrate(readPos + 4 + 12);
                            }
                            break;
                        default:
                            // Unknown packet type
                            break;
                    }
                    readPos += 4 + len / 8;
                }
                // Receiver Reports are always consumed and never forwarded; the senders get
                // aggregated reports built in sendReceiverReport instead.
                return true;
            }
            case 202:
                return false;
            case 207:
                return false;
            default:
                LOG.info("Unhandled RTCP packet: " + packet.describe());
                return false;
        }
    }

    /**
     * Sends an RTCP Receiver Report to the media sender (the client that originated
     * the given SSRC).  The report aggregates worst-case values from all other
     * peers' {@link #receiverReports} and includes REMB bandwidth estimation.
     *
     * @param ssrc       SSRC of the stream this report is about
     * @param highestSeq extended highest sequence number (rollover counter and sequence number) of the stream
     */
    private void sendReceiverReport(int ssrc, int highestSeq) {
        int fractionAndLostMax = 0;
        int lostMax = 0;
        // Starts from the rollover counter as the upper bound, and is lowered to the smallest
        // highest-sequence any receiver reports.
        int highestSeqMax = highestSeq; // max for maxSeqNum
        int jitterMax = 0;
        // When no receiver report exists, LSR carries the current compact NTP time and DLSR stays
        // 0.
        int lastSRMax = compactNtpTime(); // max for lastSR
        int delaySum = 0;
        long bandwidthMin = estimatedBandwidth;
        // Emulate the receiving of a Receiver Report
        for (SfuPeer otherParticipant : participants) {
            //Receiver Report for participant
            SrtpSession mediaSession = otherParticipant.getMediaSession();
            if (mediaSession != this && mediaSession != null) {
                ReceiverReport receiverReport = mediaSession.receiverReports.get(ssrc);
                if (receiverReport != null) {
                    int fractionLostAndLost = receiverReport.getFractionAndLost();
                    // The top 8 bits are the loss fraction in 1/256 units, so 64 means 25 %; the
                    // low 24 bits are the cumulative lost count.
                    int fractionLost = (fractionLostAndLost >> 24) & 255; // display in percent with this number / 255.0
                    fractionAndLostMax = Math.max(fractionAndLostMax, fractionLost); // only 8 bit value
                    int lost = fractionLostAndLost & 0xFFFFFF; // 24 bit value
                    lostMax = Math.max(lost, lostMax); // max for lost
                    jitterMax = Math.max(jitterMax, receiverReport.getJitter()); // max for jitter
                    // LSR and DLSR come from the receiver that is furthest behind, so the sender
                    // sees the worst round trip.
                    if (highestSeqMax > receiverReport.getHighestSeq()) {
                        highestSeqMax = receiverReport.getHighestSeq();
                        lastSRMax = receiverReport.getLastSr();
                        // The DLSR is aged by the time since that report arrived, in units of
                        // 1/65536 s: 10 ms adds 655.
                        delaySum = receiverReport.getDelay() + (int) ((System.currentTimeMillis() - receiverReport.getReceivedAt()) * 65.536);
                    }
                }
                // The REMB value is the minimum over this client's own estimate and every other
                // participant's estimate.
                bandwidthMin = Math.min(bandwidthMin, mediaSession.estimatedBandwidth);
            }
        }

        int fractionAndLost = fractionAndLostMax << 24 | lostMax;

        // send RR to the publisher (from ssrc to SSRC of our client)
        int senderSsrc = 1;
        for (MediaDescription mediaDescription : mediaDescriptions) {
            if (ssrc == mediaDescription.getSsrc()) {
                senderSsrc = mediaDescription.getPreviousSsrc();
                if(senderSsrc == 0) {
                    senderSsrc = 1;
                }
                break;
            }
        }

        // This thread-local buffer is shared with handleNack; it is filled and sent before
        // returning, so the two never overlap on one thread.
        RtpRtcpPacket receiverReport = RtpRtcpPacket.threadLocalPacket.get();

        byte[] buf = receiverReport.getBuffer();
        int pos = 0;
        buf[pos++] = -127;         // 10 00 00001 (version, rec)
        buf[pos++] = -55;          // 201 = RR
        buf[pos++] = 0;         // length: 7 * 32 bit words
        buf[pos++] = 7;
        RtpRtcpPacket.writeInt32(buf, pos, senderSsrc); // ssrc
        pos += 4;
        RtpRtcpPacket.writeInt32(buf, pos, ssrc);    // ssrc
        pos += 4;
        RtpRtcpPacket.writeInt32(buf, pos, fractionAndLost);
        pos += 4;
        RtpRtcpPacket.writeInt32(buf, pos, highestSeqMax);
        pos += 4;
        RtpRtcpPacket.writeInt32(buf, pos, jitterMax);
        pos += 4;
        RtpRtcpPacket.writeInt32(buf, pos, lastSRMax);
        pos += 4;
        RtpRtcpPacket.writeInt32(buf, pos, delaySum);
        pos += 4;                               // 32 : length

        // provide some bandwidth estimation as feedback to the participant
        if (bandwidthMin < Long.MAX_VALUE) {
            int rembPos = pos;
            int rembParticipants = 0;
            for (MediaDescription mediaDescription : mediaDescriptions) {
                if (mediaDescription.getSecondSsrc() != 0 && mediaDescription.isVideo()) {
                    // The media SSRCs are written first, after the 20-byte REMB header; the header
                    // is filled in only once at least one video stream with a FID group exists.
                    RtpRtcpPacket.writeInt32(buf, rembPos + 5 * 4 + 4 * rembParticipants, mediaDescription.getSsrc());
                    rembParticipants++;
                }
            }
            if (rembParticipants > 0) {
                buf[rembPos++] = -113;         // 10 00 01111 (version, fmt) only 15
                buf[rembPos++] = -50;          // 206 = PSFB
                buf[rembPos++] = 0;         // size
                buf[rembPos++] = (byte) (4 + rembParticipants);
                // ssrc of RTCP packet sender
                RtpRtcpPacket.writeInt32(buf, rembPos, senderSsrc);
                rembPos += 4;

                // ssrc of the media source (unused)
                RtpRtcpPacket.writeInt32(buf, rembPos, 0);
                rembPos += 4;

                // put REMB statement after correct position
                RtpRtcpPacket.writeInt32(buf, rembPos, 0x52454D42/*REMB*/);
                rembPos += 4;

                // place value in mantissa/exponent representation
                long bandwidthMax = bandwidthMin;
                int ex = 0;
                // The mantissa field has 18 bits: 5,000,000 bps shifts 5 times to 156250 with an
                // exponent of 5.
                while (bandwidthMax > 0x3FFFF) {
                    bandwidthMax >>= 1;
                    ex++;
                }
                RtpRtcpPacket.writeInt32(buf, rembPos, (rembParticipants << 24) | (ex << 18) | (int) bandwidthMax);
                rembPos += 4;
                // The REMB block is appended after the 32-byte RR and takes 5 + n words, with n
                // the number of SSRCs.
                pos += 4 * (5 + rembParticipants);
            }
        }
        receiverReport.setLength(pos);
        receiverReport.updateType();
        forwardPacket(receiverReport);
    }

    /**
     * Creates the compact NTP time as used in RTCP reports (RFC 3550): the 16 low-order
     * bits of the seconds and the 16 high-order bits of the fraction.
     *
     * @return converted time as int
     */
    private static int compactNtpTime() {
        final long FROM_1900_TO_1970 = -2208988800000L;
        long ntpTime = System.currentTimeMillis() - FROM_1900_TO_1970;
        // Example: 0x12345 seconds and 500 ms give 0x2345 in the high half and 0x8000 in the low
        // half.
        return (int) (((ntpTime / 1000) & 0xFFFF) << 16 | ((((ntpTime % 1000) << 32) / 1000) >> 16) & 0xFFFF);
    }

    /**
     * Finds the participant publishing the media SSRC referenced by a feedback packet
     * and delivers the feedback to that stream via {@link #handleNack}.
     *
     * @param feedback parsed RTCP feedback
     */
    private void forwardFeedback(@Nonnull RtcpFeedbackPacket feedback) {
        // Only the first other participant that publishes the media SSRC receives the feedback.
        int mediaSsrc = feedback.getMediaSsrc();
        for (SfuPeer otherParticipant : participants) {
            SrtpSession mediaSession = otherParticipant.getMediaSession();
            if (mediaSession != this && mediaSession != null) {
                // find correct senderMediaDescription
                for (MediaDescription senderMediaDescription : mediaSession.mediaDescriptions) {
                    if (mediaSsrc == senderMediaDescription.getSsrc()) {
                        mediaSession.handleNack(senderMediaDescription, feedback);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Handles NACK (RTCP PT=205, FMT=1) and other RTCP feedback.
     *
     * <p>For NACK: deduplicates repeated requests, then rebuilds the RTCP feedback
     * packet with the correct SSRC swap and forwards it to the sending participant.</p>
     *
     * <p>For other feedback: simply forwards the packet with the SSRC swap.</p>
     *
     * @param senderMediaDescription media description of the sending stream
     * @param feedback               the received PSFB/RTPFB packet
     */
    private void handleNack(@Nonnull MediaDescription senderMediaDescription, @Nonnull RtcpFeedbackPacket feedback) {
        byte[] data = feedback.getFeedbackData();
        // Generic NACK
        if (feedback.getPacketType() == 205 && feedback.getFmt() == 1) {
            // A generic NACK needs at least one 4-byte FCI of PID and BLP.
            if (data == null || data.length < 4) {
                return;
            }
            int feedbackControlInformation = RtpRtcpPacket.readInt32(data, 0);
            int pid = feedbackControlInformation >> 16 & 0xFFFF; // the "packet id"
            int blp = feedbackControlInformation & 0xFFFF; // the "bitmask of following lost packets"
            long time = System.currentTimeMillis();
            // ignore for known packets
            if (feedbackControlInformation == lastNackSeq) {
                if(lastNackTime + 20 >= time) {
                    // only ignore for same NACK for 20ms
                    return;
                }
            } else {
                // check if last NACK from PID and all stored blp is set from this NACK
                if (pid == (lastNackSeq >> 16 & 0xFFFF) && (blp & lastNackSeq) == blp) {
                    if(lastNackTime + 20 >= time) {
                        // only ignore for same NACK for 20ms
                        return;
                    }
                }
            }

            // send for correct packets
            int currRollOverCnt = srtpContext.getRolloverCounter(feedback.getMediaSsrc());
            currRollOverCnt = currRollOverCnt & 0xFFFF;
            int diff = Math.abs(pid - currRollOverCnt);
            // Sequence distance on the 16-bit circle: PID 10 against 65530 is 16, not 65520; NACKs
            // further away than 9000 are dropped.
            if (Math.min(diff, 65536 - diff) > 9000) {
                LOG.warn(ClientLogs.describeClient(clientId) + ": NACK ignored because differenc is : " + Math.min(diff, 65536 - diff));
                return;
            }

            if(LOG.isDebug()) {
                LOG.debug(ClientLogs.describeClient(clientId) + ": NACK for packet: " + currRollOverCnt + " for ssrc: " + (feedback.getMediaSsrc() & 0xFFFFFFFFL));
            }

            // remember this nack
            lastNackSeq = feedbackControlInformation;
            lastNackTime = time;
        }

        // sender SSRC swap (we are the "media source" here)
        int senderSsrc = senderMediaDescription.getPreviousSsrc();
        if(senderSsrc == 0) {
            senderSsrc = 1;
        }

        RtpRtcpPacket rtpFbPacket = RtpRtcpPacket.threadLocalPacket.get();

        byte[] buffer = rtpFbPacket.getBuffer();
        // The FCI must fit after the 12-byte header in the shared buffer.
        if (data != null && data.length > buffer.length - 12) {
            return;
        }

        RtpRtcpPacket.writeInt32(buffer, 4, senderSsrc);              // ssrc of session
        RtpRtcpPacket.writeInt32(buffer, 8, feedback.getMediaSsrc());                // ssrc of media

        /* at least 12: the rtcp header (version, type, size) and the two ssrc values */
        int pos = 12;                               // position after media ssrc
        if (data != null) {                     // only if data present (it always is for NACK, but not for PLI)

            pos += data.length;               // calc position, accord length
            // write data from packet
            System.arraycopy(data, 0, buffer, 12, data.length);
        }

        // pos is the position now
        int size = pos / 4 - 1;                     // size of packet
        //byte 0-3, 4-7 und so weiter.
        buffer[0] = (byte) (0x80 + feedback.getFmt());
        buffer[1] = (byte) feedback.getPacketType();
        buffer[2] = (byte) (size >> 8);
        buffer[3] = (byte) (size);

        rtpFbPacket.setLength(pos);
        rtpFbPacket.updateType();
        // send the feedback to this participant
        forwardPacket(rtpFbPacket);
    }

    /**
     * Dumps the per-minute RTP receive counters per SSRC, the receiver reports and the
     * reported bandwidth to the writer for debugging purposes.
     *
     * @param writer output target
     * @throws IOException if writing fails
     */
    void dumpStats(Writer writer) throws IOException {
        if(rtpCounters != null) {
            for (Map.Entry<Integer, FrequencyCounter> e : rtpCounters.entrySet()) {
                int count = e.getValue().getCount();
                String countStr = String.valueOf(count);
                // Pads the count to 6 characters so the columns line up.
                countStr = " ".repeat(Math.max(0, 6 - countStr.length())) + countStr;
                writer.append("\n\t\t").append(
                        "ssrc=" + (e.getKey() & 0xFFFFFFFFl) + ":" + countStr + " packets per min");
            }
        }
        if(rtcpCounters != null) {
            ArrayList<String> lines = new ArrayList<>();
            for (Map.Entry<String, FrequencyCounter> e : rtcpCounters.entrySet()) {
                lines.add(e.getKey() + ":" + e.getValue().getCount());
            }
            lines.sort(null);
            String lastDesc = "";
            for (String l : lines) {
                writer.append("\n\t\t");
                // Lines with the same prefix up to the first dash are grouped, and repeated
                // prefixes are blanked out; sorting first keeps each group together.
                int firstIndex = l.indexOf('-') + 1;
                String desc = l.substring(0, firstIndex);
                if(desc.equals(lastDesc)) {
                    writer.append(" ".repeat(firstIndex)).append(l.substring(firstIndex));
                } else {
                    writer.append(l);
                    lastDesc = desc;
                }
            }
        }
        for (Map.Entry<Integer, ReceiverReport> entry : receiverReports.entrySet()) {
            writer.append("\n\t\tReceiver Report ssrc: ").append(Long.toString(entry.getKey() & 0xFFFFFFFFl));
            ReceiverReport receiverReport = entry.getValue();
            int fractionAndLost = receiverReport.getFractionAndLost(); // display in percent with this number / 255.0
            writer.append(", fractionLost: ").append(String.valueOf(((fractionAndLost >> 24) & 255) / 2.55)).append('%');
            writer.append(", packageLost: ").append(String.valueOf(fractionAndLost & 0xFFFFFF));
            writer.append(", jitter: ").append(String.valueOf(receiverReport.getJitter()));
        }
        if (estimatedBandwidth < Long.MAX_VALUE) {
            writer.append("\n\t\tBandwidth: ").append(String.valueOf(estimatedBandwidth)).append("bps");
        }
    }

    /**
     * Returns the bandwidth that the client reported via REMB.
     *
     * @return bit/s, or Long.MAX_VALUE if none was reported
     */
    long getEstimatedBandwidth() {
        return estimatedBandwidth;
    }

    /**
     * Captures the DatagramPacket to the PCAP file.
     *
     * @param packet the packet
     * @param incoming capture as incoming packet or not
     */
    void capturePacket(@Nonnull RtpRtcpPacket packet, boolean incoming) {
        PcapWriter pcapWriter = room.getPcapWriter();
        if (pcapWriter != null) {
            DatagramPacket datagramPackage = packet.getDatagram();
            InetSocketAddress sender = null;
            InetSocketAddress receiver = null;
            if (incoming) {
                sender = (InetSocketAddress) datagramPackage.getSocketAddress();
                // remember the remote address of the client
                remoteAddress = sender;
            } else {
                receiver = remoteAddress;
            }
            pcapWriter.write(datagramPackage, sender, receiver);
        }
    }

}
