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
 * Helper class for the SRTP key derivation.
 */
class SrtpCrypto {

    static final Logger LOG = LogManager.getLogger("CoWork SRTP");
    
    static int getKeyLength(int profile) {
        switch (profile) {
        case 1:
        case 2:
            // Lengths are given in bits and shifted by 3 to get bytes, so 128 >> 3 is 16 bytes.
            return 128 >> 3;
        case 5:
        case 6:
            // Profiles 5 and 6 report zero key and salt lengths. The exported material is then
            // empty and all master arrays have length zero.
            return 0;
        default:
            // Profiles other than 1, 2, 5 and 6 are rejected here, before any key material is
            // exported.
            throw new IllegalArgumentException(String.valueOf(profile));
        }
    }

    static int getSaltLength(int profile) {
        switch (profile) {
        case 1:
        case 2:
            return 112 >> 3;
        case 5:
        case 6:
            return 0;
        default:
            throw new IllegalArgumentException(String.valueOf(profile));
        }
    }

    static int getAuthKeyLength(int profile) {
        switch (profile) {
        case 1:
        case 2:
        case 5:
        case 6:
            return 160 >> 3;
        default:
            throw new IllegalArgumentException(String.valueOf(profile));
        }
    }


    static int getRtcpAuthTagLength(int profile) {
        switch (profile) {
        case 1:
        case 2:
        case 5:
        case 6:
            return 80 >> 3;
        default:
            throw new IllegalArgumentException(String.valueOf(profile));
        }
    }

    static int getRtpAuthTagLength(int profile) {
        switch (profile) {
        case 1:
        case 5:
            // Profiles 1 and 5 give 10 bytes, and profiles 2 and 6 give 4 bytes.
            return 80 >> 3;
        case 2:
        case 6:
            return 32 >> 3;
        default:
            throw new IllegalArgumentException(String.valueOf(profile));
        }
    }
    
    /**
     * Derive a session value with label 2 (RTP) or 5 (RTCP).
     * The result has the length of the master salt.
     */
    static byte @Nonnull [] deriveSalt(@Nonnull Cipher cipher, byte @Nonnull [] masterEnc, byte @Nonnull [] masterSalt, boolean rtp) throws GeneralSecurityException {
        // The label is XORed into the IV inside deriveSessionKey. Different labels yield
        // independent outputs from one master key.
        byte label = rtp ? (byte)2 : (byte)5;
        return deriveSessionKey(cipher, masterEnc, masterSalt, masterSalt.length, label);
    }

    /**
     * Derive the authentication key with label 1 (RTP) or 4 (RTCP).
     */
    static byte @Nonnull [] deriveKeyOfLength(@Nonnull Cipher cipher, byte @Nonnull [] masterEnc, byte @Nonnull [] masterSalt, int length, boolean rtp) throws GeneralSecurityException {
        byte label = rtp ? (byte)1 : (byte)4;
        return deriveSessionKey(cipher, masterEnc, masterSalt, length, label);
    }

    /**
     * Derive a session value with label 0 (RTP) or 3 (RTCP).
     * The result has the length of the master key.
     */
    static byte @Nonnull [] deriveEncryptionKey(@Nonnull Cipher cipher, byte @Nonnull[] masterEnc, byte @Nonnull[] masterSalt, boolean rtp) throws GeneralSecurityException {
        byte label = rtp ? (byte)0 : (byte)3;
        // The output length follows the master key length, so for profiles 1 and 2 it is 16 bytes.
        return deriveSessionKey(cipher, masterEnc, masterSalt, masterEnc.length, label);
    }

    /**
     * label indicates what kind of session key is derive:
     *
     * label = 0: session encryption key
     * label = 1: session authentication key
     * label = 2: session salting key
     */

    @SuppressFBWarnings(value = "STATIC_IV", justification = "false positive")
    private static byte @Nonnull [] deriveSessionKey(@Nonnull Cipher cipher, byte @Nonnull[] mk, byte @Nonnull[] ms, int length, byte label) throws GeneralSecurityException {
        // Encrypting a zero-filled buffer in CTR mode returns the raw keystream, and that
        // keystream is the derived value.
        byte[] key = new byte[length];
        // The salt is zero-padded to the 16-byte AES block, for example 14 salt bytes followed by
        // 2 zero bytes.
        byte[] iv = Arrays.copyOf(ms, 16);
        // The label is XORed into byte 7 of the IV, which is the byte that separates the derived
        // values.
        iv[7] ^= label;

        // The cipher is re-initialised on every call, so one Cipher instance can be reused for
        // several derivations in sequence.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mk, "AES"), new IvParameterSpec(iv));
        cipher.doFinal(key, 0, key.length, key, 0);
        return key;
    }
}
