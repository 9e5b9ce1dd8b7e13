package com.inet.cowork.calls.server.sfu.dtls;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Lengths per DTLS-SRTP protection profile id and session key derivation per RFC 3711; unsupported
 * ids throw IllegalArgumentException.
 */
class SrtpKeyDerivation
{
  static final Logger log = LogManager.getLogger( "CoWork SRTP" );

  static int getKeyLength( int srtpProfileId )
  {
    switch( srtpProfileId )
    {
      // Profiles 5 and 6 export no key or salt bytes here, so the keying material consists of zero
      // bytes for them.
      case 5:
      case 6:
        return 0;

      case 1:
      case 2:
        return 16;

      default:
        throw new IllegalArgumentException( String.valueOf( srtpProfileId ) );
    }
  }

  static int getSaltLength( int srtpProfileId )
  {
    switch( srtpProfileId )
    {
      case 5:
      case 6:
        return 0;

      case 1:
      case 2:
        return 14;

      default:
        throw new IllegalArgumentException( String.valueOf( srtpProfileId ) );
    }
  }

  /**
   * Get the length of the authentication key.
   *
   * @param srtpProfileId the SRTP protection profile
   *
   * @return the length in bytes.
   */
  static int getAuthKeyLength( int srtpProfileId )
  {
    switch( srtpProfileId )
    {
      case 5:
      case 6:
      case 1:
      case 2:
        // HMAC-SHA1 keys are 20 bytes for every supported profile.
        return 20;

      default:
        throw new IllegalArgumentException( String.valueOf( srtpProfileId ) );
    }
  }

  /**
   * Get the authentication tag length for RTCP packets.
   * <p>
   * See RFC 3711, 3.1: "All SRTP or SRTCP packets have a fixed-size authentication tag at the end of the packet."
   * <p>
   * See also RFC 5764, 4.1.2, crypto_suite=SRTP_AES128_CM_HMAC_SHA1_80 "NORMATIVE: The authentication tag length MUST be
   * 80 bits". crypto_suite=SRTP_AES128_CM_HMAC_SHA1_32 "NORMATIVE: Per [TURN-DTLS], the SRTP authentication tag is 32
   * bits in length when this cipher is in use."
   *
   * @param srtpProfileId the SRTP protection profile
   *
   * @return the length in bytes.
   */
  static int getRtcpAuthTagLength( int srtpProfileId )
  {
    switch( srtpProfileId )
    {
      case 5:
      case 6:
      case 1:
      case 2:
        // RTCP always uses a 10-byte tag, even for profiles whose RTP tag is 4 bytes.
        return 10;

      default:
        throw new IllegalArgumentException( String.valueOf( srtpProfileId ) );
    }
  }

  /**
   * Get the authentication tag length for RTP packets.
   * <p>
   * See RFC 3711, 3.1: "All SRTP or SRTCP packets have a fixed-size authentication tag at the end of the packet."
   * <p>
   * See also RFC 5764, 4.1.2, crypto_suite=SRTP_AES128_CM_HMAC_SHA1_80 "NORMATIVE: The authentication tag length MUST be
   * 80 bits". crypto_suite=SRTP_AES128_CM_HMAC_SHA1_32 "NORMATIVE: Per [TURN-DTLS], the SRTP authentication tag is 32
   * bits in length when this cipher is in use."
   *
   * @param srtpProfileId the SRTP protection profile
   *
   * @return the length in bytes.
   */
  static int getRtpAuthTagLength( int srtpProfileId )
  {
    switch( srtpProfileId )
    {
      case 1:
      case 5:
        return 10;

      case 2:
      case 6:
        // RFC 5764, 4.1.2.
        return 4;

      default:
        throw new IllegalArgumentException( String.valueOf( srtpProfileId ) );
    }
  }

  /**
   * Derive the session salt.
   * <p>
   * See RFC 3711, 4.3.1, "Key Derivation".
   *
   * @return the salt
   * @throws GeneralSecurityException if the cipher fails
   */
  static byte @Nonnull [] deriveSalt( @Nonnull Cipher cipher, byte @Nonnull [] masterKey, byte @Nonnull [] masterSalt, boolean rtp ) throws GeneralSecurityException
  {
    // Labels follow RFC 3711: 0x00, 0x01 and 0x02 are the RTP key, auth key and salt; 0x03, 0x04
    // and 0x05 are the RTCP counterparts.
    return deriveBytes( cipher, masterKey, masterSalt, masterSalt.length, rtp ? (byte)0x02 : (byte)0x05 );
  }

  /**
   * Derive the authentication key.
   * <p>
   * See RFC 3711, 4.3.1, "Key Derivation".
   *
   * @return the authentication key
   * @throws GeneralSecurityException if the cipher fails
   */
  static byte @Nonnull [] deriveAuthKey( @Nonnull Cipher cipher, byte @Nonnull [] masterKey, byte @Nonnull [] masterSalt, int length, boolean rtp ) throws GeneralSecurityException
  {
    return deriveBytes( cipher, masterKey, masterSalt, length, rtp ? (byte)0x01 : (byte)0x04 );
  }

  /**
   * Derive the encryption key.
   * <p>
   * See RFC 3711, 4.3.1, "Key Derivation".
   *
   * @return the encryption key
   * @throws GeneralSecurityException if the cipher fails
   */
  static byte @Nonnull [] deriveEncryptionKey( @Nonnull Cipher cipher, byte @Nonnull [] masterKey, byte @Nonnull [] masterSalt, boolean rtp ) throws GeneralSecurityException
  {
    return deriveBytes( cipher, masterKey, masterSalt, masterKey.length, rtp ? (byte)0x00 : (byte)0x03 );
  }

  /**
   * Key derivation rate is taken as zero, so the key id is just the label XORed into byte 7 of the
   * salt padded to 16 bytes. The IV varies with salt and label, so it is not fixed.
   */
  @SuppressWarnings("resource")
  @SuppressFBWarnings(value="STATIC_IV", justification="false positive")
  private static byte @Nonnull [] deriveBytes( @Nonnull Cipher cipher, byte @Nonnull [] masterKey, byte @Nonnull [] masterSalt, int lengthInByte, byte label ) throws GeneralSecurityException
  {
    byte[] dest = new byte[lengthInByte];

    // construct the encrypted data
    byte[] x = Arrays.copyOf( masterSalt, 16 );

    // Byte 7 is the last byte of the salt that is XORed with the label in a 14-byte salt; the two
    // trailing zero bytes form the CTR block counter.
    x[7] ^= label;

    Key key = new SecretKeySpec( masterKey, "AES" );
    // Reinitialising the shared cipher here overwrites any earlier state, so derivation must
    // finish before the cipher is used elsewhere.
    cipher.init( Cipher.ENCRYPT_MODE, key, new IvParameterSpec( x ) );

    // generate the key and read in the stream
    cipher.doFinal( dest, 0, dest.length, dest, 0 );

    return dest;
  }
}
