/*
 * Keeps, for one SRTP stream, the rollover counter and the highest sequence number seen, and
 * combines them into the 48-bit packet index (roc << 16 | seq). unprotect uses that index to
 * authenticate and decrypt, and protect uses it to encrypt and tag. All state changes happen while
 * holding the lock on the cipher, which is shared with every context derived from the same base.
 * derive returns a fresh context with the same keys but with the counters reset.
 */
package com.inet.cowork.calls.server.sfu.dtls;

import com.inet.cowork.calls.server.sfu.packets.MediaPacket;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SRTP context that estimates the rollover counter so that lost or reordered packets can still be processed.
 */
class SrtpRocContext extends SrtpTransformBase {

  /**
   * Number of times the 16-bit sequence number has wrapped; it is the upper part of the packet
   * index.
   */
  private int rolloverCount;

  /**
   * -1 until the first packet arrives; the first protect or unprotect call takes that packet's
   * sequence number as the starting point.
   */
  private int highestSeq = -1;


  SrtpRocContext( @Nonnull Cipher cipher, @Nullable Mac mac, @Nonnull SecretKeySpec key, byte @Nonnull [] salt, int tagLength ) {
    super( cipher, mac, key, salt, tagLength );
  }

  @Nonnull
  @Override
  SrtpTransformBase derive( int ssrc ) {
    // The new context reuses the same cipher, mac, key and salt objects, so contexts for different
    // SSRCs of one base all lock the same cipher.
    return new SrtpRocContext( cipher, mac, key, salt, tagLength );
  }

  @Override
  boolean unprotect( @Nonnull MediaPacket packet, int ssrc ) {
    int seqnum = packet.getSequenceNumber();

    // The cipher is reinitialized for every packet and shared among the derived contexts, so
    // decryption and the counter updates must not interleave with other threads.
    synchronized( cipher ) {
      if( highestSeq < 0 ) {
        highestSeq = seqnum;
      }

      int roc = estimateRoc( seqnum );
      // Example: roc 1 and seqnum 5 give index 0x10005, which is 65541.
      long index = ((long)roc << 16) | seqnum;
      if( usesAead() ) {
        // GCM verifies and decrypts in one step, and the stored index only advances when the tag
        // is valid.
        if( processGcm( Cipher.DECRYPT_MODE, packet, ssrc, index, false ) ) {
          // AEAD ok
          updateIndex( seqnum, roc );
          return true;
        }
        SrtpProfile.LOG.error( "AEAD packet validate error. seqnum: " + seqnum + ", s_l: " + highestSeq + ", roc: " + roc );
        return false;
      }

      // packet can be out of order e.g. 65534, 1, 0
      // reversing of roc is also possible
      boolean rocValidate = true;
      // When the tag fails with the estimated roc, the neighbouring values roc + 1 and roc - 1 are
      // tried. This accepts a packet whose rollover was guessed wrongly near a wrap.
      if( !verifyTag( packet, roc, false ) ) {
        int orgRoc = roc;
        if( verifyTag( packet, roc + 1, false ) ) {
          roc++;
          // A packet accepted only with a corrected roc is decrypted, but it does not move the
          // stored counters.
          rocValidate = false;
        } else if( verifyTag( packet, roc - 1, false ) ) {
          roc--;
          rocValidate = false;
        } else {
          SrtpProfile.LOG.error( "Packet validate error. seqnum: " + seqnum + ", s_l: " + highestSeq + ", roc: " + roc );
          return false;
        }
        SrtpProfile.LOG.warn( "Packet validate problem. seqnum: " + seqnum + ", s_l: " + highestSeq + ", roc: " + roc + ", orig roc: " + orgRoc );
        index = ((long)roc << 16) | seqnum;
      }

      // decrypt the payload
      encryptPayload( packet, ssrc, index );
      if( rocValidate ) {
        updateIndex( seqnum, roc );
      }
      return true;
    }
  }

  @Nonnull
  @Override
  MediaPacket protect( @Nonnull MediaPacket plainPacket, int ssrc ) {
    int seqnum = plainPacket.getSequenceNumber();
    // The result is this thread's shared packet, so it is overwritten by the next protect call on
    // the same thread.
    MediaPacket result = MediaPacket.localPacket.get();
    result.copyFrom( plainPacket );

    synchronized( cipher ) {
      if( highestSeq < 0 ) {
        highestSeq = seqnum;
      }

      int roc = estimateRoc( seqnum );
      long index = ((long)roc << 16) | seqnum;
      if( usesAead() ) {
        processGcm( Cipher.ENCRYPT_MODE, result, ssrc, index, false );
      } else {
        // encrypt the payload
        encryptPayload( result, ssrc, index );
        appendTag( result, roc, false );
      }
      updateIndex( seqnum, roc );
    }
    return result;
  }

  /**
   * Examples: with highestSeq 100 and seqnum 65500, the difference 65400 exceeds 0x8000, so the
   * packet is taken as a late one from before the wrap (roc - 1). With highestSeq 65000 and seqnum
   * 10, 65000 - 32768 = 32232 > 10, so a wrap is assumed (roc + 1).
   */
  private int estimateRoc( int seqnum ) {
    if( highestSeq < 0x8000 ) {
      if( seqnum - highestSeq > 0x8000 ) {
        return rolloverCount - 1;
      }
      return rolloverCount;
    }

    if( highestSeq - 0x8000 > seqnum ) {
      return rolloverCount + 1;
    }
    return rolloverCount;
  }

  private void updateIndex( int seqnum, int roc ) {
    // State only moves forward: a packet whose index is below the stored one, such as a reordered
    // older packet, leaves the counters unchanged.
    if( (((long)roc << 16) | seqnum) < (((long)rolloverCount << 16) | highestSeq) ) {
      return;
    }
    highestSeq = seqnum;
    rolloverCount = roc;
  }

  public int getIndex() {
    return (rolloverCount << 16) | highestSeq;
  }
}
