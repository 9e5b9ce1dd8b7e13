package com.inet.cowork.calls.server.sfu.dtls;

import com.inet.cowork.calls.server.sfu.packets.Packet;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements a packet transformer that transforms outgoing RTP packets into SRTP packets and incoming SRTP packets into RTP
 * packets.
 */
class SrtpSenderTransform extends SrtpTransform {

  /**
   * A 31-bit counter carried in the packet, not the RTP sequence number.
   */
  private int sequenceNumber = 0;

  SrtpSenderTransform(@Nonnull Cipher cipher, //
      @Nonnull Mac mac, //
      @Nonnull SecretKeySpec key, //
      byte @Nonnull [] salt, //
      int authTagLength) {
    super(cipher, mac, key, salt, authTagLength);
  }

  @Override
  @Nonnull SrtpTransform copy(int ssrc) {
    // The copy shares the cipher, mac and lock but starts its counter again at zero.
    return new SrtpSenderTransform(cipher, mac, key, salt, authTagLength);
  }

  @Override
  boolean unprotect(@Nonnull Packet packet, int ssrc) {
    int index;

    // read the index that precedes the auth tag
    index = packet.readIntAt(packet.getLength() - 4 - authTagLength);

    synchronized (cipher) {
      if (!verifyAuthTag(packet, index, true)) {
        return false;
      }

      // The high bit is a marker set by protect and is masked off before building the iv.
      long packetIndex = index & 0x7fffffff;
      encryptPayload(packet, ssrc, packetIndex);
    }
    return true;
  }

  @Override
  @Nonnull
  Packet protect(@Nonnull Packet packet, int ssrc) {
    Packet copy = Packet.POOL.get();
    copy.copyFrom(packet);

    synchronized (cipher) {
      // the index with the high bit set is written before the tag
      int seqNum = sequenceNumber | 0x80000000;

      // encrypt payload
      encryptPayload(copy, ssrc, sequenceNumber);

      // Write the authentication tag.
      appendAuthTag(copy, seqNum, true);

      // Increment the sequence number for in srtp
      sequenceNumber = (sequenceNumber + 1) & 0x7fffffff;
    }
    return copy;
  }
}
