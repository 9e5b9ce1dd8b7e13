/*
 * Maps the DTLS-SRTP protection profile identifiers to the byte lengths of the master key, the
 * master salt, the authentication key and the RTP and RTCP tags. It also derives session keys from
 * a master key and salt by encrypting zero bytes with AES in counter mode. SrtpSession uses the
 * length methods to split the exported keying material, then calls the derive methods once per
 * context to build its ciphers and MACs.
 */
package com.inet.cowork.calls.server.sfu.dtls;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Parameters of the SRTP protection profiles and the SRTP key derivation.
 */
class SrtpProfile {

  /**
   * Shared logger that SrtpRocContext also uses to report packets that fail authentication.
   */
  static final Logger LOG = LogManager.getLogger( "CoWork SRTP" );

  static final int SRTP_AES128_CM_HMAC_SHA1_80 = 0x0001;
  static final int SRTP_AES128_CM_HMAC_SHA1_32 = 0x0002;

  static final int SRTP_NULL_HMAC_SHA1_80 = 0x0005;
  static final int SRTP_NULL_HMAC_SHA1_32 = 0x0006;

  static final int SRTP_AEAD_AES_128_GCM = 0x0007;
  static final int SRTP_AEAD_AES_256_GCM = 0x0008;

  /**
   * Master key length in bytes: 16 for the AES-128 profiles, 32 for AES-256 GCM and 0 for the NULL
   * cipher profiles. Any other identifier throws IllegalArgumentException with the identifier as
   * its message.
   */
  static int srtpKeyLength( int srtpProfile ) {
    switch( srtpProfile ) {
      case SRTP_AEAD_AES_128_GCM:
      case SRTP_AES128_CM_HMAC_SHA1_80:
      case SRTP_AES128_CM_HMAC_SHA1_32:
        return 128 / 8;
      case SRTP_AEAD_AES_256_GCM:
        return 256 / 8;
      case SRTP_NULL_HMAC_SHA1_80:
      case SRTP_NULL_HMAC_SHA1_32:
        return 0;
      default:
        throw new IllegalArgumentException( String.valueOf( srtpProfile ) );
    }
  }

  /**
   * Master salt length in bytes: 14 for the counter-mode profiles, 12 for both GCM profiles and 0
   * for the NULL profiles.
   */
  static int srtpSaltLength( int srtpProfile ) {
    switch( srtpProfile ) {
      case SRTP_AES128_CM_HMAC_SHA1_80:
      case SRTP_AES128_CM_HMAC_SHA1_32:
        return (112 / 8);
      case SRTP_AEAD_AES_128_GCM:
      case SRTP_AEAD_AES_256_GCM:
        return (96 / 8);
      case SRTP_NULL_HMAC_SHA1_80:
      case SRTP_NULL_HMAC_SHA1_32:
        return 0;
      default:
        throw new IllegalArgumentException( String.valueOf( srtpProfile ) );
    }
  }

  /**
   * HMAC-SHA1 key length in bytes: 20 for every HMAC profile and 0 for GCM. SrtpSession treats 0
   * as the signal to build a GCM cipher without a Mac.
   */
  static int authKeyLength( int srtpProfile ) {
    switch( srtpProfile ) {
      case SRTP_AEAD_AES_128_GCM:
      case SRTP_AEAD_AES_256_GCM:
        return 0;
      case SRTP_AES128_CM_HMAC_SHA1_80:
      case SRTP_AES128_CM_HMAC_SHA1_32:
      case SRTP_NULL_HMAC_SHA1_80:
      case SRTP_NULL_HMAC_SHA1_32:
        return 160 / 8;
      default:
        throw new IllegalArgumentException( String.valueOf( srtpProfile ) );
    }
  }

  /**
   * The RTCP tag is 10 bytes for every HMAC profile, including the _32 ones, so it can differ from
   * the RTP tag returned by authTagLength. GCM uses 16 bytes.
   */
  static int rtcpAuthTagLength( int srtpProfile ) {
    switch( srtpProfile ) {
      case SRTP_AEAD_AES_128_GCM:
      case SRTP_AEAD_AES_256_GCM:
        return 16;
      case SRTP_AES128_CM_HMAC_SHA1_80:
      case SRTP_AES128_CM_HMAC_SHA1_32:
      case SRTP_NULL_HMAC_SHA1_80:
      case SRTP_NULL_HMAC_SHA1_32:
        return 80 / 8;
      default:
        throw new IllegalArgumentException( String.valueOf( srtpProfile ) );
    }
  }

  /**
   * RTP tag length: 10 bytes for the _80 profiles, 4 bytes for the _32 profiles and 16 for GCM.
   */
  static int authTagLength( int srtpProfile ) {
    switch( srtpProfile ) {
      case SRTP_AEAD_AES_128_GCM:
      case SRTP_AEAD_AES_256_GCM:
        return 16;
      case SRTP_NULL_HMAC_SHA1_80:
      case SRTP_AES128_CM_HMAC_SHA1_80:
        return 80 / 8;
      case SRTP_NULL_HMAC_SHA1_32:
      case SRTP_AES128_CM_HMAC_SHA1_32:
        return 32 / 8;
      default:
        throw new IllegalArgumentException( String.valueOf( srtpProfile ) );
    }
  }

  /**
   * The output has the same length as the master salt, for example 14 bytes for AES128_CM. Label
   * 0x02 selects the RTP salt and 0x05 the RTCP salt.
   */
  static byte @Nonnull [] deriveSalt( @Nonnull Cipher aesCipher, byte @Nonnull [] key, byte @Nonnull [] salt, boolean rtp ) throws GeneralSecurityException {
    byte label = (byte)(rtp ? 0x02 : 0x05);
    return deriveKey( aesCipher, key, salt, salt.length, label );
  }

  /**
   * Produces authKeyLen bytes, which is 20 for the HMAC profiles. Label 0x01 is used for RTP and
   * 0x04 for RTCP.
   */
  static byte @Nonnull [] deriveAuthKey( @Nonnull Cipher aesCipher, byte @Nonnull [] key, byte @Nonnull [] salt, int authKeyLen, boolean rtp ) throws GeneralSecurityException {
    byte label = (byte)(rtp ? 0x01 : 0x04);
    return deriveKey( aesCipher, key, salt, authKeyLen, label );
  }

  /**
   * The output has the same length as the master key, so a 16-byte master key yields a 16-byte
   * session key. Label 0x00 is used for RTP and 0x03 for RTCP.
   */
  static byte @Nonnull [] deriveEncryptionKey( @Nonnull Cipher aesCipher, byte @Nonnull [] key, byte @Nonnull [] salt, boolean rtp ) throws GeneralSecurityException {
    byte label = (byte)(rtp ? 0x00 : 0x03);
    return deriveKey( aesCipher, key, salt, key.length, label );
  }

  @SuppressFBWarnings( value = "STATIC_IV", justification = "false positive" )
  private static byte @Nonnull [] deriveKey( @Nonnull Cipher aesCipher, byte @Nonnull [] key, byte @Nonnull [] salt, int keyLen, byte label ) throws GeneralSecurityException {
    // Starts out all zeros, so encrypting it in counter mode returns the raw keystream, which
    // becomes the derived key.
    byte[] cipherKey = new byte[keyLen];
    // The salt is padded with zero bytes to one AES block. With a 14-byte salt, the last two bytes
    // are zero, so the block counter starts at zero.
    byte[] iv = Arrays.copyOf( salt, 16 );
    // XORing the label into byte 7 gives each label a different counter block, so the six derived
    // values differ even though they share one master key and salt.
    iv[7] = (byte)(iv[7] ^ label);
    // The cipher is reinitialized on every call, which lets one instance serve the salt,
    // encryption key and authentication key derivations in turn.
    aesCipher.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "AES" ), new IvParameterSpec( iv ) );
    // Encrypts in place: the zero input is overwritten with keystream bytes.
    aesCipher.doFinal( cipherKey, 0, cipherKey.length, cipherKey );
    return cipherKey;
  }


}
