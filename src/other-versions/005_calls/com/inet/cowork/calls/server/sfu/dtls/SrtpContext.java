/*
 * Sets up SRTP protection for one DTLS session and applies it to each packet. The constructor
 * exports keying material from the DTLS context and splits it into two master keys and two salts.
 * From these it builds four template transforms, and whether this side is the client decides which
 * pair is inbound and which is outbound. decrypt and encrypt pick a template by packet type and
 * direction and copy it per SSRC into one of four concurrent maps, so each stream keeps its own
 * state. removeSession drops all four entries for one SSRC.
 */
package com.inet.cowork.calls.server.sfu.dtls;

import com.inet.error.ErrorCode;

import java.security.Provider;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.tls.TlsClientContext;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsServerContext;

/**
 * Decrypts and encrypts the RTP and rtcp package using SRTP.
 */
@SuppressFBWarnings(value = "CIPHER_INTEGRITY", justification = "required from SRTP specification")
public class SrtpContext {

    /**
     * Looked up once when the class loads, so every Cipher and Mac created here comes from the
     * same provider.
     */
    private static final Provider cipherProvider;
    
    static {
        try {
            cipherProvider = Cipher.getInstance("AES/CTR/NoPadding").getProvider();
        } catch (Throwable e) {
            throw (RuntimeException)ErrorCode.throwAny(e);
        }
    }

    /**
     * Per-SSRC state, keyed by the signed SSRC and filled lazily by getTransform.
     */
    private final ConcurrentHashMap<Integer,SrtpTransform> rtpDecryptors;

    private final ConcurrentHashMap<Integer,SrtpTransform> rtpEncryptors;

    private final ConcurrentHashMap<Integer,SrtpTransform> rtcpDecryptors;

    private final ConcurrentHashMap<Integer,SrtpTransform> rtcpEncryptors;
    
    /**
     * Template transforms; packets are never processed with these directly, only with per-SSRC
     * copies.
     */
    private final SrtpTransform inboundRtp;

    private final SrtpTransform outboundRtp;
    
    private final SrtpTransform inboundRtcp;

    private final SrtpTransform outboundRtcp;

    SrtpContext(int profile, TlsContext context, boolean client) {
        assert client ? context instanceof TlsClientContext : context instanceof TlsServerContext;
        rtpDecryptors = new ConcurrentHashMap<>();
        rtpEncryptors = new ConcurrentHashMap<>();
        rtcpDecryptors = new ConcurrentHashMap<>();
        rtcpEncryptors = new ConcurrentHashMap<>();

        // the exported material holds two master keys followed by two master salts
        final int keyLength = SrtpCrypto.getKeyLength(profile);
        final int saltLength = SrtpCrypto.getSaltLength(profile);
        // For profiles 1 and 2 this is 2 × (16 + 14) = 60 bytes: key 1 at 0–15, key 2 at 16–31,
        // salt 1 at 32–45 and salt 2 at 46–59.
        byte[] keyingMaterial = context.exportKeyingMaterial("EXTRACTOR-dtls_srtp", null, 2 * (keyLength + saltLength));
        int pos = 0;

        byte[] masterKey1 = new byte[keyLength];
        System.arraycopy(keyingMaterial, pos, masterKey1, 0, masterKey1.length);
        pos += masterKey1.length;

        byte[] masterKey2 = new byte[keyLength];
        System.arraycopy(keyingMaterial, pos, masterKey2, 0, masterKey2.length);
        pos += masterKey2.length;

        byte[] masterSalt1 = new byte[saltLength];
        System.arraycopy(keyingMaterial, pos, masterSalt1, 0, masterSalt1.length);
        pos += masterSalt1.length;

        byte[] masterSalt2 = new byte[saltLength];
        System.arraycopy(keyingMaterial, pos, masterSalt2, 0, masterSalt2.length);

        // Holds the authentication key length, 20 bytes for every profile accepted here, which
        // createTransform uses as the length of the derived HMAC key.
        final int rtpAuthTagLength = SrtpCrypto.getAuthKeyLength(profile);
        
        try {
            // 10 bytes for profiles 1 and 5, 4 bytes for profiles 2 and 6.
            int rtpAuthTagLen = SrtpCrypto.getRtpAuthTagLength(profile);

            SrtpTransform rtpTransform1 = createTransform(masterKey1, masterSalt1, rtpAuthTagLen, rtpAuthTagLength, true);
            SrtpTransform rtpTransform2 = createTransform(masterKey2, masterSalt2, rtpAuthTagLen, rtpAuthTagLength, true);
            // Key and salt 1 protect what the client sends. The client therefore encrypts with set
            // 1 and decrypts with set 2, and the server does the reverse.
            if (client) {
                inboundRtp = rtpTransform2;
                outboundRtp = rtpTransform1;
            } else {
                inboundRtp = rtpTransform1;
                outboundRtp = rtpTransform2;
            }

            int rtcpAuthTagLength = SrtpCrypto.getRtcpAuthTagLength(profile);

            SrtpTransform rtcpTransform1 = createTransform(masterKey1, masterSalt1, rtcpAuthTagLength, rtpAuthTagLength, false);
            SrtpTransform rtcpTransform2 = createTransform(masterKey2, masterSalt2, rtcpAuthTagLength, rtpAuthTagLength, false);
            if (client) {
                inboundRtcp = rtcpTransform2;
                outboundRtcp = rtcpTransform1;
            } else {
                inboundRtcp = rtcpTransform1;
                outboundRtcp = rtcpTransform2;
            }
       } catch (Exception e) {
            throw (RuntimeException)ErrorCode.throwAny(e);
        }
    }

    
    @SuppressFBWarnings(value = "CIPHER_INTEGRITY", justification = "required from SRTP specification")
    private static @Nonnull SrtpTransform createTransform(byte @Nonnull[] masterKey, byte @Nonnull[] masterSalt, int rtcpAuthTagLength, int rtpAuthTagLength, boolean rtp) throws Exception {
        @Nonnull
        Cipher keyAesCipher = Cipher.getInstance("AES/CTR/NoPadding", cipherProvider);
        
        byte[] idxCrypto = SrtpCrypto.deriveSalt(keyAesCipher, masterKey, masterSalt, rtp);
        
        byte[] keyCrypto = SrtpCrypto.deriveEncryptionKey(keyAesCipher, masterKey, masterSalt, rtp);
        SecretKeySpec keyAes = new SecretKeySpec(keyCrypto, "AES");

        byte[] keyAuth = SrtpCrypto.deriveKeyOfLength(keyAesCipher, masterKey, masterSalt, rtpAuthTagLength, rtp);
        Mac keyMac = Mac.getInstance("HmacSHA1", cipherProvider);
        keyMac.init(new SecretKeySpec(keyAuth, "HmacSHA1"));

        return rtp ? new SrtpReceiverTransform(keyAesCipher, keyMac, keyAes, idxCrypto, rtcpAuthTagLength) : new SrtpSenderTransform(keyAesCipher, keyMac, keyAes, idxCrypto, rtcpAuthTagLength);
    }

    public boolean decrypt(com.inet.cowork.calls.server.sfu.packets.Packet packet) {
        // The SSRC comes from the cleartext header, so the packet type must already be set; it
        // selects both the stream state and the map.
        int ssrc = packet.getSsrc();
        return getTransform(ssrc, true, packet.getType()).unprotect(packet, ssrc);
    }

    public com.inet.cowork.calls.server.sfu.packets.@Nonnull Packet encrypt(com.inet.cowork.calls.server.sfu.packets.@Nonnull Packet packet) {
        int ssrc = packet.getSsrc();
        return getTransform(ssrc, false, packet.getType()).protect(packet, ssrc);
    }
    
    public int getRolloverCounter(int ssrc) {
        // Reads only the RTP decryptors and returns 0 for an SSRC that has not been decrypted yet.
        // The cast matches createTransform, which builds RTP templates as SrtpReceiverTransform.
        SrtpReceiverTransform transform = (SrtpReceiverTransform)rtpDecryptors.get(ssrc);
        return transform != null ? transform.getIndex() : 0;
    }
    

    private @Nonnull SrtpTransform getTransform(int ssrc, boolean read, com.inet.cowork.calls.server.sfu.packets.@Nonnull PacketType type) {
        // Every type other than RTP goes to the RTCP maps. computeIfAbsent creates at most one
        // copy per SSRC, even when the first packets arrive on several threads.
        if(type == com.inet.cowork.calls.server.sfu.packets.PacketType.RTP) {
            return read ? rtpDecryptors.computeIfAbsent(ssrc, s -> inboundRtp.copy(s)) : rtpEncryptors.computeIfAbsent(ssrc, s -> outboundRtp.copy(s));
        } else {
            return read ? rtcpDecryptors.computeIfAbsent(ssrc, s -> inboundRtcp.copy(s)) : rtcpEncryptors.computeIfAbsent(ssrc, s -> outboundRtcp.copy(s));
        }
    }
    
    /**
     * The next packet for this SSRC gets a fresh copy of the template instead of the removed
     * state.
     */
    public void removeSession(int ssrc) {
        rtpDecryptors.remove(ssrc);
        rtpEncryptors.remove(ssrc);
        rtcpDecryptors.remove(ssrc);
        rtcpEncryptors.remove(ssrc);
    }

}
