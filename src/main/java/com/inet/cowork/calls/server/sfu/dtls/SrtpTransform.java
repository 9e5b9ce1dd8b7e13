package com.inet.cowork.calls.server.sfu.dtls;

import com.inet.cowork.calls.server.sfu.packets.Packet;
import com.inet.error.ErrorCode;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements a packet transformer that transforms outgoing RTP packets into SRTP packets and incoming SRTP packets into RTP
 * packets.
 */
abstract class SrtpTransform {

  /**
   * Cipher and Mac are stateful and shared with copies; subclasses use the cipher as the lock
   * around every operation on them.
   */
  @Nonnull
  final Cipher           cipher;

  @Nonnull
  final Mac              mac;

  @Nonnull
  final SecretKeySpec    key;

  final byte @Nonnull [] salt;

  final int              authTagLength;

  /** used for operations with the aes cipher */
  private final byte[]   iv         = new byte[16];

  /** used for operations with the sha1 mac */
  private final byte @Nonnull [] authBuffer = new byte[20];

  /**
   * The salt must hold at least 14 bytes, because encryptPayload reads salt[0..13].
   */
  SrtpTransform(@Nonnull Cipher cipher, @Nonnull Mac mac, @Nonnull SecretKeySpec key, byte @Nonnull [] salt, int authTagLength) {
    this.cipher = cipher;
    this.mac = mac;
    this.key = key;
    this.salt = salt;
    this.authTagLength = authTagLength;
  }

  abstract @Nonnull SrtpTransform copy(int ssrc);

  abstract boolean unprotect(@Nonnull Packet packet, int ssrc);

  /**
   * Creates an encrypted copy of the packet with the auth tag appended.<br>
   */
  abstract @Nonnull Packet protect(@Nonnull Packet packet, int ssrc);

  boolean verifyAuthTag(@Nonnull Packet packet, int index, boolean indexInPacket) {
    try {
      byte[] data = packet.getData();
      // The auth tag occupies the last authTagLength bytes; everything before it is authenticated.
      int offset = packet.getLength() - authTagLength;
      mac.update(data, 0, offset);
      int len = offset;

      byte[] authBuffer = this.authBuffer;
      if (!indexInPacket) {
        Packet.writeInt(authBuffer, 0, index);
        mac.update(authBuffer, 0, 4);
      } else {// no need to add index
        // When the 4-byte index travels in the packet, it is already covered by the MAC and is
        // stripped together with the tag.
        len -= 4;
      }

      // The MAC result is written into the 20-byte buffer; only the first authTagLength bytes are
      // compared.
      mac.doFinal(authBuffer, 0);
      int diff = 0;
      for (int i = 0; i < authTagLength; i++) {
        diff |= authBuffer[i] ^ data[offset + i];
      }
      if (diff != 0) {
        return false;
      }
      // The length is shortened only after the tag matches, so a failed check leaves the packet
      // unchanged.
      packet.setLength(len);
      return true;
    } catch (Exception e) {
      SrtpCrypto.LOG.error(e);
      return false;
    }
  }

  /**
   * Encrypts the payload in place; the IV is built from the salt, the SSRC and the packet index.
   */
  @SuppressFBWarnings(value = "STATIC_IV", justification = "false positive")
  void encryptPayload(@Nonnull Packet packet, int ssrc, long index) {
    // The first 4 octets are taken from the salt.
    byte[] iv = this.iv;
    byte[] salt = this.salt;
    iv[0] = salt[0];
    iv[1] = salt[1];
    iv[2] = salt[2];
    iv[3] = salt[3];

    // The 4 octets of the SSRC are XORed with the salt into octets 4-7
    for (int i = 4; i < 8; i++) {
      // Byte i takes SSRC bits from high to low: i=4 gives bits 24-31 and i=7 gives bits 0-7.
      iv[i] = (byte)((0xff & (ssrc >> (7 - i) * 8)) ^ salt[i]);
    }

    // The packet index is XORed with the salt into octets 8-13
    for (int i = 8; i < 14; i++) {
      // Only the low 48 bits of the index are used; bytes 14-15 of the iv remain zero, serving as
      // the block counter.
      iv[i] = (byte)(0xff & ((byte)(index >> (13 - i) * 8) ^ salt[i]));
    }
    byte[] buf = packet.getData();
    int off = packet.getPayloadOffset(), len = packet.getLength() - off;
    try {
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      // Encryption runs in place over the payload; the counter mode transform is symmetric, so the
      // same call also decrypts.
      cipher.doFinal(buf, off, len, buf, off);
    } catch (Exception e) {
      SrtpCrypto.LOG.error(e);
      throw (RuntimeException)ErrorCode.throwAny(e);
    }
  }

  void appendAuthTag(@Nonnull Packet packet, int index, boolean indexInPacket) {
    try {
      int offset, len;
      byte[] data = packet.getData();
      offset = len = packet.getLength();

      // The index is written past the current length, so the data buffer must have room for 4
      // extra bytes plus the tag.
      Packet.writeInt(data, len, index);
      len += 4;

      mac.update(data, 0, len);
      // With indexInPacket the tag follows the index; otherwise the tag overwrites the index,
      // which is authenticated but not sent.
      if (indexInPacket) {// keep the index in the packet
        offset = len;
      }
      mac.doFinal(data, offset);

      // Set the new length of the packet.
      packet.getDatagramPacket().setLength(offset + authTagLength);
    } catch (Exception e) {
      throw (RuntimeException)ErrorCode.throwAny(e);
    }
  }
}
