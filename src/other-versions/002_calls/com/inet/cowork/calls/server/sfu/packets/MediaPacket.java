/*
 * Reusable UDP datagram holder for RTP and RTCP traffic. A fixed 1500-byte buffer backs a
 * DatagramPacket, so a receive writes straight into it. updateType classifies the content, and the
 * header accessors read big-endian fields at offsets chosen by that type. The static helpers read
 * and write big-endian integers in any array, and toString2 renders a packet, walking compound
 * RTCP packet by packet for debugging.
 */
package com.inet.cowork.calls.server.sfu.packets;

import java.net.DatagramPacket;
import java.util.Arrays;

import javax.annotation.Nonnull;

public class MediaPacket {

  /**
   * One scratch packet per thread; SrtpRocContext.protect writes its encrypted output into it.
   */
  public static final ThreadLocal<@Nonnull MediaPacket> localPacket = ThreadLocal.withInitial( MediaPacket::new );

  private final byte @Nonnull [] buffer = new byte[1500];

  @Nonnull
  private final DatagramPacket datagram = new DatagramPacket( buffer, 0, 1500 );

  @Nonnull
  private PacketType type = PacketType.Unknown;


  public @Nonnull DatagramPacket getDatagram() {
    return datagram;
  }

  public byte @Nonnull [] getBuffer() {
    return buffer;
  }

  /**
   * Must be called after each receive into the datagram, because the parsing methods branch on the
   * stored type.
   */
  public void updateType() {
    type = PacketType.detect( datagram );
  }

  public void copyFrom( @Nonnull MediaPacket other ) {
    if( other == this ) {
      return;
    }

    // Only the first length bytes are copied, so bytes beyond the new length keep earlier content.
    // The type is copied as well, so no new detection is needed.
    int length = other.getLength();
    System.arraycopy( other.buffer, 0, this.buffer, 0, length );
    this.datagram.setLength( length );
    this.type = other.type;
  }


  public @Nonnull PacketType getType() {
    return type;
  }

  public int getLength() {
    return datagram.getLength();
  }

  public void setLength( int length ) {
    datagram.setLength( length );
  }

  public int getHeaderLength() {
    byte[] buffer = this.buffer;
    switch( type ) {
      case RTP: {
          // An RTP header is 12 fixed bytes plus 4 per CSRC, where the CSRC count is the low
          // nibble of byte 0. If the extension bit is set, 4 header bytes plus 4 times the word
          // count stored two bytes into the extension are added. Example: byte 0 = 0x90 with
          // extension length 3 gives 12 + 4 + 12 = 28.
          int headerLen = 12 + (buffer[ 0 ] & 0x0F) * 4;
          if( (buffer[ 0 ] & 0x10) > 0 ) {
            // extension
            headerLen += 4 + MediaPacket.readUnsignedShort( buffer, headerLen + 2 ) * 4;
          }
          return headerLen;
      }
      case RTCP: {
        return 8; // Version(2) + P(1) + RC(5) + Type(8) + length(16) + ssrc(32);
      }
      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Read the ssrc of the sender ({@link PacketType#RTP}) or source ({@link PacketType#RTCP}).
   *
   * @return ssrc
   */
  public int getSsrc() {
    int index;
    switch( type ) {
      case RTP:
        // The SSRC follows the sequence number and timestamp in RTP, and comes directly after the
        // 4-byte common header in RTCP.
        index = 8;
        break;
      case RTCP:
        index = 4;
        break;
      default:
        throw new IllegalStateException();
    }
    return readInt( index );
  }

  /**
   * Read the sequence number.
   *
   * @return the sequence number of an ({@link PacketType#RTP}).
   */
  public int getSequenceNumber() {
    switch( type ) {
      case RTP:
        // The sequence number occupies bytes 2 and 3 and is returned unsigned, in the range 0 to
        // 65535.
        return readUnsignedShort( buffer, 2 );
      default:
        throw new IllegalStateException();
    }
  }

  public int getPayloadType() {
    // For RTP the marker bit is masked off, leaving 0 to 127. For RTCP the whole byte is returned,
    // which is the packet type, such as 200.
    return buffer[ 1 ] & (type==PacketType.RTP? 0x7F : 0xFF);
  }

  public void setPayloadType( int payloadType ) {
    if( type != PacketType.RTP ) {
      throw new IllegalStateException( "Payload type translation is only supported for RTP packets." );
    }
    if( payloadType < 0 || payloadType > 127 ) {
      throw new IllegalArgumentException( "Invalid RTP payload type: " + payloadType );
    }
    // The top bit of byte 1, the RTP marker, is preserved while the low seven bits are replaced.
    buffer[ 1 ] = (byte)((buffer[ 1 ] & 0x80) | payloadType);
  }

  public int getReportCount() {
    // Low five bits of the first byte, which toString2 reads as the report count or the feedback
    // message type.
    return buffer[ 0 ] & 0x1F;
  }

  /**
   * Reads a big-endian stored short.
   *
   * @param buffer the source
   * @param offset the position in the buffer.
   * @return unsigned int value.
   */
  public static int readUnsignedShort( byte[] buffer, int offset ) {
    // Example: bytes 0x12 and 0x34 give 0x1234 = 4660; the result is never negative.
    return ((buffer[ offset++ ] & 0xFF) << 8) | (buffer[ offset ] & 0xFF);
  }

  /**
   * Reads a big-endian stored int with 4 byte from this packet.
   *
   * @param offset the position in this packet.
   * @return int value.
   */
  public int readInt( int offset ) {
    return readInt( buffer, offset );
  }

  /**
   * Reads a big-endian stored int with 4 byte from the buffer.
   *
   * @param buffer the source
   * @param offset the position in the buffer.
   * @return int value.
   */
  public static int readInt( byte[] buffer, int offset ) {
    // The result is signed, so callers mask it with 0xFFFFFFFFL when an SSRC must print as
    // unsigned.
    return ((buffer[ offset++ ] & 0xFF) << 24) | ((buffer[ offset++ ] & 0xFF) << 16) | ((buffer[ offset++ ] & 0xFF) << 8) | (buffer[ offset ] & 0xFF);
  }

  /**
   * Stores the int as four bytes in big-endian order in the buffer.
   *
   * @param buffer the target
   * @param offset the position in the buffer.
   * @param value  to store
   */
  public static void writeInt( byte @Nonnull [] buffer, int offset, int value ) {
    buffer[ offset++ ] = (byte)(value >>> 24);
    buffer[ offset++ ] = (byte)(value >>> 16);
    buffer[ offset++ ] = (byte)(value >>> 8);
    buffer[ offset ] = (byte)(value);
  }

  /**
   * Read the mantissa and exponent.
   *
   * @param offset the position in the buffer.
   * @return bandwidth in bps
   */
  public long readBitrate( int offset ) {
    // Bits 0 to 17 hold the mantissa and bits 18 to 23 the exponent; the top byte is ignored.
    // Example: mantissa 1000 with exponent 10 gives 1000 << 10 = 1,024,000 bps.
    int i = readInt( offset );
    long mantissa = (i & 0x3FFFF);
    long exponent = (i >> 18) & 0x3F;
    return mantissa << exponent;
  }

  public @Nonnull String toString2() {
    @Nonnull
    StringBuilder sb = new StringBuilder( type.toString() );
    if( type==PacketType.RTCP ) {
      int pos = 0;
      // Walks the sub-packets of a compound RTCP datagram; each iteration reads one 4-byte header
      // and the sender SSRC.
      while( pos < getLength() ) {
        int start = pos;
        if( pos > 0 ) {
          sb.append( "\n+ " ).append( type );
        }
        int features = buffer[ pos++ ] & 0x1F;
        int packetType = buffer[ pos++ ] & 0xFF;
        int length = readUnsignedShort( buffer, pos );
        pos += 2;
        // The length field counts 32-bit words after the header, so the next sub-packet begins at
        // start + 4 + length * 4. A length of 7 moves 32 bytes ahead.
        int netxPos = pos + length * 4;
        int ssrc = readInt( pos );
        pos += 4;
        sb.append( typeName( packetType ) ).append( ' ' ).append( ssrc&0xFFFFFFFFL );
        typeSwitch:
        switch( packetType ) {
          case 200: // sender report
          case 201: { // receiver report
            sb.append( ' ' ).append( features ).append( ' ' );
            if( packetType == 200 ) {
              // Sender reports carry 20 bytes of sender information before the report blocks,
              // which are skipped here.
              pos += 20;
            }
            for( int i = 0; i < features; i++ ) {
              pos = appendReportBlock( sb, pos );
            }
            break;
          }
          case 206: { // PS Feedback
            sb.append( ' ' );
            switch( features ) {
              case 1:
                sb.append( "PLI" );
                break;
              case 2:
                sb.append( "SLI" );
                break;
              case 3:
                sb.append( "RPSI" );
                break;
              case 4:
                sb.append( "FIR" );
                break;
              case 15: // application layer FB message
                // The REMB identifier sits after the media source SSRC. When it matches, 8 bytes
                // are skipped so pos points at the word holding the SSRC count and the bitrate.
                if( length >= 4 && readInt( pos + 4 ) == 0x52454D42 ) { //'R' 'E' 'M' 'B'
                  pos += 8;
                  int count = buffer[ pos ] & 0xFF;
                  sb.append( "AFB.REMB ssrc count: " ).append( count );
                  sb.append( ", bandwidth: " ).append( readBitrate( pos ) ).append( " bps, ssrc:" );
                  for( int i = 0; i < count; i++ ) {
                    pos += 4;
                    sb.append( ' ' ).append( readInt( pos )&0xFFFFFFFFL );
                  }
                  // Leaves the outer switch so that the media SSRC append below is skipped for
                  // REMB.
                  break typeSwitch;
                }
                sb.append( "AFB" );
                break;
              default:
                sb.append( features );
                break;
            }
            sb.append( ' ' ).append( readInt( pos )&0xFFFFFFFFL );
            break;
          }
          case 205: { // RT Feedback
            sb.append( ' ' );
            switch( features ) {
              case 1:
                sb.append( "Generic NACK " );
                // The first FCI word sits after the media SSRC: its high 16 bits are the lost
                // packet id, and its low 16 bits are printed as a bitmask, most significant bit
                // first.
                int feedback = readInt( pos + 4 );
                sb.append( (feedback >> 16) &0xFFFF ).append( ' ' );
                for( int i = 15; i >= 0; i-- ) {
                  sb.append( ((feedback&(1 << i)) > 0) ? '1' : '0' );
                }
                break;
              case 3:
                sb.append( "TMMBR" );
                break;
              case 4:
                sb.append( "TMMBN" );
                break;
            }
            sb.append( ' ' ).append( readInt( pos )&0xFFFFFFFFL );
            break;
          }
          case 202: { // SDES
            try {
              sb.append( ' ' );
              for( int i = 0; i < features; i++ ) {
                // Each SDES item is read as a type byte, a length byte and that many text bytes.
                // An index that runs past the buffer ends the SDES output without failing the
                // dump.
                switch( buffer[ pos ] ) {
                  case 1:
                    sb.append( "CNAME" );
                    break;
                  default:
                    sb.append( buffer[ pos ] );
                    break;
                }
                sb.append( ':' );
                int len = buffer[ ++pos ];
                sb.append( new String( buffer, ++pos, len ) );
                pos += len;
              }
            } catch( Throwable invalidPacket ) {
              // catch the exception but do not care about it.
            }
            break;
          }
        }
        // Parsing resumes at the position taken from the length field, whatever the inner parsing
        // consumed.
        pos = netxPos;
        // Math.min clamps the hex dump to the datagram length when a length field points beyond
        // the received data.
        sb.append( ' ' ).append( Arrays.toString( Arrays.copyOfRange( buffer, start, Math.min( pos, getLength() ) ) ) );
      }
    } else {
      if( type == PacketType.RTP ) {
        sb.append( ' ' ).append( getSsrc()&0xFFFFFFFFL );
      }
      sb.append( ' ' ).append( Arrays.toString( Arrays.copyOf( buffer, getLength() ) ) );
    }
    return sb.toString();
  }

  private int appendReportBlock( @Nonnull StringBuilder sb, int pos ) {
    // A report block is read as six 4-byte words (24 bytes) and printed in order; the returned
    // position is pos + 24.
    int source = readInt( pos );
    pos += 4;
    sb.append( "ssrc: " ).append( source&0xFFFFFFFFL );

    int ntp = readInt( pos );
    pos += 4;
    sb.append( "; fraction: " ).append( ntp );

    int seqnr = readInt( pos );
    pos += 4;
    sb.append( "; seqnum: " ).append( seqnr );

    int jitter = readInt( pos );
    pos += 4;
    sb.append( "; jitter: " ).append( jitter );

    int timestamp = readInt( pos );
    pos += 4;
    sb.append( "; timestamp: " ).append( timestamp );

    int dlsr = readInt( pos );
    pos +=4;
    sb.append( "; dlsr: " ).append( dlsr );
    return pos;
  }

  /**
   * Maps an RTCP packet type number to a short suffix for toString2; any value outside 200 to 207
   * gives ".Unknown".
   */
  public static @Nonnull String typeName( int packetType ) {
    switch( packetType ) {
      case 200:
        return ".SR";
      case 201:
        return ".RR";
      case 202:
        return ".SDES";
      case 203:
        return ".BYE";
      case 204:
        return ".APP";
      case 205:
        return ".RTPFB";
      case 206:
        return ".PSFB";
      case 207:
        return ".XR";
      default:
        return ".Unknown";
    }
  }

}
