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
 * Simple class to write IP network packets to a pcap file.
 */
public class PcapWriter implements Closeable {

    /**
     * Set by the constructor; every write and close uses it as both stream and lock.
     */
    private DataOutputStream out;

    /**
     * Creates the pcap file and writes its header: the magic number in the byte order of the records, version 2.4,
     * the largest record and the link type Ethernet.
     *
     * @param file the file, its folder is created if missing
     * @throws IOException if the file can't be written
     */
    public PcapWriter( @Nonnull Path file ) throws IOException {
        Files.createDirectories( file.getParent() );
        out = new DataOutputStream( new BufferedOutputStream( Files.newOutputStream( file ) ) );
        out.writeInt( 0xA1B2C3D4 );
        out.writeShort( 2 );
        out.writeShort( 4 );
        out.writeInt( 0 ); // time zone offset
        out.writeInt( 0 ); // timestamp accuracy
        out.writeInt( 4096 ); // the longest record
        out.writeInt( 1 ); // link type Ethernet
    }

    /**
     * Writes one pcap record header (seconds, microseconds, captured length, original length)
     * followed by the captured bytes. Errors are logged, never thrown.
     */
    private void writeRecord( long timestampMillis, byte[] data ) {
        try {
            int len = data.length;
            //limit the capture length to 4096 bytes
            if( len > 4096 ) {
                len = 4096;
            }
            // Locking on the stream keeps the four header ints and the data of one record together
            // when several threads write.
            synchronized( out ) {
                //use seconds as int
                out.writeInt( (int)(timestampMillis / 1000) );
                //use microseconds as int
                out.writeInt( (int)(timestampMillis % 1000) * 1000 );
                //capture length (maybe cropped)
                out.writeInt( len );
                //original length
                out.writeInt( data.length );
                //write data
                out.write( data, 0, len );
            }
        } catch( Throwable t ) {
            LogManager.getConfigLogger().error( t );
        }
    }

    /**
     * Write an UDP packet to file
     *
     * @param packet the packet data
     * @param src    the source.  May be {@code null} when the origin adress and port is not known.
     * @param dst    the destination.  May be {@code null} when the destination adress and port is not known.
     */
    public void writePacket( DatagramPacket packet, @Nullable InetSocketAddress src, @Nullable InetSocketAddress dst ) {
        // One IPv6 endpoint is enough to choose an IPv6 frame, so a mixed or half-known pair never
        // lands in a 4-byte IPv4 address field.
        if( isIpv6( src ) || isIpv6( dst ) ) {
            writeUdpIpv6( packet.getData(), packet.getOffset(), packet.getLength(), src, dst );
        } else {
            writeUdpIpv4( packet.getData(), packet.getOffset(), packet.getLength(), src, dst );
        }
    }

    /**
     * Builds an Ethernet + IPv4 + UDP frame around the payload. Unset bytes stay zero, so MAC
     * addresses, IP header checksum and flags are all zero.
     */
    private void writeUdpIpv4( @Nonnull byte[] data, final int offset, final int length, @Nullable InetSocketAddress src,
            @Nullable InetSocketAddress dst ) {
        // IPv4 total length covers the 20-byte IP header plus the 8-byte UDP header, e.g. 100
        // payload bytes give 128.
        final int ipLength = 28 + length;
        byte[] b = new byte[14/* eth */ + 28 /*IP*/ + length];
        int pos;
        //eth
        b[12] = 0x08;
        //ipv4
        pos = 14;
        // Version 4 with a header length of 5 words (20 bytes).
        b[pos] = 0x45;
        b[pos + 2] = (byte)(ipLength >> 8);//length
        b[pos + 3] = (byte)(ipLength);//length
        pos += 8;
        b[pos] = 5;//time to live
        b[pos + 1] = 17/* UDP */;
        pos += 4;
        if( src != null ) {
            byte[] add = src.getAddress().getAddress();
            System.arraycopy( add, 0, b, pos, add.length );
        }
        pos += 4;
        if( dst != null ) {
            byte[] add = dst.getAddress().getAddress();
            System.arraycopy( add, 0, b, pos, add.length );
        }
        //UDP
        pos += 4;
        // Offset 26 is the IPv4 source address (14 + 12), so the checksum sums both addresses, the
        // UDP header and the payload.
        writeUdpPayload( b, pos, data, offset, length, src, dst, 26/* source address in ip */ );
    }

    /**
     * Builds an Ethernet + IPv6 + UDP frame; the IPv6 payload length excludes the 40-byte fixed
     * header.
     */
    private void writeUdpIpv6( @Nonnull byte[] data, final int offset, final int length, @Nullable InetSocketAddress src,
            @Nullable InetSocketAddress dst ) {
        final int ipLength = 8 /* UDP */ + length;
        byte[] b = new byte[14/* eth */ + 40 /*IP*/ + 8 /* UDP */ + length];
        int pos;
        //eth
        b[12] = (byte)0x86;
        b[13] = (byte)0xDD;
        //ipv6
        pos = 14;
        // Version 6, with traffic class and flow label left zero.
        b[pos] = 0x60;
        b[pos + 4] = (byte)(ipLength >> 8);//length
        b[pos + 5] = (byte)(ipLength);//length
        //Next header
        b[pos + 6] = 17 /* UDP */;
        //Hop limit
        b[pos + 7] = 5;
        pos += 8;
        //src
        if( src != null ) {
            byte[] add = src.getAddress().getAddress();
            System.arraycopy( add, 0, b, pos, add.length );
        }
        pos += 16;
        if( dst != null ) {
            byte[] add = dst.getAddress().getAddress();
            System.arraycopy( add, 0, b, pos, add.length );
        }
        //UDP
        pos += 16;
        // Offset 22 is the IPv6 source address (14 + 8), where the pseudo-header sum starts.
        writeUdpPayload( b, pos, data, offset, length, src, dst, 22/* source address in ip */ );
    }

    /**
     * Fills the UDP header at pos and copies the payload behind it. The checksum bytes must still
     * be zero while the sum is taken, so it is written last.
     */
    private void writeUdpPayload( byte[] b, int pos, @Nonnull byte[] data, final int offset, final int length, @Nullable InetSocketAddress src,
            @Nullable InetSocketAddress dst, int ipfieldPos ) {
        // An unknown endpoint gets port 0.
        int srcPort = src != null ? src.getPort() : 0;
        int dstPort = dst != null ? dst.getPort() : 0;
        b[pos++] = (byte)(srcPort >> 8);
        b[pos++] = (byte)(srcPort);
        b[pos++] = (byte)(dstPort >> 8);
        b[pos++] = (byte)(dstPort);
        int ulength = 8 + length;
        b[pos++] = (byte)(ulength >> 8);
        b[pos++] = (byte)(ulength);
        //write data - skip checksum
        System.arraycopy( data, offset, b, pos + 2, length );
        //calculate checksum
        int checksum = udpChecksum( b, ipfieldPos, ulength );
        // pos still points at the checksum field, because the data was copied to pos + 2 without
        // moving pos.
        b[pos++] = (byte)(checksum >> 8);
        b[pos++] = (byte)(checksum);
        writeRecord( System.currentTimeMillis(), b );
    }

    /**
     * Ones-complement sum from start to the end of d, plus the pseudo-header protocol (17) and UDP
     * length. An odd trailing byte is padded with a zero low byte.
     */
    private static int udpChecksum( byte[] d, int start, int dLen ) {
        int sum = 17 + dLen;
        int len = d.length - 1;
        int i;
        for( i = start; i < len; ) {
            int xx = (d[i++] & 0xFF) << 8 | d[i++] & 0xFF;
            sum += xx;
        }
        if( i == len ) {
            int xx = (d[len] & 0xFF) << 8;
            sum += xx;
        }

        // Folds carries back into 16 bits until none are left.
        while( (sum & 0xFFFF0000) != 0 ) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }

        // Only the low 16 bits are used by the caller; the higher bits set by the negation are
        // dropped.
        return ~sum;
    }

    private static boolean isIpv6( @Nullable InetSocketAddress n ) {
        return n != null && n.getAddress() instanceof Inet6Address;
    }

    /**
     * Errors while closing are logged, not thrown.
     */
    @Override public void close() {
        try {
            out.close();
        } catch( Throwable t ) {
            LogManager.getConfigLogger().error( t );
        }
    }
}
