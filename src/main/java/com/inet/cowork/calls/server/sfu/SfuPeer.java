/*
 * Connects one websocket client to an SFU call. handleSdp parses each offer or answer, creates an
 * ice4j agent stream on first use, passes the client's ICE credentials and candidates to it, and
 * merges the parsed media sections into this peer's SdpSession. When ICE reaches COMPLETED, a DTLS
 * transport over the selected socket backs an SrtpSession that receives the client's media.
 * Streams the client publishes, recorded by addState in localStreamIds, are handed to the other
 * peers through attachTrack. Each peer then sends a new offer from renegotiateIfNeeded when its
 * snapshot of stream state differs from the last one sent. The call's SDP descriptors and every
 * peer's mediaSession are shared across peers.
 */
package com.inet.cowork.calls.server.sfu;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigValue;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallIceCandidateData;
import com.inet.cowork.calls.server.data.CallSdpData;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.sfu.dtls.DtlsTransport;
import com.inet.cowork.calls.server.sfu.sdp.MediaDescription;
import com.inet.cowork.calls.server.sfu.sdp.SdpMedia;
import com.inet.cowork.calls.server.sfu.sdp.SdpParser;
import com.inet.cowork.calls.server.sfu.sdp.SdpSession;
import com.inet.error.ErrorCode;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.CandidatePairState;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.IceProcessingState;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.RemoteCandidate;

/**
 * SFU-specific peer: owns the ICE agent, SDP session, and media session.
 */
public class SfuPeer extends Participant2 {

  /**
   * Port range for the RTP component; MIN_PORT is passed to createComponent both as the preferred
   * port and as the lower bound.
   */
  private static final ConfigValue<Integer> MIN_PORT = new ConfigValue<>( CoWorkCallsServerPlugin.CALLS_MIN_PORT );
  private static final ConfigValue<Integer> MAX_PORT = new ConfigValue<>( CoWorkCallsServerPlugin.CALLS_MAX_PORT );

  @Nonnull
  private final SfuCall call;
  /**
   * Selects how sendSdp delivers SDP: persistence events when true, a direct "cowork.call.sdp"
   * websocket event otherwise.
   */
  private final boolean persistent;
  @Nonnull
  private Agent iceAgent = new Agent();
  /**
   * Guards the one-time DTLS/SRTP setup: the COMPLETED listener uses compareAndSet so setup runs
   * once, and handleSdp stops passing remote credentials and candidates once it is set.
   */
  private AtomicBoolean iceCompleted = new AtomicBoolean();
  /**
   * Null until the first SDP that has a bundle group; addIceCandidate drops candidates while it is
   * null.
   */
  private IceMediaStream iceStream;
  /**
   * Null until ICE completes and DTLS setup succeeds, and set back to null by close; other peers
   * read this field directly, so readers copy it into a local before testing and using it.
   */
  private SrtpSession mediaSession;

  @Nonnull
  private final Set<String> localStreamIds = ConcurrentHashMap.newKeySet();

  @Nonnull
  private final SdpSession sdpSession;

  /**
   * stateKey() of each local description at the time the last SDP was sent; renegotiateIfNeeded
   * sends an offer only when a fresh snapshot differs.
   */
  private Object[] lastSnapshot;
  /**
   * Time the server last sent an offer, or 0 once an answer was sent or received; a client offer
   * arriving while this is nonzero is a crossover.
   */
  private long lastOfferTime;
  /**
   * Set after the first answer to a client offer; until then renegotiateIfNeeded does nothing.
   */
  private boolean offerSent;

  /**
   * @param call       SFU call this peer belongs to
   * @param clientId   websocket client id
   * @param persistent true if the SDP is sent via persistence events
   */
  SfuPeer( @Nonnull SfuCall call, @Nonnull String clientId, boolean persistent ) {
    super( call, clientId );
    this.call = call;
    this.persistent = persistent;
    // The iceAgent field initializer has already run at this point, so the agent's local
    // credentials are available here.
    sdpSession = new SdpSession( call.getSdpBuilder(), iceAgent.getLocalUfrag(), iceAgent.getLocalPassword() );
  }

  /**
   * @param callSdp WebRTC offer/answer for this peer
   */
  @Override
  public void handleSdp( @Nonnull CallSdpData callSdp ) {
    // The payload is a JSON session description with a "type" of "offer" or "answer" and the SDP
    // text under "sdp".
    HashMap<String, String> sdpJson = new com.inet.lib.json.Json().fromJson( callSdp.getSdp(), HashMap.class );
    String sdpText = sdpJson.get( "sdp" );
    boolean offer = "offer".equals( sdpJson.get( "type" ) );
    // A crossover is a client offer that arrives while the server's own offer is still unanswered;
    // receiving an answer clears the pending offer time.
    boolean crossOver = offer && lastOfferTime > 0;
    if( !offer ) {
      lastOfferTime = 0;
    }

    if( SdpSession.LOG.isDebug() ) {
      SdpSession.LOG.debug( "Receive " + sdpJson.get( "type" ) + " from " + ClientLogs.describeClient( getClientId() ) + "\n" + sdpText );
    }
    if( crossOver ) {
      if( SdpSession.LOG.isInfo() ) {
        SdpSession.LOG.info( "Cross over of 'offer' from server and from client " + ClientLogs.describeClient( getClientId() ) );
      }
      // saveState here and restoreState after the answer is sent bracket the handling of the
      // crossing client offer.
      sdpSession.saveState();
    }

    try {
      SdpParser sdp = new SdpParser( sdpText, sdpSession );
      List<String> mLines = sdp.getBundleGroup();
      // The first m-line of the BUNDLE group carries the transport data (ICE credentials,
      // candidates, rtcp-mux, DTLS role) for the single ICE stream. Without a bundle group the ICE
      // block is skipped and only the media sections are merged.
      SdpMedia firstMedia = mLines != null ? sdp.findMediaSection( mLines.get( 0 ) ) : null;
      boolean doStartIceConnectivity = false;
      if( firstMedia != null ) {
        // Only one RTP component is created per stream, so RTP and RTCP must share it via
        // rtcp-mux.
        if( !firstMedia.isRtcpMux() ) {
          throw new IllegalStateException( "'a=rtcp-mux' missing in SDP" );
        }
        if( offer ) {
          // Only an offer sets the DTLS role: if the client offers passive, the server side is
          // made active.
          sdpSession.setActive( firstMedia.isPassive() );
        }

        String streamName = "stream";
        iceStream = iceAgent.getStream( streamName );
        // The server is always the controlling ICE agent; this is set again on every SDP.
        iceAgent.setControlling( true );

        // First SDP with transport data: create the stream and register the listeners once.
        // Connectivity starts below, after the media sections are merged.
        if( iceStream == null ) {
          doStartIceConnectivity = true;
          iceAgent.setTrickling( sdp.isTrickleIce() );
          iceStream = iceAgent.createMediaStream( streamName );
          if( IceConfig.LOG.isDebug() ) {
            IceConfig.LOG.debug( ClientLogs.describeClient( getClientId() ) + ": ICE started" );
            iceStream.addPairChangeListener( evt -> {
              // Debug only: logs peer-reflexive remote candidates, found from incoming checks
              // rather than signalled, when their pair moves from FROZEN to WAITING.
              if( evt.getPropertyName() == "PairStateChanged" && evt.getOldValue() == CandidatePairState.FROZEN && evt.getNewValue() == CandidatePairState.WAITING ) {
                RemoteCandidate rc = ( (CandidatePair)evt.getSource() ).getRemoteCandidate();
                if( rc.getType() == CandidateType.PEER_REFLEXIVE_CANDIDATE ) {
                  IceConfig.LOG.debug( "Receive ICE candidate from client: " + ClientLogs.describeClient( getClientId() ) + " Candidate: " + rc );
                }
              }
            } );
          }
          // Drives the call states from ICE progress; after every state change the participants
          // are resent and a PARTICIPANT_CHANGED event carries all of this peer's states.
          iceAgent.addStateChangeListener( ( event ) -> {
            Object newState = event.getNewValue();
            if( IceConfig.LOG.isDebug() ) {
              IceConfig.LOG.debug( ClientLogs.describeClient( getClientId() ) + ": ICE state changed: " + event.getOldValue() + " --> " + newState );
            }
            switch( (IceProcessingState)newState ) {
              case COMPLETED:
                // Buffering started at RUNNING ends here; only a TERMINATED that follows RUNNING
                // flushes the buffered lines first.
                SfuCall.logBuffer.stopBuffering();
                if( iceCompleted.compareAndSet( false, true ) ) {
                  Component component = iceStream.getComponent( Component.RTP );
                  CandidatePair cp = component.getSelectedPair();
                  if( IceConfig.LOG.isInfo() ) {
                    IceConfig.LOG.info( ClientLogs.describeClient( getClientId() ) + ": selected pair: " + cp );
                  }
                  try {
                    // sdp and firstMedia are captured from the SDP in which the stream was
                    // created, so the fingerprint and DTLS role come from that SDP even if later
                    // SDPs differ.
                    DtlsTransport dtlsTransport = new DtlsTransport( component.getComponentSocket(), sdp.getFingerprint(), firstMedia.isPassive() );
                    mediaSession = new SrtpSession( dtlsTransport, call, getClientId(), sdpSession.getStreams() );
                    mediaSession.startReceiveLoop( cp.getRemoteCandidate().toShortString() );
                    // On success every state of this peer becomes connected; any throwable during
                    // DTLS or SRTP setup marks them all failed instead.
                    for( CallState status : getStates() ) {
                      status.setConnected();
                    }
                  } catch( Throwable ex ) {
                    IceConfig.LOG.error( ex );
                    for( CallState status : getStates() ) {
                      status.setFailed();
                    }
                  }
                }
                break;
              case TERMINATED:
                // Going from RUNNING straight to TERMINATED means no pair completed, so the
                // buffered log output is flushed for context.
                if( event.getOldValue() == IceProcessingState.RUNNING ) {
                  IceConfig.LOG.error( ClientLogs.describeClient( getClientId() ) + ": Terminated without completed, selected pair is: " + iceStream.getComponent( Component.RTP ).getSelectedPair() );
                  SfuCall.logBuffer.flushBuffered();
                }
                SfuCall.logBuffer.stopBuffering();
                break;
              case FAILED:
                for( CallState status : getStates() ) {
                  status.setFailed();
                }
                SfuCall.logBuffer.stopBuffering();
                break;
              case RUNNING:
                SfuCall.logBuffer.startBuffering();
                break;
              default:
                SfuCall.logBuffer.stopBuffering();
                break;
            }
            // ensure that the participants are notified
            CoWorkCallsManager.getInstance().resendParticipants( call.getChannelId() );
            CoWorkCallsManager.PersistenceEvent.sendChangedCallParticipant( CoWorkCallsManager.PersistenceEventType.PARTICIPANT_CHANGED, call.getChannelId(), getClientId(), getStates() );
          } );
        }
        // After completion, credentials and candidates in later renegotiation SDPs are ignored and
        // the established pair stays in use.
        if( !iceCompleted.get() ) {
          iceStream.setRemoteUfrag( firstMedia.getIceUfrag() );
          iceStream.setRemotePassword( firstMedia.getIcePassword() );
          List<String> candidates = firstMedia.getCandidates();
          for( String line : candidates ) {
            addRemoteCandidate( iceStream, line );
          }
        }
      }
      // update SDP
      List<SdpMedia> medias = sdp.getMediaSections();
      // Media sections are matched to local descriptions by index. A section beyond the current
      // list gets a new description built from it: with 2 descriptions and 3 sections, index 2 is
      // appended.
      List<MediaDescription> mediaDescriptions = sdpSession.getStreams();
      for( int i = 0; i < medias.size(); i++ ) {
        SdpMedia media = medias.get( i );
        MediaDescription mDesc;
        if( i < mediaDescriptions.size() ) {
          mDesc = mediaDescriptions.get( i );
        } else {
          mDesc = new MediaDescription( media );
          mediaDescriptions.add( i, mDesc );
        }
        boolean changed = mDesc.updateFrom( media );
        String streamId = media.getStreamId();
        // A changed section for a stream this client publishes becomes a call-wide descriptor and
        // is attached to every other peer.
        if( changed && streamId != null && localStreamIds.contains( streamId ) ) {
          Collection<MediaDescription> rtpSdpDescriptors = call.getSdpDescriptors();
          if( !rtpSdpDescriptors.contains( mDesc ) ) {
            rtpSdpDescriptors.add( mDesc );
          }
          for( SfuPeer participant : call.getPeers() ) {
            if( participant == this ) {
              // skip myself
              continue;
            }
            participant.attachTrack( mDesc );
          }
        }
        // A changed section without msid drops both of its SSRCs from every peer's media session,
        // this peer's included.
        if( changed && mDesc.getMsid() == null ) {
          for( SfuPeer peer : call.getPeers() ) {
            SrtpSession session = peer.mediaSession;
            if( session != null ) {
              session.removeStream( mDesc.getSsrc() );
              session.removeStream( mDesc.getSecondSsrc() );
            }
          }
        }
      }

      // Runs after the remote ufrag was set above, so startIceConnectivity can begin connectivity
      // checks right away.
      if( doStartIceConnectivity ) {
        // create the ICE connection
        startIceConnectivity( firstMedia, iceStream );
      }

      // answer the offer
      if( offer ) {
        // The offer's media section count is passed to buildSdp as forcedMediaCount.
        sendAnswer( medias.size() );
        offerSent = true;
        if( crossOver ) {
          sdpSession.restoreState();
        }
      }
      // if this peer has changed streams, then renegotiate with the participants
      for( SfuPeer participant : call.getPeers() ) {
        // Includes this peer; each one applies its own offerSent check, 2-second offer guard and
        // snapshot comparison.
        participant.renegotiateIfNeeded();
      }
    } catch( Exception ex ) {
      // Any failure is logged with the raw SDP and reported to this client as an "error" event;
      // ICE and SDP changes made before the failure are kept.
      IceConfig.LOG.error( "Offer handling failed:\n" + sdpText, ex );
      WebSocketEventHandler.getInstance().sendEvent( getClientId(), () -> new WebSocketEventData( "error", com.inet.lib.util.StringFunctions.getUserFriendlyErrorMessage( ex ) ) );
    }
  }

  /**
   * One stateKey per local description, in list order; the result is compared with Arrays.equals,
   * so appending a description alone changes the snapshot.
   */
  @Nonnull
  private Object[] snapshotStates() {
    List<MediaDescription> descriptions = sdpSession.getStreams();
    int length = descriptions.size();
    Object[] state = new Object[length];
    for( int i = 0; i < length; i++ ) {
      MediaDescription oldMD = descriptions.get( i );
      Object json = oldMD.stateKey();
      state[i] = json;
    }
    return state;
  }

  private void sendSdp( boolean isAnswer, int forcedMediaCount ) {
    // Offer time feeds crossover detection and the renegotiation guard; answers reset it to 0.
    lastOfferTime = isAnswer ? 0 : System.currentTimeMillis();
    String sdp = sdpSession.buildSdp( isAnswer, forcedMediaCount );
    if( SdpSession.LOG.isDebug() ) {
      SdpSession.LOG.debug( "Send " + ( isAnswer ? "answer" : "offer" ) + " to " + ClientLogs.describeClient( getClientId() ) + "\n" + sdp );
    }
    CallSdpData sdpData = new CallSdpData( call.getChannelId(), isAnswer, sdp );
    if( persistent ) {
      CoWorkCallsManager.PersistenceEvent.sendSdp( getClientId(), sdpData, true );
    } else {
      WebSocketEventHandler.getInstance().sendEvent( getClientId(), () -> new WebSocketEventData( "cowork.call.sdp", sdpData ) );
    }
  }

  private void sendAnswer( int forcedMediaCount ) {
    // Taking the snapshot before sending keeps the state just answered from triggering an
    // immediate re-offer.
    lastSnapshot = snapshotStates();
    sendSdp( true, forcedMediaCount );
  }

  private void renegotiateIfNeeded() {
    // Called for every peer from handleSdp and for the other peers from close.
    if( !offerSent ) {
      return;
    }
    // An unanswered offer sent less than 2000 ms ago blocks a new one: an offer at t=10000 blocks
    // calls until t=12000, unless an answer resets lastOfferTime to 0 first.
    if( lastOfferTime > 0 && lastOfferTime + 2000 > System.currentTimeMillis() ) {
      return;
    }

    // Snapshot and send run on the common ForkJoinPool, so the caller, often another peer's
    // handleSdp, does not wait.
    ForkJoinPool.commonPool().execute( () -> {
      Object[] currentState = snapshotStates();
      if( !Arrays.equals( lastSnapshot, currentState ) ) {
        lastSnapshot = currentState;
        sendSdp( false, 0 );
      }
    } );
  }

  private void startIceConnectivity( SdpMedia media, IceMediaStream iceStream ) {
    try {
      IceConfig.configureAgent( iceAgent );

      // One RTP component per stream, bound within MIN_PORT..MAX_PORT with MIN_PORT preferred.
      Component rtpComponent = iceAgent.createComponent( iceStream, MIN_PORT.get(), MIN_PORT.get(), MAX_PORT.get() );
      // Candidates gathered during creation are sent at once; when trickling, later ones are sent
      // as the agent finds them.
      sendLocalCandidates( rtpComponent.getLocalCandidates() );

      if( iceAgent.isTrickling() ) {
        iceAgent.startCandidateTrickle( candidates -> {
          IceConfig.LOG.debug( ClientLogs.describeClient( getClientId() ) + ": Trickle ICE candidate: " + candidates );
          sendLocalCandidates( candidates );
        } );
      }
      // Starts only when the client's ufrag is known and checks are not already running; otherwise
      // addRemoteCandidate starts them when a candidate arrives in WAITING.
      if( iceStream.getRemoteUfrag() != null && iceAgent.getState() != IceProcessingState.RUNNING ) {
        iceAgent.startConnectivityEstablishment();
      }
      return;
    } catch( Exception e ) {
      throw ErrorCode.throwAny( e );
    }
  }

  @Override
  public void addIceCandidate( @Nonnull String candidate ) {
    // A trickled candidate that arrives before the first SDP has no stream and is dropped.
    if( iceStream == null ) {
      IceConfig.LOG.warn( "ICE stream is null" );
      return;
    }
    addRemoteCandidate( iceStream, candidate );
  }

  private void addRemoteCandidate( @Nonnull IceMediaStream iceStream, String candidate ) {
    // Parses an SDP candidate attribute: foundation, component id, transport, priority, address,
    // port, then key/value pairs. "f 1 UDP 2122260223 <address> 54321 typ host" gives component 1,
    // transport udp, priority 2122260223, port 54321 and type host; malformed text throws to the
    // caller.
    final StringTokenizer ctk = new StringTokenizer( candidate );
    String f = ctk.nextToken();
    int cId = Integer.parseInt( ctk.nextToken() );
    Transport transport = Transport.parse( ctk.nextToken().toLowerCase() );
    long p = Long.parseLong( ctk.nextToken() );
    String address = ctk.nextToken();
    int port = Integer.parseInt( ctk.nextToken() );
    TransportAddress rta = new TransportAddress( address, port, transport );
    // Only the RTP component exists, so candidates for other component ids, such as component 2,
    // are ignored.
    Component rtpComp = iceStream.getComponent( cId );
    if( rtpComp == null ) {
      return;
    }

    CandidateType typ = null;
    String raddr = null;
    int rport = -1;
    CandidateTcpType tcpType = null;
    String ufrag = null;

    // the remaining tokens are key/value pairs
    while( ctk.countTokens() >= 2 ) {
      String key = ctk.nextToken();
      String value = ctk.nextToken();
      switch( key ) {
        case "typ":
          typ = CandidateType.parse( value );
          break;
        case "raddr":
          raddr = value;
          break;
        case "rport":
          rport = Integer.parseInt( value );
          break;
        case "tcptype":
          tcpType = CandidateTcpType.parse( value );
          break;
        case "ufrag":
          ufrag = value;
          break;
        default:
          break;
      }
    }

    RemoteCandidate related = null;
    // The related address is looked up as an already known UDP remote candidate; related stays
    // null when none matches.
    if( raddr != null && rport >= 0 ) {
      TransportAddress rAddr = new TransportAddress( raddr, rport, Transport.UDP );
      related = rtpComp.findRemoteCandidate( rAddr );
    }

    RemoteCandidate remoteCandidate = new RemoteCandidate( rta, rtpComp, typ, f, p, related, ufrag );
    remoteCandidate.setTcpType( tcpType );

    // Candidates that no local candidate can reach, for example because of a different transport
    // or address family, are dropped.
    if( !canReach( rtpComp, remoteCandidate ) ) {
      if( IceConfig.LOG.isDebug() ) {
        IceConfig.LOG.debug( "ICE candidate from client: " + ClientLogs.describeClient( getClientId() ) + " can't reach: " + candidate );
      }
      return;
    }
    if( IceConfig.LOG.isDebug() ) {
      IceConfig.LOG.debug( "Add ICE candidate from client: " + ClientLogs.describeClient( getClientId() ) + " Candidate: " + candidate );
    }

    // In WAITING the checks have not started, so the first reachable candidate starts them; in any
    // other state the candidate is added as an update and merged into the running checks.
    switch( iceAgent.getState() ) {
      case WAITING:
        rtpComp.addRemoteCandidate( remoteCandidate );
        iceAgent.startConnectivityEstablishment();
        break;
      default:
        rtpComp.addUpdateRemoteCandidates( remoteCandidate );
        rtpComp.updateRemoteCandidates();
        break;
    }
  }

  /**
   * True as soon as one local candidate of the component can reach the remote one; false for an
   * empty list.
   */
  private static boolean canReach( @Nonnull Component rtpComponent, @Nonnull RemoteCandidate remote ) {
    List<LocalCandidate> localCandidates = rtpComponent.getLocalCandidates();
    for( LocalCandidate localCandidate : localCandidates ) {
      if( localCandidate.canReach( remote ) ) {
        return true;
      }
    }
    return false;
  }

  private void sendLocalCandidates( @Nullable Collection<LocalCandidate> candidates ) {
    if( candidates == null ) {
      return;
    }
    boolean useStatic = IceConfig.usesStaticPorts();

    for( LocalCandidate cand : candidates ) {
      // With static ports, host candidates are withheld and only the other candidate types are
      // sent.
      if( useStatic && cand.getType() == CandidateType.HOST_CANDIDATE ) {
        continue;
      }
      HashMap<String, Object> candidateJson = new HashMap<>();
      String candidate = cand.toString();
      CandidateTcpType tcpType = cand.getTcpType();
      // The tcptype is appended when the candidate string lacks it, so the client learns the TCP
      // role.
      if( tcpType != null && !candidate.contains( " tcptype " ) ) {
        // append the TCP type if it is missing
        candidate += " tcptype " + tcpType;
      }
      if( IceConfig.LOG.isDebug() ) {
        IceConfig.LOG.debug( "Send ICE candidate to client: " + ClientLogs.describeClient( getClientId() ) + " Candidate: " + candidate );
      }
      candidateJson.put( "candidate", candidate );
      // Every candidate targets the first m-line (mid "0", index 0), matching the single bundled
      // ICE stream.
      candidateJson.put( "sdpMid", "0" );
      candidateJson.put( "sdpMLineIndex", 0 );
      String json = new com.inet.lib.json.Json().toJson( candidateJson );

      CallIceCandidateData iceCandidate = new CallIceCandidateData( call.getChannelId(), json );
      WebSocketEventHandler.getInstance().sendEvent( getClientId(), () -> new WebSocketEventData( "cowork.call.sdp.icecandidate", iceCandidate ) );
    }
  }

  @Override
  public void addState( CallState state ) {
    String streamId = state.getStreamId();
    localStreamIds.add( streamId );
    List<MediaDescription> descriptions = sdpSession.getStreams();
    // The first published state builds the initial offer: one copy of each call-wide descriptor,
    // plus a new description with false when no audio exists and with true when no video exists. A
    // call with one video descriptor gives that copy plus one new audio-side description.
    if( descriptions.isEmpty() ) {
      boolean hasAudio = false, hasVideo = false;
      for( MediaDescription descriptor : call.getSdpDescriptors() ) {
        descriptions.add( new MediaDescription( descriptor ) );
        if( descriptor.isVideo() ) {
          hasVideo = true;
        } else {
          hasAudio = true;
        }
      }
      if( !hasAudio ) {
        descriptions.add( new MediaDescription( false ) );
      }
      if( !hasVideo ) {
        descriptions.add( new MediaDescription( true ) );
      }
      // Snapshot before the offer, so only later changes trigger renegotiation.
      lastSnapshot = snapshotStates();
      sendSdp( false, 0 );
    }
    super.addState( state );
    // putState applies the current ICE state to the new state and publishes it.
    putState( state );
  }

  @Override
  public boolean removeState( @Nonnull CallState state ) {
    String streamId = state.getStreamId();
    // Every call-wide descriptor for this stream is closed; its SSRCs are read before close.
    for( MediaDescription desc : call.getSdpDescriptors() ) {
      if( streamId.equals( desc.getStreamId() ) ) {
        int ssrc = desc.getSsrc();
        int ssrc2 = desc.getSecondSsrc();

        desc.close();
        // Only descriptors without a previous description have their SSRCs removed from every
        // peer's session, asynchronously on the common pool.
        if( desc.getPrevious() == null ) {
          ForkJoinPool.commonPool().execute( () -> {
            for( SfuPeer peer : call.getPeers() ) {
              SrtpSession session = peer.mediaSession;
              if( session != null ) {
                session.removeStream( ssrc );
                session.removeStream( ssrc2 );
              }
            }
          } );
        }
      }
    }

    // Audio level and speaker entries are keyed by client id and stream id, so only this stream's
    // entries go.
    String key = BandwidthEstimator.createKey( getClientId(), streamId );
    call.getAudioLevels().remove( key );
    call.getSpeakers().remove( key );

    localStreamIds.remove( streamId );

    return super.removeState( state );
  }

  /**
   * Adds a call state to the participant in the call.
   *
   * @param status the call state to be added to the participant
   */
  @Override
  public void putState( CallState status ) {
    // A state added after ICE finished takes over its outcome: COMPLETED or TERMINATED mark it
    // connected, FAILED marks it failed; in other states the ICE listener updates it later.
    switch( iceAgent.getState() ) {
      case COMPLETED:
      case TERMINATED:
        status.setConnected();
        CoWorkCallsManager.getInstance().resendParticipants( call.getChannelId() );
        break;
      case FAILED:
        status.setFailed();
        CoWorkCallsManager.getInstance().resendParticipants( call.getChannelId() );
        break;
      default:
        break;
    }
    super.putState( status );
    CoWorkCallsManager.PersistenceEvent.sendChangedCallParticipant( CoWorkCallsManager.PersistenceEventType.PARTICIPANT_CHANGED, call.getChannelId(), getClientId(), Collections.singleton( status ) );
  }

  @Nullable
  SrtpSession getMediaSession() {
    return mediaSession;
  }

  /**
   * Returns the bandwidth that the client reported for what it receives (REMB).
   * @return the bandwidth in bit/s, or Long.MAX_VALUE while the client reported none or media is not connected
   */
  public long getBandwidth() {
    SrtpSession session = mediaSession;
    return session == null ? Long.MAX_VALUE : session.getEstimatedBandwidth();
  }

  /**
   * A track that a local description already receives stays there. Else a free local description of the same kind
   * (audio or video) without a sender is reused; otherwise a new m-line is appended and announced by the next
   * renegotiation.
   */
  private void attachTrack( @Nonnull MediaDescription source ) {
    boolean isVideo = source.isVideo();
    List<MediaDescription> localDescriptions = sdpSession.getStreams();
    // Identity check: a local description already fed by this exact source keeps it.
    if( localDescriptions.stream().anyMatch( desc -> desc.getPrevious() == source ) ) {
      return;
    }
    for( MediaDescription desc : localDescriptions ) {
      if( desc.isVideo() != isVideo ) {
        continue;
      }
      if( desc.getPrevious() != null ) {
        continue;
      }
      desc.setPrevious( source );
      return;
    }
    // The appended description reaches the client in the next offer from renegotiateIfNeeded,
    // because the snapshot length changes.
    localDescriptions.add( new MediaDescription( source ) );
  }

  @Override
  void close() {
    // The media session is closed before the agent is freed. This peer's tracks are then removed
    // from the call-wide descriptors, so peers that join later do not copy them in addState.
    SrtpSession session = mediaSession;
    if( session != null ) {
      session.close();
    }
    mediaSession = null;
    iceAgent.free();
    List<MediaDescription> tracks = sdpSession.getStreams();
    call.getSdpDescriptors().removeAll( tracks );
    for( MediaDescription track : tracks ) {
      track.close();
    }
    // The other peers re-offer if their stream snapshot changed.
    for( SfuPeer peer : call.getPeers() ) {
      if( peer == this ) {
        continue;
      }
      peer.renegotiateIfNeeded();
    }
  }

  void writeDebugInfo( @Nonnull Writer writer ) throws IOException {
    // Writes client id, session, user, user agent and selected pair, then one line per local
    // description, then media statistics. A failure in the session/user part is swallowed and the
    // rest is still written.
    writer.append( "\n  " ).append( getClientId() );
    try {
      HttpSession httpSession = WebSocketEventHandler.getInstance().getConnection( getClientId() ).getActiveHttpSession();
      writer.append( " session=" ).append( httpSession.getId() );
      LoginProcessor loginProcessor = LoginManager.getLoginProcessor( httpSession );
      GUID userId = loginProcessor != null ? loginProcessor.getUserAccountID() : null;
      UserAccount user = UserManager.getInstance().getUserAccount( userId );
      writer.append( " user='" ).append( user.getDisplayName() ).append( '\'' );
      Object userAgent = httpSession.getAttribute( "user-agent" );
      if( userAgent != null ) {
        writer.append( "\n\t" ).append( userAgent.toString() );
      }
      if( iceStream != null ) {
        CandidatePair sdc = iceStream.getComponent( Component.RTP ).getSelectedPair();
        if( sdc != null ) {
          writer.append( "\n\tClient: " ).append( sdc.getRemoteCandidate().toShortString() ).append( " -> Server: " ).append( sdc.getLocalCandidate().toShortString() );
        }
      }
    } catch( Throwable ex ) {
      // ignore any problems on debug extra data
    }

    List<MediaDescription> descriptions = sdpSession.getStreams();
    for( MediaDescription desc : descriptions ) {
      boolean screen = false;
      String streamId = desc.getStreamId();
      if( streamId != null ) {
        CallState callState = getState( streamId );
        if( callState != null ) {
          screen = callState.isScreen();
        }
      }
      // Video is labelled screen when this peer's state for the stream reports isScreen, camera
      // otherwise; non-video is audio.
      writer.append( "\n\t\t" ).append( desc.isVideo() ? screen ? "screen" : "camera" : "audio" ).append( " " + desc.getMsid() );
      int ssrc = desc.getSsrc();
      if( ssrc != 0 ) {
        // SSRCs are unsigned 32-bit values, so masking prints -1 as 4294967295; zero is not
        // printed.
        writer.append( " ssrc=" + ( ssrc & 0xFFFFFFFFL ) );
      }
      int ssrc2 = desc.getSecondSsrc();
      if( ssrc2 != 0 ) {
        writer.append( " ssrc2=" + ( ssrc2 & 0xFFFFFFFFL ) );
      }
      MediaDescription sender = desc.getPrevious();
      if( sender != null ) {
        int sSsrc = sender.getSsrc();
        if( sSsrc != 0 ) {
          writer.append( " sender.ssrc=" + ( sSsrc & 0xFFFFFFFFL ) );
        }
        int sSsrc2 = sender.getSecondSsrc();
        if( sSsrc2 != 0 ) {
          writer.append( " sender.ssrc2=" + ( sSsrc2 & 0xFFFFFFFFL ) );
        }
      }
    }
    SrtpSession session = mediaSession;
    if( session != null ) {
      session.dumpStats( writer );
    }
  }
}
