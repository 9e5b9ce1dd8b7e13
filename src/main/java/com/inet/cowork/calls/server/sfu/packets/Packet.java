/*
 * Holds one UDP datagram in a fixed 1500-byte buffer that a DatagramPacket wraps, and reads RTP
 * and RTCP header fields straight from those bytes. updateType classifies the current bytes
 * through PacketType.classify and stores the result. getPayloadOffset, getSsrc and
 * getSequenceNumber branch on that stored type, so updateType or copyFrom must run after new data
 * arrives and before those reads. The length lives only in the DatagramPacket, so socket I/O and
 * getLength or setLength share it. toString2 walks compound RTCP packets to build a debug text.
 */
package com.inet.cowork.calls.server.sfu.packets;

import java.net.DatagramPacket;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Container for a single packet.
 */
public class Packet {

    /**
     * One Packet per thread, created on the first get; all code on that thread that uses POOL
     * shares the same instance and its buffer.
     */
    public static final ThreadLocal<@Nonnull Packet> POOL = ThreadLocal.withInitial(Packet::new);

    /**
     * Fixed 1500-byte buffer; no received or copied packet can be longer than this.
     */
    private final byte @Nonnull[] data;

    /**
     * Wraps data directly, so receiving into this datagram fills data and sets the length that
     * getLength reports.
     */
    @Nonnull
    private final DatagramPacket datagram;

    /**
     * The type of the packet.
     */
    @Nonnull
    private PacketType type;

    public Packet() {
        this.data = new byte[1500];
        this.datagram = new DatagramPacket(data, 0, data.length);
        // The type stays Unknown until updateType or copyFrom sets it, so the type-dependent
        // getters throw before then.
        this.type = PacketType.Unknown;
    }

    public @Nonnull DatagramPacket getDatagramPacket() {
        return datagram;
    }

    public byte @Nonnull[] getData() {
        return data;
    }

    /**
     * classify reads only the first two bytes and the length, so it must run after the bytes and
     * length are in place.
     */
    public void updateType() {
        this.type = PacketType.classify(datagram);
    }

    /**
     * Copies only the first length bytes plus the type; bytes past the length keep their old
     * content. A copy onto itself would change nothing, so it returns at once.
     */
    public void copyFrom(@Nonnull Packet other) {
        if (other == this) {
            return;
        }

        int length = other.getLength();
        System.arraycopy(other.data, 0, data, 0, length);
        datagram.setLength(length);
        this.type = other.type;
    }

    public @Nonnull PacketType getType() {
        return type;
    }

    /**
     * The size of the packet in bytes.
     */
    public int getLength() {
        return datagram.getLength();
    }

    /**
     * Set the size of the packet in bytes.
     *
     * @param size length of the packet in bytes
     */
    public void setLength(int size) {
        datagram.setLength(size);
    }

    /**
     * For RTCP, the payload starts after the 4-byte header and the 4-byte sender SSRC; any type
     * other than RTP or RTCP throws.
     */
    public int getPayloadOffset() {
        byte[] data = this.data;
        switch (type) {
            case RTP:
                byte fb = data[0];
                int length = getLength();
                // The fixed 12-byte RTP header plus 4 bytes per CSRC, whose count is the low 4
                // bits. With extension bit 0x10 set, a 4-byte extension header follows, whose
                // second 16-bit word counts 32-bit words. Example: first byte 0x92 gives CSRC
                // count 2 and pos 20; the extension bit is set, so with an extension length of 3,
                // pos becomes 20 + 4 + 12 = 36.
                int pos = 12 + (((fb) & 0xf) * 4);
                if ((fb & 0x10) > 0) {
                    // The extension header must fit inside the packet before its length word is
                    // read.
                    if (pos + 4 > length) {
                        throw new IllegalStateException();
                    }
                    pos += 4 + readUnsignedShort(data, pos + 2) * 4;
                }
                // An offset past the packet length means the header fields are inconsistent with
                // the datagram size.
                if (pos > length) {
                    throw new IllegalStateException();
                }
                return pos;
            case RTCP:
                return 8;
            default:
        }
        throw new IllegalStateException();
    }

    /**
     * SSRC
     */
    public int getSsrc() {
        // The RTP SSRC follows the 2 flag bytes, the sequence number and the 4-byte timestamp. The
        // RTCP sender SSRC follows the 4-byte header. The value is signed; callers mask it with
        // 0xFFFFFFFFL to print it unsigned.
        int ssrcOffset;
        switch (type) {
            case RTP:
                ssrcOffset = 8;
                break;
            case RTCP:
                ssrcOffset = 4;
                break;
            default:
                throw new IllegalStateException();
        }
        return readIntAt(ssrcOffset);
    }

    /**
     * Big-endian bytes 2 and 3, giving 0 to 65535; only valid for RTP.
     */
    public int getSequenceNumber() {
        switch (type) {
            case RTP:
                return readUnsignedShort(data, 2);
            default:
        }
        throw new IllegalStateException();
    }

    public int getPayloadType() {
        // The whole second byte, unmasked. For RTP it includes the marker bit, so values reach 128
        // and above. For RTCP it is the packet type, such as 200 for SR.
        return data[1] & 0xFF;
    }

    public int getCount() {
        // For RTCP, this is the report count or the feedback message type, from 0 to 31.
        return data[0] & 0x1F;
    }

    public static int readUnsignedShort(byte[] rcvData, int pos) {
        // Big-endian 16-bit read, giving 0 to 65535.
        return (rcvData[pos++] & 0xFF) << 8 | (rcvData[pos] & 0xFF);
    }

    public int readIntAt(int pos) {
        return readInt(data, pos);
    }

    public static int readInt(byte[] rcvData, int pos) {
        // Big-endian 32-bit read; the result is negative when the top bit is set.
        return (rcvData[pos++] & 0xFF) << 24 | (rcvData[pos++] & 0xFF) << 16 | (rcvData[pos++] & 0xFF) << 8 | (rcvData[pos] & 0xFF);
    }

    public static void writeInt(byte @Nonnull[] rcvData, int pos, int data) {
        // Big-endian write, the inverse of readInt.
        rcvData[pos++] = (byte)(data >>> 24);
        rcvData[pos++] = (byte)(data >>> 16);
        rcvData[pos++] = (byte)(data >>> 8);
        rcvData[pos] = (byte)data;
    }

    public long getRembBitrate(int pos) {
        int val = readIntAt(pos);
        // The low 18 bits are the mantissa, bits 18 to 23 are the exponent, and the top byte is
        // ignored. Example: 0x01084E20 has exponent 2 and mantissa 20000, giving 80000 bps.
        return (long)(val & 0x3FFFF) << ((val >> 18) & 0x3F);
    }

    /**
     * A debug text. RTCP packets are walked as compound packets, one sub-packet per loop pass.
     * Other types print the SSRC (RTP only) and then every byte up to the length.
     */
    public @Nonnull String toString2() {
        StringBuilder debugText = new StringBuilder().append(type);
        if (type == PacketType.RTCP) {
            int pos = 0;
            while (pos < getLength()) {
                int start = pos;
                if (pos > 0) {
                    debugText.append("\n+ ").append(type);
                }
                int rc = data[pos++] & 0x1F;
                int pt = data[pos++] & 0xFF;
                // The RTCP length field counts 32-bit words after the header. Example: an RR with
                // length 7 ends 4 + 28 = 32 bytes after its start.
                int length = readUnsignedShort(data, pos);
                pos += 2;
                int end = pos + length * 4;
                int ssrc = readIntAt(pos);
                pos += 4;
                debugText.append(rtcpTypeName(pt)).append(' ').append(ssrc & 0xFFFFFFFFL);
                rtcpType: switch (pt) {
                    case 200: //SR
                    case 201: //RR
                        debugText.append(' ').append(rc).append(' ');
                        if (pt == 200) {
                            // An SR carries 20 bytes of sender info before its report blocks,
                            // unlike an RR.
                            pos += 20; //SR additional
                        }
                        for (int i = 0; i < rc; i++) {
                            pos = appendReportBlock(debugText, pos);
                        }
                        break;
                    case 202: //SDES
                        // Reads rc items, each a type byte (1 printed as CNAME), a length byte,
                        // then that many bytes as text. Any failure while reading is swallowed, so
                        // the rest of the text is still built.
                        try {
                            debugText.append(' ');
                            for (int c = 0; c < rc; c++) {
                                switch (data[pos]) {
                                    case 1:
                                        debugText.append("CNAME");
                                        break;
                                    default:
                                        debugText.append(data[pos]);
                                }
                                debugText.append(':');
                                byte size = data[++pos];
                                debugText.append(new String(data, ++pos, size));
                                pos += size;
                            }
                        } catch (Throwable ignore) {
                        }
                        break;
                    case 203: //BYE
                        break;
                    case 205: //RTP FB
                        debugText.append(' ');
                        switch (rc) {
                            case 1:
                                debugText.append("Generic NACK ");
                                // The feedback data follows the media SSRC at pos. The upper 16
                                // bits are the first lost packet ID, and the lower 16 bits are a
                                // bitmask printed most significant bit first.
                                int nack = readIntAt(pos + 4);
                                debugText.append((nack >> 16) & 0xFFFF).append(' ');
                                for (int bit = 15; bit >= 0; bit--) {
                                    debugText.append((nack & (1 << bit)) > 0 ? '1' : '0');
                                }
                                break;
                            case 3:
                                debugText.append("TMMBR");
                                break;
                            case 4:
                                debugText.append("TMMBN");
                                break;
                            default:
                        }
                        debugText.append(' ').append(readIntAt(pos) & 0xFFFFFFFFL);
                        break;
                    case 206: //PS FB
                        debugText.append(' ');
                        switch (rc) {
                            case 1:
                                debugText.append("PLI");
                                break;
                            case 2:
                                debugText.append("SLI");
                                break;
                            case 3:
                                debugText.append("RPSI");
                                break;
                            case 4:
                                debugText.append("FIR");
                                break;
                            case 15:
                                // Needs at least 4 words after the header, with the ASCII marker
                                // right after the media SSRC. Then pos moves 8 bytes to the word
                                // whose top byte is the SSRC count and whose rest is the bitrate.
                                // Each SSRC after it takes 4 bytes.
                                if (length >= 4 && readIntAt(pos + 4) == 0x52454D42 /* REMB */) {
                                    pos += 8;
                                    int ssrcCount = (data[pos] & 0xFF);
                                    debugText.append("AFB.REMB ssrc count: ").append(ssrcCount);
                                    debugText.append(", bandwidth: ").append(getRembBitrate(pos)).append(" bps, ssrc:");
                                    for (int i = 0; i < ssrcCount; i++) {
                                        pos += 4;
                                        debugText.append(' ').append(readIntAt(pos) & 0xFFFFFFFFL);
                                    }
                                    // Leaves the outer switch, so the media-SSRC append below is
                                    // skipped, because pos no longer points at it.
                                    break rtcpType;
                                }
                                debugText.append("AFB");
                                break;
                            default:
                                debugText.append(rc);
                        }
                        debugText.append(' ').append(readIntAt(pos) & 0xFFFFFFFFL);
                        break;
                    case 207: //XR
                        break;
                    default:
                }
                // Jumps to the end declared in the header, so a sub-packet whose fields were only
                // partly decoded does not shift where the next one starts.
                pos = end;
                // Clipped to the packet length so a too-large length field cannot copy bytes past
                // the received data.
                debugText.append(' ').append(Arrays.toString(Arrays.copyOfRange(data, start, Math.min(end, getLength()))));
            }

        } else {
            if (type == PacketType.RTP) {
                debugText.append(' ').append(getSsrc() & 0xFFFFFFFFL);
            }
            debugText.append(' ').append(Arrays.toString(Arrays.copyOf(data, getLength())));
        }
        return debugText.toString();
    }

    /**
     * Reads the six 32-bit words of a 24-byte report block and returns the position after it. Each
     * word is printed as a signed int, so the fraction-lost byte and the cumulative loss appear as
     * one number.
     */
    private int appendReportBlock(@Nonnull StringBuilder debugText, int pos) {
        int ssrc = readIntAt(pos);
        pos += 4;
        debugText.append("ssrc: ").append(ssrc & 0xFFFFFFFFL);

        int fraction = readIntAt(pos);
        pos += 4;
        debugText.append("; fraction: ").append(fraction);

        int seqnum = readIntAt(pos);
        pos += 4;
        debugText.append("; seqnum: ").append(seqnum);

        int jitter = readIntAt(pos);
        pos += 4;
        debugText.append("; jitter: ").append(jitter);

        int timestamp = readIntAt(pos);
        pos += 4;
        debugText.append("; timestamp: ").append(timestamp);

        int dlsr = readIntAt(pos);
        pos += 4;
        debugText.append("; dlsr: ").append(dlsr);

        return pos;
    }

    /*
     * Short name of an RTCP packet type.
     */
    public static @Nonnull String rtcpTypeName(int pt) {
        // Each name starts with a dot so it reads as a suffix to the type printed before it, for
        // example RTCP.SR.
        String ptString;
        switch (pt) {
            case 200:
                ptString = ".SR";
                break; //sender report
            case 201:
                ptString = ".RR";
                break; //receiver report
            case 202:
                ptString = ".SDES";
                break; //source description
            case 203:
                ptString = ".BYE";
                break;
            case 204:
                ptString = ".APP";
                break;
            case 205:
                ptString = ".RTPFB";
                break;
            case 206:
                ptString = ".PSFB";
                break;
            case 207:
                ptString = ".XR";
                break; //extended reports
            default:
                ptString = ".Unknown";
                break;
        }
        return ptString;
    }

}
