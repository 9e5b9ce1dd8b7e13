package com.inet.cowork.calls.server.sfu.dtls;

import com.inet.cowork.calls.server.sfu.packets.RtpRtcpPacket;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SRTCP transform task. This instance is thread safe.
 */
class SrtcpTransform extends SrtpTransformBase {

  /**
   * The send index for encode operations. The SRTCP only needs a counter for the packet count and ignore all the other
   * fields.
   */
  private int sendIndex = 0;

  /**
   * Constructor for the SRTCP transformer.
   *
   * @param cipher the already initialized cipher object
   * @param mac the already initialized mac object
   * @param key the already prepared key spec
   * @param salt the already initialized salt
   * @param authTagLength the authentications tag length in byte
   */
  SrtcpTransform(@Nonnull Cipher cipher, @Nonnull Mac mac, @Nonnull SecretKeySpec key, byte @Nonnull [] salt,
      int authTagLength) {
    super(cipher, mac, key, salt, authTagLength);
  }

  @Override
  @Nonnull
  SrtpTransformBase derive(int ssrc) {
    // Derived copies share the base's cipher, mac and keys. Each starts its own send index at 0,
    // and the ssrc is unused.
    return new SrtcpTransform(cipher, mac, key, salt, this.authTagLength);
  }

  @Override
  boolean unprotect(@Nonnull RtpRtcpPacket packet, int ssrc) {
    // The word before the auth tag holds the SRTCP index, with its top bit flagging encryption.
    int index = packet.readInt(packet.getLength() - 4 - authTagLength);
    // Locking the shared cipher serializes every transform derived from one base.
    synchronized(cipher) {
      if( !verifyAuthTag(packet, index, true) ) {
        return false;
      }
      // Decryption uses the index without that flag bit.
      encryptPayload(packet, ssrc, index & 0x7fff_ffff);
      return true;
    }
  }

  @Override
  @Nonnull
  RtpRtcpPacket protect(@Nonnull RtpRtcpPacket packet, int ssrc) {
    RtpRtcpPacket copy = RtpRtcpPacket.threadLocalPacket.get();
    copy.copyFrom(packet);
    synchronized(cipher) {
      int index = 0x8000_0000 | sendIndex;
      encryptPayload(copy, ssrc, sendIndex);
      appendAuthTag(copy, index, true);
      // Wraps within 31 bits, so 0x7fff_ffff is followed by 0.
      sendIndex = (sendIndex + 1) & 0x7fff_ffff;
    }
    return copy;
  }
}
