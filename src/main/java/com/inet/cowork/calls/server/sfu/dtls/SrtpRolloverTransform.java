package com.inet.cowork.calls.server.sfu.dtls;

import com.inet.cowork.calls.server.sfu.packets.RtpRtcpPacket;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SRTP transform task with ROC and sequence number. This instance is thread safe.
 */
class SrtpRolloverTransform extends SrtpTransformBase {

  /** In the Encryption this is SSRC Rollover Counter in the decryption the 32 bit ROC. */
  private int rolloverCounter;

  /** In the Encryption this is SSRC sequence number in the decryption sequence number. */
  private int highestSeqNum = -1;

  /**
   * Constructor for the rollover transformer.
   *
   * @param cipher the already initialized cipher object
   * @param mac the already initialized mac object
   * @param key the already prepared key spec
   * @param salt the already initialized salt
   * @param authTagLength the authentications tag length in byte
   */
  SrtpRolloverTransform(@Nonnull Cipher cipher, @Nonnull Mac mac, @Nonnull SecretKeySpec key, byte @Nonnull [] salt,
      int authTagLength) {
    super(cipher, mac, key, salt, authTagLength);
  }

  @Override
  @Nonnull
  SrtpTransformBase derive(int ssrc) {
    // The new instance shares cipher, mac, key and salt, but starts with rolloverCounter 0 and no
    // sequence number. The ssrc argument is not stored.
    return new SrtpRolloverTransform(cipher, mac, key, salt, this.authTagLength);
  }

  @Override
  boolean unprotect(@Nonnull RtpRtcpPacket packet, int ssrc) {
    int seqNum = packet.getSequenceNumber();

    // The cipher is shared by all derived instances, so the lock on it also guards the shared mac
    // and this instance's counters.
    synchronized(cipher) {

      // initial sequence number
      if( highestSeqNum < 0 ) {
        highestSeqNum = seqNum;
      }

      int roc = estimateRoc(seqNum);
      boolean updateRocIfAuthOk = true;

      if( !verifyAuthTag(packet, roc, false) ) {
        int origRoc = roc;
        if( verifyAuthTag(packet, roc + 1, false) ) {
          updateRocIfAuthOk = false;
          roc++;
        } else if( verifyAuthTag(packet, roc - 1, false) ) {
          updateRocIfAuthOk = false;
          roc--;
        } else {
          SrtpKeyDerivation.log
              .error("Packet validate error. seqnum: " + seqNum + ", s_l: " + highestSeqNum + ", roc: " + roc);
          return false;
        }
        SrtpKeyDerivation.log.warn("Packet validate problem. seqnum: " + seqNum + ", s_l: " + highestSeqNum + ", roc: "
            + roc + ", orig roc: " + origRoc);
      }

      // The 48-bit packet index is ROC << 16 | seq. For example, roc 2 with seq 7 gives 131079.
      encryptPayload(packet, ssrc, ((long)roc << 16) | seqNum);

      // update the state
      if( updateRocIfAuthOk ) {
        updateState(seqNum, roc);
      }
      return true;
    }
  }

  @Override
  @Nonnull
  RtpRtcpPacket protect(@Nonnull RtpRtcpPacket packet, int ssrc) {
    int seqNum = packet.getSequenceNumber();
    // Encryption happens on this copy, so the caller's packet keeps its plaintext.
    RtpRtcpPacket copy = RtpRtcpPacket.threadLocalPacket.get();
    copy.copyFrom(packet);
    synchronized(cipher) {
      if( highestSeqNum < 0 ) {
        highestSeqNum = seqNum;
      }
      int roc = estimateRoc(seqNum);
      encryptPayload(copy, ssrc, ((long)roc << 16) | seqNum);
      appendAuthTag(copy, roc, false);
      updateState(seqNum, roc);
    }
    return copy;
  }

  private int estimateRoc(int seqNum) {
    int roc;
    if( highestSeqNum < 0x8000 ) {
      // For example, s_l=100 and seqNum=40000 differ by 39900, which exceeds 0x8000, so the packet
      // is treated as coming from before the last wrap.
      if( seqNum - highestSeqNum > 0x8000 ) {
        roc = rolloverCounter - 1;
      } else {
        roc = rolloverCounter;
      }
    } else {
      if( highestSeqNum - 0x8000 > seqNum ) {
        roc = rolloverCounter + 1;
      } else {
        roc = rolloverCounter;
      }
    }
    return roc;
  }

  private void updateState(int seqNum, int roc) {
    long oldIndex = ((long)rolloverCounter << 16) | highestSeqNum;
    long newIndex = ((long)roc << 16) | seqNum;
    // An equal index still passes, so a repeated packet stores the same state again.
    if( newIndex < oldIndex ) {
      return;
    }
    highestSeqNum = seqNum;
    rolloverCounter = roc;
  }

  /**
   * Returns the ssrc_rollover_counter index for the stream.
   *
   * @return the ssrc_rollover_counter
   */
  public int getIndex() {
    // The int shift reaches the sign bit for a rolloverCounter of 32768 or more, and the result is
    // then negative.
    return (rolloverCounter << 16) | highestSeqNum;
  }
}
