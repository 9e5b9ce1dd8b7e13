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
 * Writes timestamped UDP packets as pcap records, wrapped in Ethernet and IPv4 or IPv6 headers.
 */
public class PcapWriter implements Closeable {

    // Maximum number of bytes captured per record
    private static final int MAX_RECORD_LENGTH = 4 * 1024;

    /**
     * All records go through this stream, and writeRecord locks on it for each record.
     */
    private DataOutputStream out;

    /**
     * Creates the pcap file and writes its header: the magic number in the byte order of the records, version 2.4,
     * the largest record and the link type Ethernet.
     *
     * @param file the file, its folder is created if missing
     * @throws IOException if the file can't be written
     */
    public PcapWriter( @Nonnull Path file ) throws IOException
    {
        Files.createDirectories( file.getParent() );
        out = new DataOutputStream( new BufferedOutputStream( Files.newOutputStream( file ) ) );
        out.writeInt( 0xA1B2C3D4 );
        out.writeShort( 2 );
        out.writeShort( 4 );
        out.writeInt( 0 ); // time zone offset
        out.writeInt( 0 ); // timestamp accuracy
        out.writeInt( MAX_RECORD_LENGTH );
        out.writeInt( 1 ); // link type Ethernet
    }

    /**
     * Writes a record with its timestamp to the pcap file. Thread-safe.
     * @param timestamp time in milliseconds
     * @param record the frame to write
     */
    private void writeRecord( long timestamp, byte[] record )
    {
        try {
            // Frames longer than MAX_RECORD_LENGTH are cut to 4096 bytes, but the original length
            // still reports the full size. A 5000-byte frame is stored as 4096 captured of 5000.
            int len = (record.length > MAX_RECORD_LENGTH) ? MAX_RECORD_LENGTH : record.length;
            // Locking on the stream keeps one record's 16-byte header and its data together when
            // several threads write at once.
            synchronized( out ) {
                // DataOutputStream writes big-endian. A timestamp of 1234567 ms gives 1234 seconds
                // and 567000 microseconds.
                out.writeInt( (int)( timestamp / 1000L ) ); // epoch seconds
                out.writeInt( (int)( timestamp % 1000L ) * 1000 ); // + microseconds
                out.writeInt( len ); // capture length
                out.writeInt( record.length ); // original length
                out.write( record, 0, len );
            }
        } catch( Throwable e ) {
            // Write failures are logged and dropped, so callers never see an exception.
            LogManager.getConfigLogger().error( e );
        }
    }

    /**
     * Adds UDP record to pcap file.
     * 
     * @param datagramPacket the packet with the UDP payload
     * @param source the source address or null
     * @param destination the destination address or null
     */
    public void write( DatagramPacket datagramPacket, @Nullable InetSocketAddress source,
                       @Nullable InetSocketAddress destination )
    {
        byte[] data = datagramPacket.getData();
        int offset = datagramPacket.getOffset();
        int length = datagramPacket.getLength();

        // One IPv6 endpoint switches the whole frame to IPv6. With both endpoints null, IPv4 is
        // used with zero addresses and zero ports.
        boolean isIpv6 = isIpv6( source ) || isIpv6( destination );
        if( !isIpv6 ) {
            writeIpv4Packet( data, offset, length, source, destination );
        } else {
            writeIpv6Packet( data, offset, length, source, destination );
        }
    }

    private void writeIpv4Packet( byte @Nonnull [] data, int offset, int length, @Nullable InetSocketAddress source,
                                  @Nullable InetSocketAddress destination )
    {
        // 14 Ethernet + 20 IPv4 + 8 UDP + payload
        byte[] ethernetPacket = new byte[ 14 + 20 + 8 + length ];
        // The MAC addresses (bytes 0-11) stay zero; only the EtherType is set.
        ethernetPacket[12] = 0x08; // EtherType: 0x0800 (IPv4 packet)

        // The high nibble is version 4; the low nibble is a header length of 5 words, which is 20
        // bytes.
        ethernetPacket[14] = 0x45; // IPv4 v4 header length

        // Total length covers the IPv4 header, the UDP header and the payload. 100 payload bytes
        // give 128.
        int ipLen = 20 + 8 + length;
        ethernetPacket[16] = (byte)( ipLen >> 8 );
        ethernetPacket[17] = (byte)( ipLen );

        ethernetPacket[22] = 5; // TTL
        ethernetPacket[23] = 0x11; // Protocol: 0x11 (UDP)

        // to generate debug equivalent source and destination
        if( source != null ) {
            byte[] addr = source.getAddress().getAddress();
            // The source goes at IP offset 12 and the destination at 16. These 8 bytes start the
            // range the UDP checksum sums as its pseudo-header.
            System.arraycopy( addr, 0, ethernetPacket, 14 + 12, addr.length );
        }
        if( destination != null ) {
            byte[] addr = destination.getAddress().getAddress();
            System.arraycopy( addr, 0, ethernetPacket, 14 + 16, addr.length );
        }

        writeUdpHeader( ethernetPacket, 14 + 20, data, offset, length, source, destination, 14 + 12 );
    }

    private void writeIpv6Packet( byte @Nonnull [] data, int offset, int length, @Nullable InetSocketAddress source,
                                  @Nullable InetSocketAddress destination )
    {
        // Ethernet IPv6 frame: 14 Ethernet + 40 IPv6 + 8 UDP + payload
        byte[] ethernetPacket = new byte[ 14 + 40 + 8 + length ];
        // EtherType 0x86DD is written in two bytes, high byte first.
        ethernetPacket[12] = (byte)0x86; // Ethertype IPv6
        ethernetPacket[13] = (byte)0xDD; // Ethertype IPv6
        // Version 6 goes in the high nibble; traffic class and flow label stay zero.
        ethernetPacket[14] = 0x60; // IPv6 does not need header length

        // IPv6 payload length excludes the 40-byte fixed header, so it equals the UDP length.
        int ipLen = 8 + length;
        ethernetPacket[18] = (byte)( ipLen >> 8 );
        ethernetPacket[19] = (byte)( ipLen );

        // Next header and hop limit are bytes 6 and 7 of the IPv6 header.
        ethernetPacket[20] = 0x11; // Protocol: 0x11 (UDP)
        ethernetPacket[21] = 5; // TTL

        // to generate debug equivalent source and destination
        if( source != null ) {
            byte[] addr = source.getAddress().getAddress();
            // The source goes at IP offset 8 and the destination at 24, 16 bytes each. The
            // checksum pseudo-header starts at the source.
            System.arraycopy( addr, 0, ethernetPacket, 14 + 8, addr.length );
        }
        if( destination != null ) {
            byte[] addr = destination.getAddress().getAddress();
            System.arraycopy( addr, 0, ethernetPacket, 14 + 24, addr.length );
        }

        writeUdpHeader( ethernetPacket, 14 + 40, data, offset, length, source, destination, 14 + 8 );
    }

    private void writeUdpHeader( byte[] ethernetPacket, int ethernetPacketOffset, byte @Nonnull [] data, int offset,
                                 int length, @Nullable InetSocketAddress source, @Nullable InetSocketAddress destination,
                                 int pseudoHeaderOffset )
    {
        // A null endpoint gives port 0.
        int sourcePort = (source != null) ? source.getPort() : 0;
        int destPort = (destination != null) ? destination.getPort() : 0;

        int i = ethernetPacketOffset;
        ethernetPacket[i++] = (byte)( sourcePort >> 8 );
        ethernetPacket[i++] = (byte)sourcePort;
        ethernetPacket[i++] = (byte)( destPort >> 8 );
        ethernetPacket[i++] = (byte)destPort;

        int udpLen = 8 + length;
        ethernetPacket[i++] = (byte)( udpLen >> 8 );
        ethernetPacket[i++] = (byte)udpLen;

        // payload follows the 2 checksum bytes
        System.arraycopy( data, offset, ethernetPacket, i + 2, length );

        // The checksum must be taken after the payload is copied and while its own two bytes are
        // still zero. Writing them first would change the sum.
        int checksum = checksum( ethernetPacket, pseudoHeaderOffset, udpLen );
        ethernetPacket[i++] = (byte)( checksum >> 8 );
        ethernetPacket[i++] = (byte)checksum;

        writeRecord( System.currentTimeMillis(), ethernetPacket );
    }

    /**
     * Sums big-endian 16-bit words from pseudoStart to the end of the array: both addresses, the
     * UDP header and the payload. Protocol 17 and the UDP length complete the pseudo-header.
     */
    private static int checksum( byte[] data, int pseudoStart, int udpLength )
    {
        int sum = 0x11 + udpLength;

        int length = data.length - 1;
        int i = pseudoStart;
        while( i < length ) {
            sum += (data[i++] & 0xff) << 8 | (data[i++] & 0xff);
        }
        // An odd trailing byte counts as a high byte with a zero low byte.
        if( i == length ) {
            sum += (data[length] & 0xff) << 8;
        }

        // Folds carries back into the low 16 bits. Callers write only the low 16 bits of the
        // complemented result.
        while( ( sum & 0xffff_0000 ) != 0 ) {
            sum = ( sum & 0xffff ) + ( sum >> 16 );
        }
        return ~sum;

    }

    private static boolean isIpv6( @Nullable InetSocketAddress source )
    {
        return source != null && source.getAddress() instanceof Inet6Address;
    }

    @Override
    public void close()
    {
        try {
            out.close();
        } catch( Throwable e ) {
            LogManager.getConfigLogger().error( e );
        }
    }

}
