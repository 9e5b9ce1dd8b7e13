/*
 * Relays one client's media inside an SFU call. Each instance wraps that client's DTLS transport
 * and SRTP context, and a daemon thread started by startReceiveThread reads, decrypts and
 * dispatches its packets. RTP packets feed debug counters, audio-level tracking and the channel
 * transcript, then go to forwardPacket of every other participant's stream, which encrypts them
 * again with that peer's own context. Part of the RTCP is consumed: receiver-report blocks are
 * stored, feedback goes to the peer owning the referenced SSRC, REMB values set the bandwidth, and
 * each sender report triggers an aggregated receiver report sent back to this client. Streams read
 * each other's receiverReports, bandwidth and mediaDescriptions through the IceSession's shared
 * participant collection.
 */
package com.inet.cowork.calls.server.sfu;

import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.sfu.dtls.DtlsTransport;
import com.inet.cowork.calls.server.sfu.dtls.SrtpContext;
import com.inet.cowork.calls.server.sfu.packets.Packet;
import com.inet.cowork.calls.server.sfu.packets.PacketType;
import com.inet.cowork.calls.server.sfu.packets.ReceiverReport;
import com.inet.cowork.calls.server.sfu.packets.RtcpFeedbackPacket;
import com.inet.cowork.calls.server.sfu.pcap.PacketCapture;
import com.inet.cowork.calls.server.sfu.sdp.MediaDescription;
import com.inet.cowork.calls.server.sfu.transcript.CallTranscript;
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
 * Holds DTLS / SRTP transforms for a {@link #participants connected peer}
 */
public class PeerStream
{

  static final Logger LOG = LogManager.getLogger( "CoWork SRTP" );

  /**
   * Carries this client's datagrams: receive2 fills packets and send2 sends them. Its SRTP
   * transform becomes dtlsSession at construction.
   */
  private final DtlsTransport dtlsTransport;

  @Nonnull
  private final IceSession channel;

  /**
   * The channel's live participant collection. Each relay loop skips this stream and any
   * participant without a peer stream.
   */
  private final Collection<SfuParticipant> participants;

  @Nonnull
  private final String clientId;

  /**
   * Set by close and checked before each further read in the receive loop. Errors raised after
   * closing are not reported.
   */
  private boolean closed;

  /**
   * SRTP context used to decrypt incoming packets and encrypt outgoing ones. It also supplies the
   * per-SSRC rollover counters used in receiver reports and in the NACK age check.
   */
  private SrtpContext dtlsSession;

  /**
   * Latest receiver-report block per reported SSRC, as sent by this client. Other streams' receive
   * threads read it when building their aggregated receiver reports.
   */
  private final ConcurrentHashMap<Integer, ReceiverReport> receiverReports = new ConcurrentHashMap<>();

  /**
   * Per-SSRC packet counters over a one-minute window. The map is created lazily, and only while
   * debug logging is enabled, so it stays null until then.
   */
  private HashMap<Integer, FrequencyCounter> packetCounts;

  /**
   * Counters keyed by strings that start with the unsigned SSRC and a dash. removeSsrc and
   * writeStats rely on that prefix.
   */
  private HashMap<String, FrequencyCounter> packetCountsByKey;

  /**
   * Time of the last per-stream debug summary, which limits that summary to one every 10 seconds.
   */
  private long lastPacketLogTime;

  /**
   * the description of the media created by the client
   */
  private final List<MediaDescription> mediaDescriptions;

  /**
   * Remote address for PCAP.
   */
  private InetSocketAddress remoteAddress;

  /**
   * Last NACK FCI word passed on by sendFeedback: the packet id is in the high 16 bits and the
   * bitmask in the low 16. Repeats within 20 ms of lastNackTime are suppressed.
   */
  private int lastNackSequence;

  private long lastNackTime;

  /**
   * Audio-level trackers per incoming SSRC, created on the first packet that carries an audio
   * level. The transcript only receives audio for SSRCs present here.
   */
  private final IntObjectMap<AudioLevelTracker> streamsBySsrc = new IntObjectMap<>();

  /**
   * The maximal bandwidth in bits per second this client can handle. Default value is {@link Long#MAX_VALUE}
   */
  private long bandwidth = Long.MAX_VALUE;

  /**
   * The time of the last update of the bandwidth.
   */
  private long bandwidthTime;

  /**
   * @param dtlsTransport DTLS transport. Transforms must have been set.
   * @param channel channel of the sfu
   * @param clientId the id of the client
   */
  PeerStream( @Nonnull DtlsTransport dtlsTransport, @Nonnull IceSession channel, @Nonnull String clientId,
      List<MediaDescription> mediaDescriptions )
  {
    // Media descriptions are kept as given. The SRTP transform is fetched once, so the transport's
    // transforms must exist before construction.
    this.dtlsTransport = dtlsTransport;
    this.channel = channel;
    this.participants = channel.getParticipants();
    this.clientId = clientId;
    this.mediaDescriptions = mediaDescriptions;
    this.dtlsSession = dtlsTransport.getSrtpTransform();
  }

  void close()
  {
    this.closed = true;
  }

  public long getBandwidth()
  {
    return bandwidth;
  }

  /**
   * Drops all per-SSRC state: the SRTP session, both counter maps, the stored receiver report and
   * the audio-level tracker.
   */
  void removeSsrc( int ssrc )
  {
    dtlsSession.removeSession( ssrc );
    if( packetCounts != null )
      {
        packetCounts.remove( Integer.valueOf( ssrc ) );
      }
    if( packetCountsByKey != null )
      {
        // Keys use the unsigned decimal SSRC, e.g. ssrc -1 gives the prefix "4294967295-".
        String prefix = (ssrc & 0xFFFFFFFFL) + "-";
        for( Iterator<String> it = packetCountsByKey.keySet().iterator(); it.hasNext(); )
          {
            if( it.next().startsWith( prefix ) )
              it.remove();
          }
      }
    receiverReports.remove( ssrc );
    streamsBySsrc.remove( ssrc );
  }

  /**
   * Runs the receive loop on a daemon thread named by the caller, so the thread does not keep the
   * JVM alive.
   */
  void startReceiveThread( @Nonnull String name )
  {
    Thread thread = new Thread( name )
    {
      @Override
      public void run()
      {
        // One Packet object is reused for every read on this thread.
        Packet packet = new Packet();
        try
          {
            // The first packet is processed before applyTimeout is called once on the transport.
            // All later reads happen in the loop.
            processPacket( packet );
            dtlsTransport.applyTimeout();

            while( !closed )
              {
                processPacket( packet );
              }
          }
        catch( Exception e )
          {
            // Failures after close are expected and ignored. Otherwise the client is removed from
            // the call through the calls manager, with null passed as the last argument.
            if( !closed )
              {
                LOG.warn( "Unexpected close from " + ClientLabels.describeClient( clientId ) + " ", e );
                CoWorkCallsManager.getInstance().removeParticipant( clientId, channel.getChannelId(), null );
              }
          }
      }
    };
    thread.setDaemon( true );
    thread.start();
  }

  /**
   * Reads one datagram and drops anything that is neither RTP nor RTCP or that fails to decrypt,
   * though both cases are still captured. Surviving packets are handled and relayed. An
   * IOException is rethrown unchecked, which ends the receive thread.
   */
  void processPacket( @Nonnull Packet packet )
  {
    try
      {
        dtlsTransport.receive2( packet );

        PacketType packetType = packet.getType();
        switch( packetType )
          {
            case RTP:
            case RTCP:
              break;
            default:
              if( LOG.isDebug() )
                {
                  LOG.debug( "Unknown packet from " + ClientLabels.describeClient( clientId ) + " " + packetType );
                }
              capturePacket( packet, true );
              return;
          }

        if( !dtlsSession.decrypt( packet ) )
          {
            // When decryption fails the packet is dropped. The message text is only built when
            // debug logging is enabled.
            if( LOG.isDebug() )
              {
                LOG.error(
                    "Packet from " + ClientLabels.describeClient( clientId ) + " was not decoded: "
                    + packet.toString2() );
              }
            capturePacket( packet, true );
            return;
          }
        capturePacket( packet, true );

        if( packetType == PacketType.RTCP )
          {
            // handleRtcp consumes receiver reports and feedback, and these are never relayed
            // as-is. Sender reports, SDES, XR and unknown types fall through and are forwarded.
            if( handleRtcp( packet ) )
              return;
          }
        else
          {

            if( LOG.isDebug() )
              {
                // Local copy, because the field is created lazily here and is also read by
                // writeStats.
                HashMap<Integer, FrequencyCounter> packetCounts2 = packetCounts;
                if( packetCounts2 == null )
                  {
                    packetCounts2 = packetCounts = new HashMap<>();
                    lastPacketLogTime = System.currentTimeMillis();
                  }
                @Nonnull
                FrequencyCounter counter =
                    packetCounts2.computeIfAbsent( packet.getSsrc(), i -> new FrequencyCounter( 1, TimeUnit.MINUTES ) );
                counter.increment();
                long currentTime = counter.getLastTime();
                // Logs a summary at most every 10 s, e.g. a counter time of 25,000 ms after a last
                // log at 14,000 ms triggers it. Streams with no packets in the last minute are
                // left out.
                if( lastPacketLogTime + 10000 < currentTime )
                  {
                    lastPacketLogTime = currentTime;
                    StringBuilder line = ClientLabels.describeClient( clientId ).append(
                        ": Received packets last minute from streams " );
                    for( Map.Entry<Integer, FrequencyCounter> entry : packetCounts2.entrySet() )
                      {
                        int count = entry.getValue().getCount();
                        if( count > 0 )
                          line.append( " " ).append( entry.getKey() & 0xFFFFFFFFL ).append( ": " ).append( count );
                      }
                    LOG.debug( line );
                  }
              }
            handleAudioLevel( packet );
            // Payload type 111 audio is appended to the transcript, keyed by the tracker, but only
            // for SSRCs that already have an audio-level tracker.
            if( 111 == packet.getPayloadType() )
              {
                CallTranscript transcript = channel.getTranscript();
                if( transcript != null )
                  {
                    AudioLevelTracker stream = streamsBySsrc.get( packet.getSsrc() );
                    if( stream != null )
                      {
                        int payloadOffset = packet.getPayloadOffset();
                        transcript.appendAudio( stream.getKey(), packet.getData(), payloadOffset,
                            packet.getLength() - payloadOffset );
                      }
                  }
              }
          }

        // Relays the packet to every other participant that has a peer stream. Each target
        // encrypts it with its own SRTP context.
        for( SfuParticipant p : participants )
          {
            PeerStream other = p.getPeerStream();
            if( other == this || other == null )
              continue;

            other.forwardPacket( packet );
          }
      }
    catch( IOException e )
      {
        throw (RuntimeException)ErrorCode.throwAny( e );
      }
  }

  /**
   * Captures the outgoing packet, encrypts it for this client and sends it. Send errors are only
   * logged at debug level, and that packet is not sent.
   */
  void forwardPacket( @Nonnull Packet packet )
  {
    try
      {
        capturePacket( packet, false );
        Packet encrypted = dtlsSession.encrypt( packet );
        dtlsTransport.send2( encrypted );
      }
    catch( IOException e )
      {
        LOG.debug( e.toString() );
      }
  }

  /**
   * Scans the RTP header extension of payload type 111 packets for element id 1 and hands its
   * 7-bit level to that SSRC's tracker. A missing or malformed extension simply returns.
   */
  private void handleAudioLevel( @Nonnull Packet packet )
  {
    int rcount = packet.getCount();
    if( 111 != packet.getPayloadType() || rcount < 16 )
      return;

    // Count values below 16 end the scan. The low four bits add 4 bytes each after the 12-byte
    // fixed header, e.g. count 18 gives 12 + 2 * 4 = 20.
    int offset = 12 + (rcount & 0xF) * 4;
    int packetLength = packet.getLength();
    if( offset + 4 > packetLength )
      return;
    byte[] data = packet.getData();
    // Only the 0xBEDE extension profile is parsed. Its next 16-bit word is the extension length in
    // 32-bit words, clipped to the packet end.
    if( Packet.readUnsignedShort( data, offset ) == 0xBEDE )
      {
        offset += 2;
        int length = 4 * Packet.readUnsignedShort( data, offset );
        offset += 2;
        int end = Math.min( offset + length, packetLength );
        while( offset < end )
          {
            // Each element header holds the id in the high nibble and the data length minus one in
            // the low nibble.
            int head = data[offset++];

            switch( head >>> 4 )
              {
                // Ids 0 and 15 end the scan, and so does reading id 1. Any other id is skipped
                // together with its (low nibble + 1) data bytes.
                case 0:
                case 15:
                  return;
                case 1:
                  if( offset >= packetLength )
                    return;
                  int ssrc = packet.getSsrc();
                  AudioLevelTracker stream = streamsBySsrc.get( ssrc );
                  if( stream == null )
                    streamsBySsrc.put( ssrc, stream = new AudioLevelTracker( clientId, channel, ssrc, mediaDescriptions ) );
                  int baudioLevel = data[offset] & 0x7F;
                  stream.updateLevel( baudioLevel );
                  return;
                default:
                  offset += (head & 0xF) + 1;
              }
          }
      }
  }

  /**
   * Handles a decrypted RTCP packet by its first payload type. Returns true when the caller must
   * not relay the packet.
   */
  private boolean handleRtcp( @Nonnull Packet packet )
  {
    int type = packet.getPayloadType();
    switch( type )
      {
        case 200: //SR
        {
          byte[] data = packet.getData();
          int offset = 0;
          int packetLength = packet.getLength();
          // Walks the compound packet block by block. Each length field counts 32-bit words minus
          // one, e.g. field 6 gives (6 + 1) * 4 = 28 bytes, and a block that overruns the packet
          // ends the walk.
          while( offset + 4 <= packetLength )
            {
              int rcount = data[offset] & 0b11111;
              type = data[offset + 1] & 0xFF;
              int length = (Packet.readUnsignedShort( data, offset + 2 ) + 1) * 4;
              if( offset + length > packetLength )
                break;
              if( type == 206 ) // PT=206 PSFB
                {
                  switch( rcount )
                    {
                      // REMB blocks set this client's bandwidth and are cut out by shifting the
                      // rest of the packet down. Setting length to 0 keeps the offset on the block
                      // that moved into place.
                      case 15: // FB=15 REMB
                        updateBandwidthFromRemb( packet, offset );
                        // remove from rtcp
                        int move = packetLength - offset - length;
                        if( move > 0 )
                          System.arraycopy( data, offset + length, data, offset, move );
                        packetLength -= length;
                        packet.setLength( packetLength );
                        length = 0;
                        break;
                      default:
                    }
                }
              offset += length;
            }

          // Answers the sender report with an aggregated receiver report, passing this SSRC's
          // rollover counter as the starting highest sequence. Returning false still relays what
          // remains of the packet.
          int ssrc = packet.getSsrc();
          int s = dtlsSession.getRolloverCounter( ssrc );
          sendReceiverReport( ssrc, s );

          return false;
        }
        case 201: //RR
        {
          // End of the first block, taken from its length field and clipped to the packet length.
          // Report blocks beyond it are not read.
          int packetLength = Packet.readUnsignedShort( packet.getData(), 2 );
          int end = Math.min( packet.getLength(), (packetLength + 1) * 4 );

          int offset = 0;
          int rcount = packet.getCount();

          offset += 4;

          // Each pass skips 4 bytes (first the sender SSRC, later the previous block's last word)
          // and then reads six words. offset + 28 must fit, e.g. the first block spans bytes 8 to
          // 31.
          for( int i = 0; i < rcount; i++ )
            {
              if( offset + 28 > end )
                break;
              offset += 4;
              int ssrc = packet.readIntAt( offset );

              offset += 4;
              int lossValue = packet.readIntAt( offset );

              offset += 4;
              int highestSeq = packet.readIntAt( offset );

              offset += 4;
              int jitter = packet.readIntAt( offset );

              offset += 4;
              int lastSR = packet.readIntAt( offset );

              offset += 4;
              int dlsr = packet.readIntAt( offset );

              ReceiverReport rrValues =
                  new ReceiverReport( ssrc, lossValue, highestSeq, jitter, lastSR, dlsr, System.currentTimeMillis() );
              receiverReports.put( ssrc, rrValues );
            }

          // Feedback blocks that follow the first block are routed on, starting at that block's
          // byte end.
          forwardRtcpFeedback( packet, (packetLength + 1) * 4 );

          if( bandwidth != Long.MAX_VALUE && bandwidthTime + 5000 < System.currentTimeMillis() )
            {
              // if the maximal bandwidth was not updated for 5 seconds we reset the value
              // if data is not updated we expect it to be 'infinite' high
              bandwidth = Long.MAX_VALUE;
            }
          return true;
        }
        case 202: //SDES
          return false;
        // Transport and payload feedback goes only to the peer owning the media SSRC; it is not
        // broadcast.
        case 205: //RTPFB
        case 206: //PSFB
          forwardRtcpFeedback( packet, 0 );
          return true;
        case 207: //XR
          return false;
        default:
          LOG.info( "Unhandled RTCP packet: " + packet.toString2() );
          return false;
      }
  }

  /**
   * Walks RTCP blocks from offset and skips any block shorter than 12 bytes. REMB blocks update
   * bandwidth. Every other block becomes an RtcpFeedbackPacket with the media SSRC from byte 8 and
   * the FCI from byte 12, or a null FCI when the block is exactly 12 bytes.
   */
  private void forwardRtcpFeedback( @Nonnull Packet packet, int offset )
  {
    byte[] data = packet.getData();
    int packetLength = packet.getLength();
    while( offset + 4 <= packetLength )
      {
        int rcount = data[offset] & 0b11111;
        int type = data[offset + 1] & 0xFF;
        int length = (Packet.readUnsignedShort( data, offset + 2 ) + 1) * 4;
        if( offset + length > packetLength )
          break;
        if( length < 12 )
          {
            offset += length;
            continue;
          }
        switch( type )
          {
            case 206: // PT=206 PSFB
              switch( rcount )
                {
                  case 15: // FB=15 REMB
                    updateBandwidthFromRemb( packet, offset );
                    break;
                  default:
                    int ssrc = Packet.readInt( data, offset + 8 );
                    byte[] fcis = length > 12 ? Arrays.copyOfRange( data, offset + 12, offset + length ) : null;
                    forwardFeedback( new RtcpFeedbackPacket( type, ssrc, rcount, fcis ) );
                }
              break;
            default:
              int ssrc = Packet.readInt( data, offset + 8 );
              byte[] fcis = length > 12 ? Arrays.copyOfRange( data, offset + 12, offset + length ) : null;
              forwardFeedback( new RtcpFeedbackPacket( type, ssrc, rcount, fcis ) );
          }

        offset += length;
      }
  }

  private void updateBandwidthFromRemb( @Nonnull Packet packet, int offset )
  {
    // Needs 20 bytes from offset, with the REMB tag at byte 12 and the bitrate read from byte 16.
    if( offset < 0 || offset + 20 > packet.getLength() )
      return;
    if( packet.readIntAt( offset + 12 ) == 0x52454D42 ) //"REMB"
      {
        long rembBitrate = packet.getRembBitrate( offset + 16 );
        // A drop to at most 1 Mbit/s from a known value is smoothed, e.g. 800,000 with a report of
        // 400,000 gives (800,000 * 15 + 400,000) / 16 = 775,000. Rises, and the first value, are
        // taken as they are.
        if( rembBitrate <= bandwidth && rembBitrate <= 1_000_000 && bandwidth != Long.MAX_VALUE )
          {
            // if no huge (more than 1 Mbits/sec) bandwidth is coming slow down only slowly ...
            // to avoid regular hops in the client
            rembBitrate = (bandwidth * 15 + rembBitrate) / 16;
          }
        bandwidth = rembBitrate;
        // Read by the 5-second reset in handleRtcp and shown as the age in writeStats.
        bandwidthTime = System.currentTimeMillis();
      }

  }

  /**
   * Builds one receiver report for the sender's SSRC from what all other peers reported about it
   * and sends it to this client. A REMB carrying the lowest bandwidth among this client and its
   * peers may follow it.
   */
  private void sendReceiverReport( int ssrc, int highestSeq )
  {
    int fractionLost = 0;
    int packetLost = 0;
    int jitter = 0;
    int lsr = ntpTime();
    int dlsr = 0;
    long limitBandwidth = bandwidth;
    // Loss and jitter take the worst values across peers. The report with the lowest highest
    // sequence supplies highestSeq, lsr and dlsr, so these values describe the slowest receiver.
    for( SfuParticipant p : participants )
      {
        PeerStream other = p.getPeerStream();
        if( other == this || other == null )
          continue;

        ReceiverReport stream = other.receiverReports.get( ssrc );
        if( stream != null )
          {
            int joinedLost = stream.getLoss();
            fractionLost = Math.max( fractionLost, (joinedLost >> 24) & 0xFF );
            packetLost = Math.max( packetLost, joinedLost & 0xFFFFFF );
            jitter = Math.max( jitter, stream.getJitter() );

            if( highestSeq > stream.getHighestSeq() )
              {
                highestSeq = stream.getHighestSeq();
                lsr = stream.getLastSr();
                // Adds the age of the peer's report in units of 1/65536 s, which is milliseconds
                // times 65.536, e.g. 100 ms adds 6553.
                dlsr = stream.getDelaySinceLastSr() + (int)((System.currentTimeMillis() - stream.getReceivedTime()) * 65.536);
              }
          }
        limitBandwidth = Math.min( limitBandwidth, other.bandwidth );
      }

    // Packs the loss field: fraction lost in the top byte and cumulative packets lost in the low
    // 24 bits.
    int elr = (fractionLost << 24) | packetLost;
    int senderSsrc = 1;
    // The sender SSRC comes from the media description that announces this SSRC. The value 1 is
    // used when none matches or the match gives 0.
    for( MediaDescription mediaDescription : mediaDescriptions )
      {
        if( ssrc == mediaDescription.getSsrc() )
          {
            senderSsrc = mediaDescription.getSenderSsrc();
            if( senderSsrc == 0 )
              senderSsrc = 1;
            break;
          }
      }

    // Pooled packet. The fixed report with one block takes 32 bytes.
    Packet reportPacket = Packet.POOL.get();
    byte[] data = reportPacket.getData();
    int offset = 0;
    data[offset + 0] = -127;
    data[offset + 1] = (byte)0xC9; //PT=RR
    data[offset + 2] = 0;
    data[offset + 3] = 7; // length = (blocks x 6) + 1; in words

    Packet.writeInt( data, offset + 4, senderSsrc );
    Packet.writeInt( data, offset + 8, ssrc );
    Packet.writeInt( data, offset + 12, elr );
    Packet.writeInt( data, offset + 16, highestSeq );
    Packet.writeInt( data, offset + 20, jitter );
    Packet.writeInt( data, offset + 24, lsr );
    Packet.writeInt( data, offset + 28, dlsr );

    int length = 32;

    // A REMB is appended only when some bandwidth is known. It lists every video media description
    // that has a stream id, and SSRCs are written before the header because the count is not yet
    // known.
    if( limitBandwidth < Long.MAX_VALUE )
      {
        // check for any video stream
        offset = length;

        int count = 0;
        for( MediaDescription mediaDescription : mediaDescriptions )
          {
            if( mediaDescription.getStreamId() != null && mediaDescription.isVideo() )
              Packet.writeInt( data, offset + 20 + 4 * (count++), mediaDescription.getSsrc() );
          }

        if( count > 0 )
          {
            data[offset + 0] = -113;
            data[offset + 1] = -50; //206
            data[offset + 2] = 0;
            data[offset + 3] = (byte)(4 /* header length */ + count);

            Packet.writeInt( data, offset + 4, senderSsrc );
            Packet.writeInt( data, offset + 8, 0 );
            Packet.writeInt( data, offset + 12, 0x52454D42 ); //T2='REMB'

            // Encodes the bitrate as an 18-bit mantissa plus an exponent, e.g. 1,000,000 halves
            // twice to 250,000 with exp 2, meaning 250,000 << 2.
            int exp = 0;
            long bps = limitBandwidth;
            while( bps > 262143 )
              {
                bps = bps >> 1;
                exp++;
              }
            // value = bps << exp
            Packet.writeInt( data, offset + 16, (count << 24) | (exp << 18) | (int)bps );

            // The block takes 20 header bytes plus 4 per SSRC, matching the length field of 4 +
            // count, e.g. two video streams add 28 bytes.
            length += (5 /* header length */ + count) * 4;
          }
      }

    reportPacket.setLength( length );
    reportPacket.updateType();

    forwardPacket( reportPacket );
  }

  /**
   * Returns the middle 32 bits of the current NTP timestamp: the low 16 bits of the seconds since
   * 1900 and the high 16 bits of the fraction. It is used as lsr when no peer supplies one.
   */
  private static int ntpTime()
  {
    int msToS = 1000;
    int smToSs = 1 << Short.SIZE;
    long seconds = System.currentTimeMillis() + 2208988800000L/*NTP*/;
    return (int)(((seconds / msToS) & 0xFFFF) << Short.SIZE | (((seconds % msToS) << Integer.SIZE) / msToS / smToSs) & 0xFFFF);
  }

  /**
   * Delivers feedback only to the first other peer whose media description lists the media SSRC as
   * its main or RTX SSRC. sendFeedback runs on that peer, so that peer's NACK state and transport
   * are used. Undeliverable feedback is logged as a warning.
   */
  private void forwardFeedback( @Nonnull RtcpFeedbackPacket feedback )
  {
    int mediaSsrc = feedback.getMediaSsrc();
    for( SfuParticipant p : participants )
      {
        PeerStream other = p.getPeerStream();
        if( other == this || other == null )
          continue;

        for( MediaDescription m : other.mediaDescriptions )
          {
            if( mediaSsrc == m.getSsrc() || mediaSsrc == m.getRtxSsrc() )
              {
                other.sendFeedback( m, feedback );
                return;
              }

          }
      }
    LOG.warn( ClientLabels.describeClient( clientId ) + ": Feedback (type=" + feedback.getPayloadType() + ", fmt=" + feedback.getFormat()
        + ") for SSRC " + (mediaSsrc & 0xFFFFFFFFL) + " could not be delivered" );
  }

  private void sendFeedback( @Nonnull MediaDescription description, @Nonnull RtcpFeedbackPacket feedback )
  {
    byte[] fci = feedback.getFci();
    // Generic NACKs (type 205, format 1) are filtered first. The FCI word holds the lost packet id
    // in the high half and a bitmask of following losses in the low half.
    if( feedback.getPayloadType() == 205 && feedback.getFormat() == 1 )
      {
        if( fci == null || fci.length < 4 )
          return;
        int value = Packet.readInt( fci, 0 );
        int packageId = (value >> 16) & 0xFFFF;
        int nack = value & 0xFFFF;

        long currentTimeMillis = System.currentTimeMillis();
        if( value == lastNackSequence )
          {
            // allow send packet directly again if there was a long break
            if( lastNackTime + 20 >= currentTimeMillis )
              return;
          }
        else if( packageId == ((lastNackSequence >> 16) & 0xFFFF) && (nack & lastNackSequence) == nack )
          {
            // ignore any repeated sending of start bits with already given following bits
            if( lastNackTime + 20 >= currentTimeMillis )
              return;
          }

        // Compares the packet id with the low 16 bits of this SSRC's rollover counter by circular
        // distance, e.g. id 10 and counter 65530 give min(65520, 16) = 16 and pass. A distance
        // above 9000 is dropped.
        int rollover = dtlsSession.getRolloverCounter( feedback.getMediaSsrc() ) & 0xFFFF;
        // compute the difference modulo 65536 to avoid an overflow
        int diff = Math.abs( packageId - rollover );
        diff = Math.min( diff, 65536 - diff );
        if( diff > 9000 )
          {
            // do nothing if the request is to old.
            LOG.warn( ClientLabels.describeClient( clientId ) + ": NACK ignored because differenc is : " + diff );
            return;
          }

        if( LOG.isDebug() )
          LOG.debug( ClientLabels.describeClient( clientId ) + ": NACK for packet: " + rollover + " for ssrc: "
              + (feedback.getMediaSsrc() & 0xFFFFFFFFL) );
        // Recorded only after a NACK has passed every check.
        lastNackSequence = value;
        lastNackTime = currentTimeMillis;
      }

    // Builds the feedback block: header, sender SSRC, media SSRC, then the FCI. The length field
    // is words minus one, e.g. a 4-byte FCI gives 16 bytes and blocks = 3.
    int senderSsrc = description.getSenderSsrc();
    if( senderSsrc == 0 )
      senderSsrc = 1;
    Packet reportPacket = Packet.POOL.get();
    byte[] data = reportPacket.getData();
    Packet.writeInt( data, 4, senderSsrc );
    Packet.writeInt( data, 8, feedback.getMediaSsrc() );

    int length = 12;
    if( fci != null )
      {
        length += fci.length;
        System.arraycopy( fci, 0, data, 12, fci.length );
      }
    int blocks = (length / 4) - 1;
    // The format value is added to 0b1000_0000 in the first byte.
    data[0] = (byte)(0b1000_0000 + feedback.getFormat());
    data[1] = (byte)feedback.getPayloadType();
    data[2] = (byte)(blocks >> Byte.SIZE);
    data[3] = (byte)(blocks);

    reportPacket.setLength( length );
    reportPacket.updateType();

    forwardPacket( reportPacket );
  }

  /**
   * Appends per-SSRC packet rates, keyed counters, stored receiver reports and the current
   * bandwidth as indented lines. It reads maps that the receive thread fills.
   */
  void writeStats( Writer sb ) throws IOException
  {
    Map<Integer, FrequencyCounter> packetCounts2 = packetCounts;
    if( packetCounts2 != null )
      {
        for( Map.Entry<Integer, FrequencyCounter> entry : packetCounts2.entrySet() )
          {
            String count = String.valueOf( entry.getValue().getCount() );
            String spacer = count.length() < 6 ? " ".repeat( 6 - count.length() ) : "";
            sb.append( "\n\t\tssrc=" + (entry.getKey() & 0xFFFFFFFFL) + ":" + spacer + count + " packets per min" );
          }
      }
    Map<String, FrequencyCounter> countsByKeys = packetCountsByKey;
    if( countsByKeys != null )
      {
        ArrayList<String> keys = new ArrayList<>();
        for( Map.Entry<String, FrequencyCounter> entry : countsByKeys.entrySet() )
          keys.add( entry.getKey() + ":" + entry.getValue().getCount() );

        // Sorting groups keys by their SSRC prefix. A repeated prefix is printed as spaces of the
        // same width.
        keys.sort( null );
        String prefix = "";
        for( String key : keys )
          {
            sb.append( "\n\t\t" );
            int index = key.indexOf( '-' ) + 1;
            String newPrefix = key.substring( 0, index );
            if( newPrefix.equals( prefix ) )
              {
                sb.append( " ".repeat( index ) ).append( key.substring( index ) );
              }
            else
              {
                sb.append( key );
                prefix = newPrefix;
              }
          }
      }

    for( Map.Entry<Integer, ReceiverReport> entry : receiverReports.entrySet() )
      {
        sb.append( "\n\t\tReceiver Report ssrc: " ).append( Long.toString( entry.getKey() & 0xFFFFFFFFL ) );
        ReceiverReport values = entry.getValue();
        int lossValue = values.getLoss();
        // Fraction lost runs from 0 to 255, so dividing by 2.55 gives a percentage, e.g. 128 is
        // shown as about 50.2%.
        sb.append( ", fractionLost: " ).append( String.valueOf( ((lossValue >> 24) & 0xFF) / 2.55 ) ).append( '%' );
        sb.append( ", packageLost: " ).append( String.valueOf( lossValue & 0xFFFFFF ) );
        sb.append( ", jitter: " ).append( String.valueOf( values.getJitter() ) );
      }

    if( bandwidth < Long.MAX_VALUE )
      {
        sb.append( "\n\t\tBandwidth: " ).append( String.valueOf( bandwidth ) ).append( "bps" );
        long x = System.currentTimeMillis() - bandwidthTime;
        sb.append( " (age: " ).append( String.valueOf( x / 1000 ) ).append( "s)" );
      }
  }

  /**
   * Writes the packet to the channel's PCAP capture when one is set. Received packets record their
   * source as remoteAddress, and sent packets use that last address as the destination, which is
   * null before anything has been received.
   */
  void capturePacket( @Nonnull Packet packet, boolean received )
  {
    PacketCapture pcap = channel.getPcapWriter();
    if( pcap != null )
      {
        DatagramPacket packet2 = packet.getDatagramPacket();
        InetSocketAddress address;
        InetSocketAddress destination;
        if( received )
          {
            address = (InetSocketAddress)packet2.getSocketAddress();
            remoteAddress = address;
            destination = null;
          }
        else
          {
            address = null;
            destination = remoteAddress;
          }

        pcap.write( packet2, address, destination );
      }
  }

}
