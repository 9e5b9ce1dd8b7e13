/*
 * Holds the SRTP and SRTCP protection state for one DTLS association. The constructor exports
 * keying material, splits it into client and server keys and salts, and builds four base contexts:
 * inbound and outbound for RTP and for RTCP, assigned according to the local role. protect and
 * unprotect pick a context by packet type, direction and SSRC, and create a per-SSRC context from
 * the matching base on first use. release discards the per-SSRC contexts so that the stream starts
 * over.
 */
package com.inet.cowork.calls.server.sfu.dtls;

import com.inet.cowork.calls.server.sfu.packets.MediaPacket;
import com.inet.cowork.calls.server.sfu.packets.PacketType;
import com.inet.error.ErrorCode;

import java.security.Provider;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.tls.TlsClientContext;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsServerContext;

/**
 * All SRTP session states in one place. Packets can use this class to be protected or unprotected.
 */
@SuppressFBWarnings( value = "CIPHER_INTEGRITY", justification = "required from SRTP specification" )
public class SrtpSession {

  /**
   * Provider of the default AES/CTR implementation. The CTR, GCM and HmacSHA1 instances are all
   * requested from it.
   */
  private static final Provider cipherProvider;

  static {
    try {
      cipherProvider = Cipher.getInstance( "AES/CTR/NoPadding" ).getProvider();
    } catch( Throwable e ) {
      // A failure here is rethrown from the static initializer, so the class cannot be loaded
      // without AES/CTR.
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * Per-SSRC contexts, filled lazily by getContext. The four maps separate RTP from RTCP and
   * inbound from outbound.
   */
  private final ConcurrentHashMap<Integer, SrtpTransformBase> rtpInbound = new ConcurrentHashMap<>();

  private final ConcurrentHashMap<Integer, SrtpTransformBase> rtpOutbound = new ConcurrentHashMap<>();

  private final ConcurrentHashMap<Integer, SrtpTransformBase> rtcpInbound = new ConcurrentHashMap<>();

  private final ConcurrentHashMap<Integer, SrtpTransformBase> rtcpOutbound = new ConcurrentHashMap<>();

  /**
   * The four base contexts are used only as templates through derive; packets are always processed
   * by a per-SSRC context.
   */
  private final SrtpTransformBase rtpInboundBase;

  private final SrtpTransformBase rtpOutboundBase;

  private final SrtpTransformBase rtcpInboundBase;

  private final SrtpTransformBase rtcpOutboundBase;


  SrtpSession( int srtpProfile, TlsContext context, boolean client ) {
    assert client ? (context instanceof TlsClientContext) : (context instanceof TlsServerContext);

    int keyLength = SrtpProfile.srtpKeyLength( srtpProfile );
    int saltLength = SrtpProfile.srtpSaltLength( srtpProfile );
    // Requests two keys and two salts. For AES128_CM this is 2 * (16 + 14) = 60 bytes; for AES-128
    // GCM it is 2 * (16 + 12) = 56.
    byte @Nonnull [] material = context.exportKeyingMaterial( "EXTRACTOR-dtls_srtp", null, 2 * (keyLength + saltLength) );

    // The material is laid out as client key, server key, client salt, server salt, and the
    // offsets advance in that order.
    int offset = 0;
    byte[] clientKey = new byte[keyLength];
    System.arraycopy( material, offset, clientKey, 0, keyLength );
    offset += keyLength;
    byte[] serverKey = new byte[keyLength];
    System.arraycopy( material, offset, serverKey, 0, keyLength );
    offset += keyLength;

    byte[] clientSalt = new byte[saltLength];
    System.arraycopy( material, offset, clientSalt, 0, saltLength );
    offset += saltLength;
    byte[] serverSalt = new byte[saltLength];
    System.arraycopy( material, offset, serverSalt, 0, saltLength );

    int authKeyLen = SrtpProfile.authKeyLength( srtpProfile );

    try {
          int authTagLength = SrtpProfile.authTagLength( srtpProfile );
      SrtpTransformBase clientSRTPContext = createContext( clientKey, clientSalt, authTagLength, authKeyLen, true );
      // Passing true makes both RTP contexts SrtpRocContext instances that use the RTP labels.
      SrtpTransformBase serverSRTPContext = createContext( serverKey, serverSalt, authTagLength, authKeyLen, true );

      // A client encrypts with the client key and decrypts what the server sends with the server
      // key; a server does the reverse.
      if( client ) {
        rtpInboundBase = serverSRTPContext;
        rtpOutboundBase = clientSRTPContext;
      } else {
        rtpInboundBase = clientSRTPContext;
        rtpOutboundBase = serverSRTPContext;
      }

      // RTCP uses its own tag length, which is 10 bytes even for the _32 profiles. Passing false
      // selects the RTCP labels and an SrtpTransformer.
      authTagLength = SrtpProfile.rtcpAuthTagLength( srtpProfile );
      clientSRTPContext = createContext( clientKey, clientSalt, authTagLength, authKeyLen, false );
      serverSRTPContext = createContext( serverKey, serverSalt, authTagLength, authKeyLen, false );

      if( client ){
        rtcpInboundBase = serverSRTPContext;
        rtcpOutboundBase = clientSRTPContext;
      } else {
        rtcpInboundBase = clientSRTPContext;
        rtcpOutboundBase = serverSRTPContext;
      }
    } catch( Exception e ){
      // Any failure while building the contexts is rethrown through ErrorCode.throwAny, so no
      // half-built session is returned.
      throw ErrorCode.throwAny( e );
    }
  }

  @Nonnull
  @SuppressFBWarnings( value = "CIPHER_INTEGRITY", justification = "required from SRTP specification" )
  private static SrtpTransformBase createContext( byte @Nonnull [] key, byte @Nonnull [] salt, int authTagLength,int authKeyLen, boolean forSRTP  ) throws Exception {
    // Each base context gets its own cipher instance, which all per-SSRC contexts derived from it
    // share.
    Cipher aesCipher = Cipher.getInstance( "AES/CTR/NoPadding", cipherProvider );

    //  initialize cipherMask
    byte[] cipherMask = SrtpProfile.deriveSalt( aesCipher, key, salt, forSRTP );

    // initialize cipherKey
    byte[] cipherKey = SrtpProfile.deriveEncryptionKey( aesCipher, key, salt, forSRTP );
    SecretKeySpec cipherKeySpec = new SecretKeySpec( cipherKey, "AES" );

    // HMAC initialized
    SecretKeySpec macKeySpec;
    Mac sha1;
    // A positive authentication key length means an HMAC-SHA1 profile; zero means GCM.
    if( authKeyLen > 0 ) {
      byte[] macKey = SrtpProfile.deriveAuthKey( aesCipher, key, salt, authKeyLen, forSRTP );
      sha1 = Mac.getInstance( "HmacSHA1", cipherProvider );
      macKeySpec = new SecretKeySpec( macKey, "HmacSHA1" );
      sha1.init( macKeySpec );
    } else {
      sha1 = null;
      // The cipher is replaced with GCM only after the salt and key are derived, because that
      // derivation needs counter mode even for GCM profiles.
      aesCipher = Cipher.getInstance( "AES/GCM/NoPadding", cipherProvider);
    }

    return forSRTP ? new SrtpRocContext( aesCipher, sha1, cipherKeySpec, cipherMask, authTagLength ) : new SrtpTransformer( aesCipher, sha1, cipherKeySpec, cipherMask, authTagLength );
  }

  /**
   * Returns false when authentication fails. The packet type must already be RTP or RTCP, because
   * getSsrc throws IllegalStateException otherwise.
   */
  public boolean unprotect( MediaPacket packet ) {
    int ssrc = packet.getSsrc();
    SrtpTransformBase context = getContext( ssrc, true, packet.getType() );
    return context.unprotect( packet, ssrc );
  }

  public @Nonnull MediaPacket protect( @Nonnull MediaPacket plainPacket ) {
    int ssrc = plainPacket.getSsrc();
    SrtpTransformBase context = getContext( ssrc, false, plainPacket.getType() );
    return context.protect( plainPacket, ssrc );
  }

  public int getExtendedSeq( int ssrc ) {
    // The cast holds because rtpInbound is filled only by derive on rtpInboundBase, which is an
    // SrtpRocContext. For example, roc 2 and highest sequence 7 give 0x20007; an SSRC with no
    // received packet gives 0.
    SrtpRocContext state = (SrtpRocContext)rtpInbound.get( ssrc );
    return state != null ? state.getIndex() : 0;
  }

  @Nonnull
  private SrtpTransformBase getContext( int ssrc, boolean recv, @Nonnull PacketType type ) {
    // Every type other than RTP uses the RTCP maps. computeIfAbsent ensures that each SSRC gets
    // exactly one context per map.
    if( type == PacketType.RTP ) {
      return recv
          ? rtpInbound.computeIfAbsent( ssrc, rtpInboundBase::derive )
          : rtpOutbound.computeIfAbsent( ssrc, rtpOutboundBase::derive );
    } else {
      return recv
          ? rtcpInbound.computeIfAbsent( ssrc, rtcpInboundBase::derive )
          : rtcpOutbound.computeIfAbsent( ssrc, rtcpOutboundBase::derive );
    }
  }

  /**
   * After release, the next packet with this SSRC gets a new context whose rollover counter starts
   * at 0.
   */
  public void release( int ssrc ) {
    rtpInbound.remove( ssrc );
    rtpOutbound.remove( ssrc );
    rtcpInbound.remove( ssrc );
    rtcpOutbound.remove( ssrc );
  }
}
