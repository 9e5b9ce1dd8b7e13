package com.inet.cowork.calls.server.sfu.pcap;

import com.inet.logging.LogManager;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Util to write captured packets into a pcap file for debugging
 **/

public class PacketCapture implements Closeable {

  private DataOutputStream output;

  /**
   * Creates the pcap file and writes its header: the magic number in the byte order of the records, version 2.4, the
   * largest record and the link type Ethernet.
   *
   * @param file the file, its folder is created if missing
   * @throws IOException if the file can't be written
   */
  public PacketCapture(@Nonnull Path file) throws IOException {
    Files.createDirectories(file.getParent());
    output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)));
    output.writeInt(0xA1B2C3D4);
    output.writeShort(2);
    output.writeShort(4);
    output.writeInt(0); // time zone offset
    output.writeInt(0); // timestamp accuracy
    output.writeInt(0x1000); // the longest record
    output.writeInt(1); // link type Ethernet
  }

  /**
   * Writes one pcap record header (seconds, microseconds, captured length, original length), then
   * the bytes. At most 0x1000 (4096) bytes are stored, so a 5000-byte frame records 4096 captured
   * and 5000 original. The lock keeps records from concurrent callers from interleaving. Errors
   * are logged, never thrown.
   */
  private void writeRecord(long timeMillis, byte[] packet) {
    try {
      int length = Math.min(packet.length, 0x1000);
      synchronized (output) {
        output.writeInt((int)(timeMillis / 1000));
        // The millisecond remainder times 1000 gives microseconds: 1234567 ms becomes 1234 s and
        // 567000 µs.
        output.writeInt((int)(timeMillis % 1000) * 1000);
        output.writeInt(length); // Captured length: Packet length
        output.writeInt(packet.length); // Actual length: Length of packet before it was captured
        output.write(packet, 0, length);
      }
    } catch (Throwable e) {
      LogManager.getConfigLogger().error(e);
    }
  }

  /**
   * IPv4 framing is used only when neither endpoint is IPv6. A null endpoint counts as not IPv6,
   * so two nulls give an IPv4 frame with zero addresses and ports.
   */
  public void write(DatagramPacket datagram, @Nullable InetSocketAddress from, @Nullable InetSocketAddress to) {
    if (!isIpv6(from) && !isIpv6(to)) {
      writeIpv4Packet(datagram.getData(), datagram.getOffset(), datagram.getLength(), from, to);
    } else {
      writeIpv6Packet(datagram.getData(), datagram.getOffset(), datagram.getLength(), from, to);
    }
  }

  /**
   * Builds an Ethernet/IPv4/UDP frame around the payload and writes it
   */
  private void writeIpv4Packet(@Nonnull byte[] buffer, int offset, int length, @Nullable InetSocketAddress from, @Nullable InetSocketAddress to) {
    // A 14-byte Ethernet header with zero MAC addresses, then a 20-byte IPv4 header without
    // options.
    int udpOffset = 14 + 20;
    byte[] packet = new byte[udpOffset + 8 + length];
    // Ethernet header
    packet[12] = 0x08; // Ethernet type (Ipv4 0x0800)

    // Ip header
    packet[14] = 0x45; // IP version (4) + header length (5 * 4 bytes)
    // The total length covers the IP header, UDP header and payload: a 100-byte payload gives 128.
    int totalLength = 20 + 8 + length;
    packet[16] = (byte)(totalLength >> 8); // Total length
    packet[17] = (byte)(totalLength);
    packet[22] = 0x05; // Time to live
    packet[23] = 0x11; // IP protocol (UDP 0x11)
    if (from != null) {
      byte[] address = from.getAddress().getAddress();
      System.arraycopy(address, 0, packet, 26, address.length); // Source ip address
    }
    if (to != null) {
      byte[] address = to.getAddress().getAddress();
      System.arraycopy(address, 0, packet, 30, address.length); // Destination ip address
    }

    // 26 is where the source address starts. The checksum runs from there to the end, covering
    // both addresses, the UDP header and the data.
    writeUdpPacket(packet, udpOffset, buffer, offset, length, from, to, 26);
  }

  /**
   * Builds an Ethernet/IPv6/UDP frame around the payload and writes it
   */
  private void writeIpv6Packet(@Nonnull byte[] buffer, int offset, int length, @Nullable InetSocketAddress from, @Nullable InetSocketAddress to) {
    // The fixed IPv6 header is 40 bytes, with no extension headers.
    int udpOffset = 14 + 40;
    byte[] packet = new byte[udpOffset + 8 + length];
    // Ethernet header
    packet[12] = (byte)(0x86); // Ethernet type (Ipv6 0x86DD)
    packet[13] = (byte)(0xDD);

    // Ip header
    packet[14] = 0x60; // IP version (6) + part of traffic class
    // Unlike the IPv4 total length, this excludes the 40-byte IP header.
    int payloadLength = 8 + length;
    packet[18] = (byte)(payloadLength >> 8); // Payload length
    packet[19] = (byte)(payloadLength);
    packet[20] = 0x11; // IP protocol (UDP 0x11)
    packet[21] = 0x05; // Time to live
    if (from != null) {
      byte[] address = from.getAddress().getAddress();
      System.arraycopy(address, 0, packet, 22, address.length); // Source ip address
    }
    if (to != null) {
      byte[] address = to.getAddress().getAddress();
      System.arraycopy(address, 0, packet, 38, address.length); // Destination ip address
    }

    // 22 is where the 16-byte source address starts. The checksum from there covers both
    // addresses, then UDP.
    writeUdpPacket(packet, udpOffset, buffer, offset, length, from, to, 22);

  }

  private void writeUdpPacket(byte[] packet, int udpOffset, @Nonnull byte[] buffer, int offset, int length, @Nullable InetSocketAddress from, @Nullable InetSocketAddress to, int addressOffset) {
    int fromPort = from != null ? from.getPort() : 0;
    int toPort = to != null ? to.getPort() : 0;
    // The data must be copied before the checksum is computed. The two checksum bytes are still
    // zero while summing, so they add nothing.
    int o = udpOffset;
    // UDP header
    packet[o++] = (byte)(fromPort >> 8);
    packet[o++] = (byte)fromPort;
    packet[o++] = (byte)(toPort >> 8);
    packet[o++] = (byte)toPort;
    int udpLength = 8 + length;
    packet[o++] = (byte)(udpLength >> 8); // Length
    packet[o++] = (byte)udpLength;
    // the two checksum bytes at o are filled in after the data

    // UDP data
    System.arraycopy(buffer, offset, packet, o + 2, length);

    // UDP checksum
    int checksum = checksum(packet, addressOffset, udpLength);
    packet[o++] = (byte)(checksum >> 8); // UDP checksum
    packet[o++] = (byte)checksum;

    writeRecord(System.currentTimeMillis(), packet);
  }

  /**
   * Ones' complement sum of 16-bit words from pos to the end of the buffer, plus protocol 17 and
   * the UDP length as the rest of the pseudo header. An odd last byte is padded with a zero low
   * byte. Carries are folded, e.g. 0x12345 becomes 0x2346. Only the low 16 bits of the result are
   * used.
   */
  private static int checksum(byte[] buffer, int pos, int packetLength) {
    int sum = 0x0011 + packetLength; // pseudo header: protocol (UDP) and UDP length
    int limit = buffer.length - 1;
    while (pos < limit) {
      sum += (buffer[pos++] & 0xFF) << 8 | (buffer[pos++] & 0xFF);
    }
    if (pos == limit) {
      sum += (buffer[pos] & 0xFF) << 8;
    }
    while ((sum & 0xFFFF0000) != 0) {
      sum = (sum & 0xFFFF) + (sum >> 16);
    }
    return ~sum;
  }

  private static boolean isIpv6(@Nullable InetSocketAddress addr) {
    // Null is treated as not IPv6.
    return addr != null && addr.getAddress() instanceof Inet6Address;
  }

  @Override
  public void close() {
    try {
      output.close();
    } catch (Throwable e) {
      LogManager.getConfigLogger().error(e);
    }
  }
}
