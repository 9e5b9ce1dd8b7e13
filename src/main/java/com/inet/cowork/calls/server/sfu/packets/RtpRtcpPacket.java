package com.inet.cowork.calls.server.sfu.packets;

import java.net.DatagramPacket;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Representation of an RTP or RTCP packet.
 */
public class RtpRtcpPacket
{
  /** thread local packet instance */
  public static final ThreadLocal<@Nonnull RtpRtcpPacket> threadLocalPacket =  ThreadLocal.withInitial(()->
  {
    return new RtpRtcpPacket();
  } );
  
  /**
   * 1500 bytes matches a typical Ethernet MTU; longer datagrams are truncated when received into
   * this buffer.
   */
  private final byte @Nonnull [] buffer = new byte[1500];
  
  @Nonnull
  private final DatagramPacket datagram = new DatagramPacket( buffer, 0, buffer.length );

  @Nonnull
  private PacketType type = PacketType.Unknown;
  
  /**
   * The {@link DatagramPacket} corresponding to this packet.
   *
   * @return the datagram
   */
  @Nonnull
  public DatagramPacket getDatagram()
  {
    return datagram;
  }
  
  /**
   * Return the buffer of this packet.
   *
   * @return the buffer
   */
  public byte @Nonnull [] getBuffer()
  {
    return buffer;
  }
  
  /**
   * Update the {@link #getType()} according to the current buffer.
   */
  public void updateType()
  {
    // Must be called after each receive or buffer change; getSsrc and getHeaderLength depend on
    // the stored type.
    this.type = PacketType.classify( datagram );
  }
  
  /**
   * Overtake all data from other into this instance.
   *
   * @param other the packet to copy from
   */
  public void copyFrom( @Nonnull RtpRtcpPacket other )
  {
    if( other == this )
    {
      return;
    }
    int length = other.getLength();
    // Only the used length is copied; bytes past it keep their old contents.
    System.arraycopy( other.buffer, 0, buffer, 0, length );
    datagram.setLength( length );
    type = other.type;
  }

  /**
   * Return the {@link PacketType} of the packet.
   *
   * @return the type
   */
  @Nonnull
  public PacketType getType()
  {
    return type;
  }
  
  /**
   * Return the relevant size of the packet.
   *
   * @return the length
   */
  public int getLength()
  {
    return datagram.getLength();
  }
  
  /**
   * Set the size of the packet.
   *
   * @param i the length
   */
  public void setLength( int i )
  {
    datagram.setLength( i );
  }
 
  /**
   * Return the size of the RTP/RTCP header.
   * <p>
   * RTCP packets contain a fixed header of 8 bytes.
   *
   * @return the header length in bytes.
   */
  public int getHeaderLength()
  {
    byte[] buffer = getBuffer();
    switch( type )
    {
      case RTP :
        byte first = buffer[0];
        // base header + csrcs
        int headerLength = 12 + (first & 0x0F) * 4;
        if( (first & 0x10) > 0 )
        {
          // extension header
          headerLength += 4 + readUnsignedShort( buffer, headerLength + 2 ) * 4;
        }
        return headerLength;

      case RTCP :
        return 8;

      default :
        throw new IllegalStateException();
    }
  }

  /**
   * Gets the synchronization source.
   *
   * @return the synchronization source.
   */
  public int getSsrc()
  {
    int offset;
    switch( type )
    {
      // The RTP SSRC follows version/flags, sequence number and timestamp; in RTCP it follows the
      // 4-byte common header.
      case RTP : offset=8;
        break;

      case RTCP : offset=4;
        break;
        
      default :
        throw new IllegalStateException();
    }
    return readInt( offset );
  }
  
  /**
   * Return the sequence number of the RTP packet.
   *
   * @return the sequence number
   */
  public int getSequenceNumber()
  {
    switch ( type)
    {
      case RTP:
        return readUnsignedShort( getBuffer(), 2);
        
      default :
        throw new IllegalStateException();
    }
  }

  /**
   * Return the media type of the packet.
   *
   * @return the type
   */
  public int getPayloadType()
  {
    return buffer[1] & 0xFF;
  }
  
  /**
   * Return the report count field for RTCP packets.
   *
   * @return the report count or 0, for a SR that is empty.
   */
  public int getReportCount()
  {
    return buffer[0] & 0x1F;
  }
  
  /**
   * Read a 16 bit unsigned short from the RTP or RTCP packet at the given index.
   *
   * @param index
   *          the index
   * @return the unsigned short
   */
  public static int readUnsignedShort( byte[] buffer, int index )
  {
    // Big-endian; the result is in the range 0 to 65535. No bounds check, so an index past the
    // buffer throws.
    return ( ( buffer[index++] & 255 ) << 8 ) | ( buffer[index] & 255 );
  }
  
  /**
   * Read a 32 bit int from the RTP or RTCP packet at the given index.
   *
   * @param index
   *          the index
   * @return the int
   */
  public int readInt( int index )
  {
    return readInt32( buffer, index );
  }

  /**
   * Read a 32 bit int from the RTP or RTCP packet at the given index.
   *
   * @param index
   *          the index
   * @return the int
   */
  public static int readInt32( byte[] buffer, int index )
  {
    // Big-endian; the result is signed, so callers mask with 0xFFFFFFFFL to print it unsigned.
    return ( ( buffer[index++] & 255 ) << 24 ) | ( ( buffer[index++] & 255 ) << 16 ) | ( ( buffer[index++] & 255 ) << 8 ) | ( buffer[index] & 255 );
  }

  /**
   * Write a 32 bit int from the RTP or RTCP packet at the given index.
   * 
   * @param index
   *          the index
   * @param value
   *          the int
   */
  public static void writeInt32( byte @Nonnull [] buffer, int index, int value )
  {
    buffer[index++] = (byte)( value >>> 24 );
    buffer[index++] = (byte)( value >>> 16 );
    buffer[index++] = (byte)( value >>> 8 );
    buffer[index] = (byte)value;
  }
  
  /**
   * Extract REMB bit rate info from an AFB.
   *
   * @param index
   *          index to start from
   * @return the bitrate in bps
   */
  public long decodeRembBitrate( int index )
  {
    int v = readInt( index );
    // REMB uses a 6-bit exponent and an 18-bit mantissa. Example: exponent 3 and mantissa 1000
    // give 8000 bps. The top 8 bits are the SSRC count and are ignored.
    return (long)( v & ((1<<18)-1) ) << ( ( v >> 18 ) & 0x3F );
  }

  /**
   * Write the packet infos for debugging
   *
   * @return the packet infos
   */
  @Nonnull
  public String describe()
  {
    StringBuilder sb = new StringBuilder().append( type );
    if( type == PacketType.RTCP )
    {
      int index = 0;
      // Walks compound RTCP. Each sub-packet length is in 32-bit words minus one, so endindex
      // points 4 bytes short of the next header when taken from after the length field.
      while( index < getLength() )
      {
        int indexpackage = index;
        if( index > 0 )
        {
          sb.append( "\n+ " ).append( type );
        }
        int rc = buffer[index++] & 0x1F;
        int packetType = buffer[index++] & 0xFF;
        int length = readUnsignedShort( buffer, index );
        index += 2;
        // The next sub-packet's position comes from the length field, not from how many bytes the
        // switch below consumed.
        final int endindex = index+length*4;
        int ssrc = readInt( index );
        index += 4;
        
        sb.append( rtcpTypeSuffix( packetType ) ).append( ' ' ).append( ssrc & 0xFFFFFFFFL );
        
        packetSwitch:
        switch( packetType )
        {
          case 200: // sender report
          case 201: // receiver report
            sb.append( ' ' ).append( rc ).append( ' ' );
            if( packetType == 200 )
            {
              index+=20; // skip the sender info
            }
            for( int i=0; i<rc; i++ )
            {
              index = appendReceptionReport( sb, index );
            }
            break;
            
          case 202: // CName    See RFC 3550, 6.5 SDES: Source Description CNAME 1
            try
            {
              sb.append( ' ' );
              for( int i=0; i<rc; i++ )
              {
                switch( buffer[index] )
                {
                  case 1: sb.append( "CNAME" ); break;
                  default: sb.append( buffer[index] );
                }
                sb.append( ':' );
                // SDES item layout is type byte, length byte, then text. Malformed data that runs
                // past the buffer ends decoding through the catch below.
                byte l = buffer[++index];
                sb.append( new String( buffer, ++index, l ) );
                index += l;
              }
            }
            catch ( Throwable t )
            {
              break;
            }
            break;

          case 205: // RTPFB Transport Layer Feedback Message    See RFC 4585, 6.1 Generic NACK Feedback (NACK) 1
            sb.append( ' ' );
            switch( rc )
            {
              case 1:
                sb.append( "Generic NACK " );
                // A generic NACK FCI packs the PID into the upper 16 bits and the BLP bitmask into
                // the lower 16 bits; the mask is printed most significant bit first.
                ssrc = readInt( index+4 );
                sb.append( (ssrc>>16) & 0xFFFF ).append( ' ' );
                for(int bit=15; bit >= 0; bit-- )
                {
                  sb.append( (ssrc & (1<<bit)) > 0 ? '1' : '0' );
                }
                break;
              case 3: sb.append( "TMMBR" ); break;
              case 4: sb.append( "TMMBN" ); break;
            }
            sb.append( ' ' ).append( readInt( index ) & 0xFFFFFFFFL );
            break;
            
          case 206: // PSFB Payload-Specific Feedback Message    See RFC 4585, 6.3 Application Layer FB (AFB) 1
            sb.append( ' ' );
            switch( rc )
            {
              case 1: sb.append( "PLI" ); break;
              case 2: sb.append( "SLI" ); break;
              case 3: sb.append( "RPSI" ); break;
              case 15:
              {
                // Application Layer FB
                if( length>=4 )
                {
                  ssrc =readInt( index+4 );
                  // 0x52454D42 is the ASCII text "REMB", the identifier of REMB feedback.
                  if( ssrc == 0x52454D42 ) // "REMB"
                  {
                    index += 8;
                    int count = 0xFF & buffer[index];
                    sb.append( "AFB.REMB ssrc count: " ).append( count );
                    sb.append( ", bandwidth: ").append( decodeRembBitrate( index ) ).append( " bps, ssrc:" );
                    for(int i=0; i<count; i++)
                    {
                      index += 4;
                      sb.append( ' ' ).append( readInt( index ) & 0xFFFFFFFFL );
                    }
                    break packetSwitch;
                  }
                }
                sb.append( "AFB" );
                break;
              }
            }
            sb.append( ' ' ).append( readInt( index ) & 0xFFFFFFFFL );
            break;
        }
        
        index = endindex;

        // raw bytes
        sb.append( ' ' ).append( Arrays.toString(Arrays.copyOfRange( buffer, indexpackage, Math.min(endindex, getLength())  )) );
      }
      return sb.toString();
    }
    else if( type == PacketType.RTP )
    {
      sb.append( ' ' ).append( getSsrc() & 0xFFFFFFFFL );
    }

    // raw bytes
    sb.append( ' ' ).append( Arrays.toString(Arrays.copyOf( buffer, getLength()  )) );
    
    return sb.toString();
  }

  /**
   * Each reception report block is 24 bytes, read as six 32-bit words; the fraction-lost and
   * cumulative-lost fields are shown as one combined word.
   */
  private int appendReceptionReport( @Nonnull StringBuilder sb, int index )
  {
    sb.append( "ssrc: " ).append( readInt( index ) & 0xFFFFFFFFL );
    index += 4;
    sb.append( "; fraction: " ).append( readInt( index ) );
    index += 4;
    sb.append( "; seqnum: " ).append( readInt( index ) );
    index += 4;
    
    sb.append( "; jitter: " ).append( readInt( index ) );
    index += 4;
    sb.append( "; timestamp: " ).append( readInt( index ) );
    index += 4;
    sb.append( "; dlsr: " ).append( readInt( index ) );
    index += 4;
    return index;
  }

  /**
   * Return the RTCP packet type markup of the type.
   *
   * @param packetType the RTCP packet type.
   * @return the markup.
   */
  @Nonnull static public String rtcpTypeSuffix( int packetType)
  {
    String suffix;
    switch( packetType )
    {
      case 200: suffix = ".SR"; break;
      case 201: suffix = ".RR"; break;
      case 202: suffix = ".SDES"; break;
      case 203: suffix = ".BYE"; break;
      case 204: suffix = ".APP"; break;
      case 205: suffix = ".RTPFB"; break;
      case 206: suffix = ".PSFB"; break;
      case 207: suffix = ".XR"; break;
      default: suffix = ".Unknown"; break;
    }
    
    return suffix;
  }

  };
