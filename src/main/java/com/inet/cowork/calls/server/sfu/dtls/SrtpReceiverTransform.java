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
class SrtpReceiverTransform extends SrtpTransform {

  /**
   * A value of -1 means no packet has been seen; the first packet sets it.
   */
  private int              highestSeqNum = -1;

  private int              roc;

  SrtpReceiverTransform(@Nonnull Cipher cipher, //
      @Nonnull Mac mac, //
      @Nonnull SecretKeySpec key, //
      byte @Nonnull [] salt, //
      int authTagLength) {
    super(cipher, mac, key, salt, authTagLength);
  }

  @Override
  @Nonnull SrtpTransform copy(int ssrc) {
    return new SrtpReceiverTransform(cipher, mac, key, salt, authTagLength);
  }

  @Override
  boolean unprotect(@Nonnull Packet packet, int ssrc) {
    int seqNum = packet.getSequenceNumber();

    synchronized (cipher) {
      if (highestSeqNum < 0) {
        highestSeqNum = seqNum;
      }

      // The returned value is the candidate ROC, not the full index.
      int guessedRoc = estimateRoc(seqNum);
      boolean updateIndex = true;

      if (!verifyAuthTag(packet, guessedRoc, false)) {
        // try the neighbouring ROC values
        int origRoc = guessedRoc;
        // Trying ROC+1 and ROC-1 handles wraps that were estimated wrongly; such guesses do not
        // update the state.
        if (verifyAuthTag(packet, guessedRoc + 1, false)) {
          guessedRoc++;
          updateIndex = false;
        } else if (verifyAuthTag(packet, guessedRoc - 1, false)) {
          guessedRoc--;
          updateIndex = false;
        } else {
          SrtpCrypto.LOG.error("Packet validate error. seqnum: " + seqNum + ", s_l: " + highestSeqNum + ", roc: " + guessedRoc);
          return false;
        }
        SrtpCrypto.LOG.warn("Packet validate problem. seqnum: " + seqNum + ", s_l: " + highestSeqNum + ", roc: " + guessedRoc + ", orig roc: " + origRoc);
      }

      // decrypt payload
      long packetIndex = (((long)guessedRoc) << 16) | seqNum;
      encryptPayload(packet, ssrc, packetIndex);

      // this packet was good, use it to update our ROC and s_l
      if (updateIndex)
        updateState(seqNum, guessedRoc);
    }

    return true;
  }

  @Override
  @Nonnull Packet protect(@Nonnull Packet packet, int ssrc) {
    int seqNum = packet.getSequenceNumber();
    Packet copy = Packet.POOL.get();
    copy.copyFrom(packet);

    synchronized (cipher) {
      if (highestSeqNum < 0) {
        highestSeqNum = seqNum;
      }

      // Encrypt the packet
      int index = estimateRoc(seqNum);

      long packetIndex = (((long)index) << 16) | seqNum;
      encryptPayload(copy, ssrc, packetIndex);

      // Write the authentication tag.
      appendAuthTag(copy, index, false);

      updateState(seqNum, index);
    }
    return copy;
  }

  /**
   * Estimates the rollover counter (ROC) for a sequence number based on the highest seen sequence number s_l.
   *
   * @param n sequence number
   * @return new candidate v
   */
  private int estimateRoc(int n) {
    int v;
    if (highestSeqNum < 0x8000) {// less than half
      // With s_l low, a sequence number more than 0x8000 above it is taken as a late packet from
      // before the wrap, e.g. s_l=10, n=65000 gives roc-1.
      if ((n - highestSeqNum) > 0x8000) {
        v = roc - 1;
      } else {
        v = roc;
      }
    } else {
      // With s_l high, a sequence number more than 0x8000 below it is taken as a wrap, e.g.
      // s_l=65000, n=10 gives roc+1.
      if ((highestSeqNum - 0x8000) > n) {
        v = roc + 1;
      } else {
        v = roc;
      }
    }
    return v;
  }

  /**
   * updates the ROC and highest seen SRTP sequence number if needed
   *
   * @param seqNum the sequence number of the accepted packet
   * @param guessedROC the ROC value as it was guessed
   */
  private void updateState(int seqNum, int guessedROC) {
    // if our (guessed) ROC is less than the local one - we don't care.
    long localIndex = (((long)roc) << 16) | highestSeqNum;
    long guessedIndex = (((long)guessedROC) << 16) | seqNum;

    // Older or reordered packets do not move the state backwards.
    if (guessedIndex < localIndex) {
      return;
    }

    highestSeqNum = seqNum;
    roc = guessedROC;
  }

  public int getIndex() {
    // For a ROC of 32768 or more the shift reaches the sign bit and the result is negative.
    return (roc << 16) | highestSeqNum;
  }
}
