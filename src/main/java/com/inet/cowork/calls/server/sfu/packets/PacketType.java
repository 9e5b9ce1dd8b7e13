package com.inet.cowork.calls.server.sfu.packets;

import java.net.DatagramPacket;

import javax.annotation.Nonnull;

/**
 * RTP/RTCP definitions of a received packet.
 */
public enum PacketType
{

  /** DTLS message. */
  DTLS,
  /** RTP data. */
  RTP,
  /** RTCP data. */
  RTCP,
  /** unknown / invalid. */
  Unknown;

  /**
   * Classify the packet type.
   *
   * @param packet the received packet
   *
   * @return the type.
   */
  @Nonnull
  public static PacketType classify( @Nonnull DatagramPacket packet )
  {
    return classify( packet.getData(), 0, packet.getLength() );
  }

  /**
   * Classify the packet type by its first two bytes.
   *
   * @param data the packet data
   * @param offset the start of the packet
   * @param length the length of the data
   *
   * @return the type.
   */
  @Nonnull
  public static PacketType classify( byte @Nonnull [] data, int offset, int length )
  {
    // At least two bytes are needed; with a nonzero offset this compares length against offset +
    // 1, so length is treated as an end position.
    if( length <= offset + 1 )
    {
      return Unknown;
    }

    int b = data[offset] & 0xFF;
    // First-byte ranges follow RFC 7983 demultiplexing: 20-63 is DTLS, 128-191 is RTP/RTCP with
    // version 2.
    if( b >= 20 && b <= 63 )
    {
      return DTLS;
    }

    if( b >= 128 && b <= 191 )
    {
      b = data[offset + 1] & 0xFF;
      // RTCP packet types 192-223 fall in this second-byte range; RTP payload types with the
      // marker bit set cannot reach it.
      if( b >= 192 && b <= 223 )
      {
        // Minimum fixed headers: 8 bytes for RTCP, 12 bytes for RTP.
        return length >= 8 ? PacketType.RTCP : PacketType.Unknown;
      }
      return length >= 12 ? RTP : Unknown;
    }

    return Unknown;
  }
}
