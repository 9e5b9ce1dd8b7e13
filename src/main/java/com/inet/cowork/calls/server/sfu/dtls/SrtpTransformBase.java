package com.inet.cowork.calls.server.sfu.dtls;

import com.inet.cowork.calls.server.sfu.packets.RtpRtcpPacket;
import com.inet.error.ErrorCode;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An abstract base class for {@link SrtpRolloverTransform} and {@link SrtcpTransform}.
 */
abstract class SrtpTransformBase {

  /**
   * The cipher is shared with every instance made by derive, and the subclasses lock on it around
   * every use of cipher and mac.
   */
  @Nonnull
  final Cipher cipher;

  @Nonnull
  final Mac mac;

  @Nonnull
  final SecretKeySpec key;

  final byte @Nonnull [] salt;

  final int authTagLength;

  /**
   * Reused on every call. Bytes 14 and 15 are never written, so they stay zero and serve as the
   * block counter.
   */
  private final byte[] iv = new byte[16];

  /**
   * Holds the full 20-byte MAC result, so authTagLength must not exceed 20.
   */
  private final byte @Nonnull [] macBuffer = new byte[20];

  /**
   * Constructor for the base class.
   *
   * @param cipher the already initialized cipher object
   * @param mac the already initialized mac object
   * @param key the already prepared key spec
   * @param salt the already initialized salt
   * @param authTagLength the authentications tag length in byte
   */
  SrtpTransformBase(@Nonnull Cipher cipher, @Nonnull Mac mac, @Nonnull SecretKeySpec key, byte @Nonnull [] salt,
      int authTagLength) {
    this.cipher = cipher;
    this.mac = mac;
    this.key = key;
    this.salt = salt;
    this.authTagLength = authTagLength;
  }

  /**
   * Create a new transformer object with the same cipher, mac, key, salt and authTagLength, but with its own counter
   * state.
   *
   * @param ssrc the SSRC the new transformer is used for; the authTagLength of this transformer is kept
   * @return new {@link SrtpTransformBase}
   */
  @Nonnull
  abstract SrtpTransformBase derive(int ssrc);

  /**
   * Verifies the authentication field of the packet and decrypt the packet.
   *
   * @param packet the packet
   * @param rolloverOrSsrc prefix data dependent on the type
   * @return true if the authTag was verified and the payload was decrypted
   */
  abstract boolean unprotect(@Nonnull RtpRtcpPacket packet, int rolloverOrSsrc);

  /**
   * Encrypts the packet and add a authentication field.
   *
   * @param packet the packet
   * @param rolloverOrSsrc prefix data dependent on the type
   * @return the encrypted packet of the given packet.
   */
  @Nonnull
  abstract RtpRtcpPacket protect(@Nonnull RtpRtcpPacket packet, int rolloverOrSsrc);

  /**
   * When appendIndex is true, the 4-byte index sits in the authenticated data and is stripped
   * together with the tag, and rollover is ignored.
   */
  boolean verifyAuthTag(@Nonnull RtpRtcpPacket packet, int rollover, boolean appendIndex) {
    try {
      byte[] buffer = packet.getBuffer();
      int authStart = packet.getLength() - authTagLength;
      mac.update(buffer, 0, authStart);
      int newLength;
      if( appendIndex ) {
        // the E flag and SRTCP index are authenticated and removed from the packet
        newLength = authStart - 4;
      }
      else {
        RtpRtcpPacket.writeInt32(macBuffer, 0, rollover);
        // hash the rollover (Roll-over Counter)
        mac.update(macBuffer, 0, 4);
        newLength = authStart;
      }
      // Mac.doFinal also resets the Mac, so the next packet starts with fresh MAC input.
      mac.doFinal(macBuffer, 0);
      // Differences are accumulated over all bytes, so the time taken does not depend on the
      // position of a mismatch.
      int diff = 0;
      for( int i = 0; i < authTagLength; i++ ) {
        diff |= macBuffer[i] ^ buffer[authStart + i];
      }
      if( diff != 0 ) {
        return false;
      }
      // The length changes only after a match, so a failed check leaves the packet unchanged for a
      // retry with another ROC.
      packet.setLength(newLength);
      return true;
    } catch (Exception e) {
      SrtpKeyDerivation.log.error(e);
    }
    return false;
  }

  @SuppressFBWarnings(value = "STATIC_IV", justification = "false positive")
  void encryptPayload(@Nonnull RtpRtcpPacket packet, int ssrc, long rolloverAndSeq) {
    // create the counter iv
    byte[] iv = this.iv;
    iv[0] = salt[0];
    iv[1] = salt[1];
    iv[2] = salt[2];
    iv[3] = salt[3];
    for( int i = 4; i < 8; i++ ) {
      // Here & binds tighter than ^, so the SSRC byte is masked before the XOR with the salt. For
      // example, ssrc 0x11223344 at i=4 gives 0x11 ^ salt[4].
      iv[i] = (byte)((ssrc >> ((7 - i) * 8)) & 0xff ^ salt[i]);
    }
    for( int i = 8; i < 14; i++ ) {
      // Only the low 48 bits of rolloverAndSeq reach the IV.
      iv[i] = (byte)((rolloverAndSeq >> ((13 - i) * 8)) & 0xff ^ salt[i]);
    }

    // the encryption starts after the header
    byte[] buffer = packet.getBuffer();
    // Encryption starts after the header, so the header stays in plain text.
    int dataOffset = packet.getHeaderLength();
    int dataLength = packet.getLength() - dataOffset;
    try {
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      cipher.doFinal(buffer, dataOffset, dataLength, buffer, dataOffset);
    } catch (Exception e) {
      SrtpKeyDerivation.log.error(e);
      throw ErrorCode.throwAny(e);
    }
  }

  void appendAuthTag(@Nonnull RtpRtcpPacket packet, int rollover, boolean appendIndex) {
    try {
      // write the rollover behind the data
      byte[] buffer = packet.getBuffer();
      int authStart = packet.getLength();
      // The buffer needs room for 4 bytes plus authTagLength bytes beyond the current length.
      RtpRtcpPacket.writeInt32(buffer, authStart, rollover);

      // hash the rollover (Roll-over Counter)
      mac.update(buffer, 0, authStart + 4);
      if( appendIndex ) {
        authStart += 4; // the index stays in the packet, otherwise the tag overwrites the rollover
      }
      mac.doFinal(buffer, authStart);

      // increase the length for the auth tag
      packet.getDatagram().setLength(authStart + authTagLength);
    } catch (Exception e) {
      throw ErrorCode.throwAny(e);
    }
  }
}
