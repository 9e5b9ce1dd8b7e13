package com.inet.cowork.calls.server.sfu.packets;

import java.net.DatagramPacket;

import javax.annotation.Nonnull;

/**
 * The type of a {@link Packet}.
 */
public enum PacketType {
    DTLS, RTP, RTCP, Unknown;
    
    public static @Nonnull PacketType classify(@Nonnull DatagramPacket packet) {
        return classify(packet.getData(), 0, packet.getLength());
    }

    /**
     * Determine the type of a packet from its first bytes.
     * 
     * @param data data of a packet.
     * @return the type of the packet
     */
    public static @Nonnull PacketType classify(byte @Nonnull[] data, int off, int length) {
        // At least two bytes are needed because the RTP/RTCP check reads the second byte as well.
        if(length <= off + 1) {
            return PacketType.Unknown;
        }

        int firstByte = data[off] & 0xFF;

        // A first byte from 20 to 63 marks DTLS records and keeps them apart from RTP and RTCP.
        if(firstByte >= 20 && firstByte <= 63) {
            return PacketType.DTLS;
        }

        // A first byte from 128 to 191 means the top two bits are 10, which is RTP version 2.
        if(firstByte >= 128 && firstByte <= 191) {
            int payloadType = data[off+1] & 0xFF;
            // RTCP packet types 192 to 223 share this byte with RTP's marker and payload type.
            // This range separates the two. RTCP then needs an 8-byte header and RTP a 12-byte
            // one.
            if(payloadType >= 192 && payloadType <= 223) {
                return length >= 8 ? PacketType.RTCP : PacketType.Unknown;
            } else {
                return length >= 12 ? PacketType.RTP : PacketType.Unknown;
            }
        }
        
        return PacketType.Unknown;
    }
}
