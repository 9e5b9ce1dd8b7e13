package com.inet.cowork.calls.server.sfu.packets;

/**
 * Information for a fragmented RTP packet.
 *
 * @param start start position in the whole network packet.
 * @param end end position of this packet in the whole network packet.
 * @param padding padding at the end of the payload, start and start+end are the payload.
 */
public record PacketSlice( int start, int end, int padding, byte[] data ) {

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  public int getPadding() {
    return padding;
  }

  public byte[] getData() {
    return data;
  }

}
