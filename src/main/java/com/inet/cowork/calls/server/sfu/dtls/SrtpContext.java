package com.inet.cowork.calls.server.sfu.dtls;

import com.inet.cowork.calls.server.sfu.packets.PacketType;
import com.inet.cowork.calls.server.sfu.packets.RtpRtcpPacket;
import com.inet.error.ErrorCode;

import java.security.Provider;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.tls.ExporterLabel;
import org.bouncycastle.tls.TlsClientContext;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsServerContext;

/**
 * Each SRTP stream requires a distinct context, i.e., there must be a distinct SRTP context for each SSRC value.
 * <p>
 * For this reason each stream must be processed by a single thread at the same time. A single SrtpContext instance is
 * sufficient for the whole DTLS session.
 * <p>
 * SRTP keys are generated from DTLS.
 */
@SuppressFBWarnings(value="CIPHER_INTEGRITY", justification="required from SRTP specification")
public class SrtpContext
{
  /**
   * Provider of the first AES/CTR cipher found, pinned so every later Cipher and Mac instance
   * comes from the same provider.
   */
  private static final Provider cipherProvider;
  
  static
  {
    try
    {
      Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
      cipherProvider = aes.getProvider();
    }
    catch( Throwable e )
    {
      // A missing AES/CTR implementation makes the class unusable, so the failure is rethrown from
      // class initialization.
      throw ErrorCode.throwAny( e );
    }
  }
  
  /**
   * Per-SSRC transforms, created lazily from the four base transforms below; keyed by the raw
   * SSRC, which may be negative as an int.
   */
  private final ConcurrentHashMap<Integer, SrtpTransformBase> rtpDecryptors = new ConcurrentHashMap<>();

  private final ConcurrentHashMap<Integer, SrtpTransformBase> rtpEncryptors = new ConcurrentHashMap<>();

  private final ConcurrentHashMap<Integer, SrtpTransformBase> rtcpDecryptors = new ConcurrentHashMap<>();

  private final ConcurrentHashMap<Integer, SrtpTransformBase> rtcpEncryptors = new ConcurrentHashMap<>();
  
  /**
   * Base transforms hold the session keys only; they are never applied to packets directly, only
   * derived per SSRC.
   */
  private final SrtpTransformBase rtpDecryptTransform;
  
  private final SrtpTransformBase rtpEncryptTransform;
  
  private final SrtpTransformBase rtcpDecryptTransform;
  
  private final SrtpTransformBase rtcpEncryptTransform;
  
  SrtpContext( int srtpProfileId, TlsContext context, boolean isClient )
  {
    // The role flag must match the context type, because it decides which half of the exported
    // keys is used for sending.
    assert isClient ? context instanceof TlsClientContext : context instanceof TlsServerContext;
    int keyLen = SrtpKeyDerivation.getKeyLength( srtpProfileId );
    int saltLen = SrtpKeyDerivation.getSaltLength( srtpProfileId );
    // Export layout is client key, server key, client salt, server salt. For profiles 1 and 2 that
    // is 2 * (16 + 14) = 60 bytes, with offsets 0, 16, 32 and 46.
    byte[] keyingMaterial = context.exportKeyingMaterial( ExporterLabel.dtls_srtp, null, 2 * (keyLen + saltLen) );

    int off = 0;
    byte[] clientKey = new byte[keyLen];
    System.arraycopy( keyingMaterial, off, clientKey, 0, keyLen );
    off += keyLen;

    byte[] serverKey = new byte[keyLen];
    System.arraycopy( keyingMaterial, off, serverKey, 0, keyLen );
    off += keyLen;

    byte[] clientSalt = new byte[saltLen];
    System.arraycopy( keyingMaterial, off, clientSalt, 0, saltLen );
    off += saltLen;

    byte[] serverSalt = new byte[saltLen];
    System.arraycopy( keyingMaterial, off, serverSalt, 0, saltLen );

    int authKeyLen = SrtpKeyDerivation.getAuthKeyLength( srtpProfileId );

    try
    {
      // Normal RTP
      int rtpAuthTagLen = SrtpKeyDerivation.getRtpAuthTagLength( srtpProfileId );

      // The same master key and salt feed both the RTP and the RTCP transforms; only the
      // derivation labels and tag lengths differ.
      SrtpTransformBase clientRtp = selectTransform( clientKey, clientSalt, rtpAuthTagLen, authKeyLen, true );
      SrtpTransformBase serverRtp = selectTransform( serverKey, serverSalt, rtpAuthTagLen, authKeyLen, true );
      // Each side encrypts with its own key and decrypts with the peer's key. Swapping these would
      // make every inbound tag check fail.
      if( isClient )
      {
        rtpDecryptTransform = serverRtp;
        rtpEncryptTransform = clientRtp;
      }
      else
      {
        rtpDecryptTransform = clientRtp;
        rtpEncryptTransform = serverRtp;
      }

      // RTCP
      int rtcpAuthTagLen = SrtpKeyDerivation.getRtcpAuthTagLength( srtpProfileId );

      SrtpTransformBase clientRtcp = selectTransform( clientKey, clientSalt, rtcpAuthTagLen, authKeyLen, false );
      SrtpTransformBase serverRtcp = selectTransform( serverKey, serverSalt, rtcpAuthTagLen, authKeyLen, false );
      if( isClient )
      {
        rtcpDecryptTransform = serverRtcp;
        rtcpEncryptTransform = clientRtcp;
      }
      else
      {
        rtcpDecryptTransform = clientRtcp;
        rtcpEncryptTransform = serverRtcp;
      }
    }
    catch( Exception e )
    {
      // Checked crypto exceptions are rethrown unchecked, so the constructor declares none.
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * Select the correct base transform for this given configuration.
   * <p>
   * For RTP encryption (AES CTR) it is:
   * {@code Cipher.getInstance( "AES/CTR/NoPadding", provider )}
   * <p>
   * For RTP authentication (HmacSHA1) it is:
   * {@code Mac.getInstance( "HmacSHA1", provider )}.
   *
   * @return the transform
   */
  @Nonnull
  @SuppressFBWarnings(value="CIPHER_INTEGRITY", justification="required from SRTP specification")
  private static SrtpTransformBase selectTransform( byte @Nonnull [] masterKey, byte @Nonnull [] masterSalt, int authTagLength, int authKeyLength, boolean rtp ) throws Exception
  {
    // A fresh Cipher per base transform; it is reused both for key derivation and later by the
    // transform, so each transform owns its instance.
    @Nonnull
    Cipher ctr = Cipher.getInstance( "AES/CTR/NoPadding", cipherProvider );

    // Salt and encryption key both use the master key length or salt length, so the session key
    // has the same size as the master key.
    byte[] sessionSalt = SrtpKeyDerivation.deriveSalt( ctr, masterKey, masterSalt, rtp );
    byte[] sessionKey = SrtpKeyDerivation.deriveEncryptionKey( ctr, masterKey, masterSalt, rtp );
    SecretKeySpec cipherKeySpec = new SecretKeySpec( sessionKey, "AES" );

    byte[] authKey = SrtpKeyDerivation.deriveAuthKey( ctr, masterKey, masterSalt, authKeyLength, rtp );
    Mac mac = Mac.getInstance( "HmacSHA1", cipherProvider );
    mac.init( new SecretKeySpec( authKey, "HmacSHA1" ) );

    // RTP uses the rollover-tracking transform, while RTCP uses its own transform with an explicit
    // index.
    return rtp ? new SrtpRolloverTransform( ctr, mac, cipherKeySpec, sessionSalt, authTagLength) : new SrtcpTransform( ctr, mac, cipherKeySpec, sessionSalt, authTagLength );
  }

  /**
   * Verifies and decrypts an inbound packet.
   * <p>
   * Not thread safe.
   *
   * @param packet the packet
   *
   * @return true, if successful
   */
  public boolean unprotect( RtpRtcpPacket packet )
  {
    int ssrc = packet.getSsrc();
    // The SSRC is read before transformation, since the SSRC field stays in the clear in both RTP
    // and RTCP.
    return selectTransform( ssrc, true, packet.getType() ).unprotect( packet, ssrc );
  }

  /**
   * Encrypts and authentices an outbound packet.
   * <p>
   * Not thread safe.
   *
   * @param packet the input packet
   *
   * @return the output packet
   */
  @Nonnull
  public RtpRtcpPacket protect( @Nonnull RtpRtcpPacket packet )
  {
    int ssrc = packet.getSsrc();
    return selectTransform( ssrc, false, packet.getType() ).protect( packet, ssrc );
  }

  /**
   * Get the rollover counter for the given SSRC.
   * <p>
   * Not thread safe.
   *
   * @param ssrc the synchronization source
   *
   * @return the rollover counter at the time of the previous decrypted packet for the SSRC
   */
  public int getRolloverCounter( int ssrc )
  {
    // Only the RTP decryptors are consulted. Returns 0 for an SSRC that has not been decrypted yet
    // or that was removed.
    SrtpRolloverTransform transform = (SrtpRolloverTransform)rtpDecryptors.get( ssrc );
    return transform != null ? transform.getIndex() : 0;
  }

  /**
   * Creates the per-SSRC transform on first use. computeIfAbsent ensures concurrent first packets
   * for one SSRC share a single instance.
   */
  @Nonnull
  private SrtpTransformBase selectTransform( int ssrc, boolean decrypt, @Nonnull PacketType type )
  {
    if( type == PacketType.RTP )
    {
      return decrypt ? rtpDecryptors.computeIfAbsent( ssrc, i -> rtpDecryptTransform.derive( i ) ) : rtpEncryptors.computeIfAbsent( ssrc, i -> rtpEncryptTransform.derive( i ) );
    }
    else
    {
      // Every non-RTP type is treated as RTCP, so callers must pass only RTP or RTCP packets.
      return decrypt ? rtcpDecryptors.computeIfAbsent( ssrc, i -> rtcpDecryptTransform.derive( i ) ) : rtcpEncryptors.computeIfAbsent( ssrc, i -> rtcpEncryptTransform.derive( i ) );
    }
  }

  /**
   * Removes local stream resources.
   */
  public void removeStream( int ssrc )
  {
    // Removing the entry drops its rollover state. A later packet with the same SSRC starts again
    // from a fresh derived transform.
    rtpDecryptors.remove( ssrc );
    rtpEncryptors.remove( ssrc );
    rtcpDecryptors.remove( ssrc );
    rtcpEncryptors.remove( ssrc );
  }
}
