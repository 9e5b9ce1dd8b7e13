package com.inet.cowork.calls.server.sfu.dtls;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;
import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.IceProcessingState;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.RemoteCandidate;

import com.inet.cowork.calls.server.sfu.packets.PacketType;
import com.inet.cowork.calls.server.sfu.packets.RtpRtcpPacket;

/**
 * The browser's part of a call, for the tests: an ice4j agent in the controlled role, a BouncyCastle DTLS client with a
 * certificate of its own that checks the server's fingerprint from the SDP, and SRTP through the project's
 * {@link SrtpContext}. It writes offers and answers as a browser does (bundled, rtcp-mux, trickled candidates) and, once
 * connected, sends an RTCP receiver report every half second as a browser's media keeps the server's receive loop busy.
 */
public class TestPeer {

    /**
     * One crypto instance serves every peer's certificate and handshake.
     */
    private static final JcaTlsCrypto CRYPTO = new JcaTlsCryptoProvider().create( new SecureRandom() );

    private final Agent               agent  = new Agent();

    private final IceMediaStream      stream;

    private final Component           component;

    private final KeyPair             keys;

    private final byte[]              certificate;

    private final String              cname;

    private final List<String>        remoteCandidates = new ArrayList<>();

    /**
     * This is counted down on COMPLETED and on FAILED, so connect() stops waiting early on failure
     * and then tells the two apart by the state.
     */
    private final CountDownLatch      iceDone = new CountDownLatch( 1 );

    private String                    remoteFingerprint;

    private volatile SrtpContext      srtp;

    private DatagramSocket            socket;

    /**
     * This is volatile because the keep-alive thread reads it while close() sets it from another
     * thread.
     */
    private volatile boolean          closed;

    /** The fingerprint the SDP of this peer claims; null for its own certificate's. */
    public String                     claimedFingerprint;

    /**
     * Creates the agent with its one component and the certificate.
     * @param cname the name in the ssrc lines
     * @throws Exception if a candidate can't be bound or the certificate not made
     */
    public TestPeer( @Nonnull String cname ) throws Exception {
        this.cname = cname;
        // The server controls ICE, as it does with a browser.
        agent.setControlling( false );
        stream = agent.createMediaStream( "stream" );
        component = agent.createComponent( stream, 0, 0, 0 );
        agent.addStateChangeListener( e -> {
            if( e.getNewValue() == IceProcessingState.COMPLETED || e.getNewValue() == IceProcessingState.FAILED ) {
                iceDone.countDown();
            }
        } );
        KeyPairGenerator generator = KeyPairGenerator.getInstance( "EC" );
        generator.initialize( new ECGenParameterSpec( "secp256r1" ) );
        keys = generator.generateKeyPair();
        X500Name name = new X500Name( "CN=" + cname );
        long now = System.currentTimeMillis();
        // The serial is the current time. Validity runs one day before and after now, so small
        // clock differences don't reject the certificate.
        certificate = new JcaX509v3CertificateBuilder( name, BigInteger.valueOf( now ), new Date( now - 86400000 ), new Date( now + 86400000 ), name, keys.getPublic() )
            .build( new JcaContentSignerBuilder( "SHA256withECDSA" ).build( keys.getPrivate() ) ).getEncoded();
    }

    /**
     * The SHA-256 fingerprint of a certificate as SDP writes it.
     * @param der the encoded certificate
     * @return e.g. "sha-256 0A:1B:…"
     * @throws Exception never
     */
    static String fingerprint( byte[] der ) throws Exception {
        StringBuilder hex = new StringBuilder( "sha-256" );
        for( byte b : MessageDigest.getInstance( "SHA-256" ).digest( der ) ) {
            // Only the first byte follows "sha-256" at length 7 and gets a space; each later byte
            // gets a colon. For example, "sha-256 0A:1B".
            hex.append( hex.length() == 7 ? ' ' : ':' ).append( String.format( "%02X", b ) );
        }
        return hex.toString();
    }

    /**
     * One media section of this peer.
     * @param video video (VP8) or audio (opus)
     * @param direction sendrecv, sendonly, recvonly or inactive
     * @param msid "stream track" when the section sends, else null
     * @param ssrcs the SSRCs when it sends; two of a video make an FID group
     * @return the section's description
     */
    public static String[] media( boolean video, String direction, @Nullable String msid, int... ssrcs ) {
        // Slot 3 is a template with one %s for the cname per SSRC. sdp() fills it, so an msid
        // containing '%' would break the formatting.
        String[] media = { video ? "video" : "audio", direction, msid, null };
        StringBuilder lines = new StringBuilder();
        // Only exactly two SSRCs make an FID group. No SSRCs leaves slot 3 empty.
        if( ssrcs.length == 2 ) {
            lines.append( "a=ssrc-group:FID " ).append( ssrcs[0] ).append( ' ' ).append( ssrcs[1] ).append( "\r\n" );
        }
        for( int ssrc : ssrcs ) {
            lines.append( "a=ssrc:" ).append( ssrc ).append( " cname:%s\r\n" );
            lines.append( "a=ssrc:" ).append( ssrc ).append( " msid:" ).append( msid ).append( "\r\n" );
        }
        media[3] = lines.toString();
        return media;
    }

    /**
     * Writes an offer or answer of the given media sections, as a browser does: one BUNDLE group, the ICE credentials
     * and this peer's fingerprint in each section, rtcp-mux, opus and VP8 with a second codec each, and candidates to be
     * trickled.
     * @param offer offer (setup actpass) or answer (setup active)
     * @param medias the sections, see {@link #media(boolean, String, String, int...)}
     * @return the SDP
     */
    public String sdp( boolean offer, String[]... medias ) {
        // The BUNDLE group lists mids 0 to n-1, which are the a=mid values written below.
        StringBuilder sdp = new StringBuilder( "v=0\r\no=- 4611731400430051336 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE" );
        for( int i = 0; i < medias.length; i++ ) {
            sdp.append( ' ' ).append( i );
        }
        sdp.append( "\r\na=extmap-allow-mixed\r\na=msid-semantic: WMS\r\n" );
        for( int i = 0; i < medias.length; i++ ) {
            String[] media = medias[i];
            boolean video = "video".equals( media[0] );
            sdp.append( "m=" ).append( media[0] ).append( video ? " 9 UDP/TLS/RTP/SAVPF 96 97\r\n" : " 9 UDP/TLS/RTP/SAVPF 111 0\r\n" );
            sdp.append( "c=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n" );
            // Every section carries the same ICE credentials and fingerprint, as a bundled browser
            // SDP does.
            sdp.append( "a=ice-ufrag:" ).append( agent.getLocalUfrag() ).append( "\r\na=ice-pwd:" ).append( agent.getLocalPassword() ).append( "\r\n" );
            sdp.append( "a=ice-options:trickle\r\n" );
            try {
                sdp.append( "a=fingerprint:" ).append( claimedFingerprint != null ? claimedFingerprint : fingerprint( certificate ) ).append( "\r\n" );
            } catch( Exception e ) {
                throw new IllegalStateException( e );
            }
            // An answer is always "active", so this peer is the DTLS client, which matches
            // connect().
            sdp.append( offer ? "a=setup:actpass\r\n" : "a=setup:active\r\n" );
            sdp.append( "a=mid:" ).append( i ).append( "\r\n" );
            sdp.append( video ? "a=extmap:3 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time\r\n" : "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n" );
            sdp.append( "a=" ).append( media[1] ).append( "\r\n" );
            if( media[2] != null ) {
                sdp.append( "a=msid:" ).append( media[2] ).append( "\r\n" );
            }
            sdp.append( "a=rtcp-mux\r\na=rtcp-rsize\r\n" );
            if( video ) {
                sdp.append( "a=rtpmap:96 VP8/90000\r\na=rtcp-fb:96 nack\r\na=rtcp-fb:96 nack pli\r\na=rtpmap:97 rtx/90000\r\na=fmtp:97 apt=96\r\n" );
            } else {
                sdp.append( "a=rtpmap:111 opus/48000/2\r\na=rtcp-fb:111 transport-cc\r\na=fmtp:111 minptime=10;useinbandfec=1\r\na=rtpmap:0 PCMU/8000\r\n" );
            }
            // There are four cname arguments, enough for two SSRCs. Arguments the template does
            // not use are ignored.
            sdp.append( String.format( media[3], cname, cname, cname, cname ) );
        }
        return sdp.toString();
    }

    /**
     * The candidates to trickle to the server, each as the JSON of a browser's RTCIceCandidate.
     * @return the candidates
     */
    public List<String> localCandidates() {
        List<String> result = new ArrayList<>();
        for( LocalCandidate candidate : component.getLocalCandidates() ) {
            // Every candidate is written as component 1, udp and host, on section 0 (the BUNDLE's
            // first mid), whatever its actual type.
            result.add( "{\"candidate\":\"candidate:" + candidate.getFoundation() + " 1 udp " + candidate.getPriority() + " " + candidate.getTransportAddress().getHostAddress() + " "
                + candidate.getTransportAddress().getPort() + " typ host\",\"sdpMid\":\"0\",\"sdpMLineIndex\":0,\"usernameFragment\":\"" + agent.getLocalUfrag() + "\"}" );
        }
        return result;
    }

    /**
     * Takes the ICE credentials and the fingerprint from the server's first SDP.
     * @param sdp the server's offer or answer
     */
    public void setRemoteDescription( @Nonnull String sdp ) {
        // Only the first SDP counts. Later renegotiations keep the credentials and fingerprint
        // already taken.
        if( stream.getRemoteUfrag() != null ) {
            return;
        }
        stream.setRemoteUfrag( attribute( sdp, "ice-ufrag" ) );
        stream.setRemotePassword( attribute( sdp, "ice-pwd" ) );
        remoteFingerprint = attribute( sdp, "fingerprint" );
    }

    /**
     * The value of the first "a=name:value" line.
     * @param sdp the SDP
     * @param name the attribute
     * @return the value or null
     */
    public static String attribute( String sdp, String name ) {
        for( String line : sdp.split( "\r\n" ) ) {
            if( line.startsWith( "a=" + name + ":" ) ) {
                // This skips "a=", the name and ":". For "a=ice-ufrag:abcd" the name has 9
                // characters, so the value starts at 12.
                return line.substring( name.length() + 3 );
            }
        }
        return null;
    }

    /**
     * Adds a candidate the server trickled; the first one starts the connectivity checks.
     * @param candidate the candidate line, "candidate:…"
     */
    public synchronized void addRemoteCandidate( @Nonnull String candidate ) {
        remoteCandidates.add( candidate );
        String[] parts = candidate.substring( "candidate:".length() ).split( " " );
        // The fields of "foundation component transport priority address port typ type" are 0, 2,
        // 3, 4, 5 and 7.
        TransportAddress address = new TransportAddress( parts[4], Integer.parseInt( parts[5] ), Transport.parse( parts[2].toLowerCase() ) );
        RemoteCandidate remote = new RemoteCandidate( address, component, CandidateType.parse( parts[7] ), parts[0], Long.parseLong( parts[3] ), null );
        // The first candidate starts the checks. Later ones are added as updates to the running
        // ones.
        if( agent.getState() == IceProcessingState.WAITING ) {
            component.addRemoteCandidate( remote );
            agent.startConnectivityEstablishment();
        } else {
            component.addUpdateRemoteCandidates( remote );
            component.updateRemoteCandidates();
        }
    }

    /**
     * Waits for ICE, then runs the DTLS handshake as client and derives the SRTP keys.
     * @return the SRTP protection profile the server chose
     * @throws Exception if ICE fails, the server's certificate is not the one of its fingerprint or the handshake fails
     */
    public int connect() throws Exception {
        // The agent's socket is usable only once ICE has completed. A failure lists the trickled
        // candidates.
        if( !iceDone.await( 20, TimeUnit.SECONDS ) || agent.getState() != IceProcessingState.COMPLETED ) {
            throw new IllegalStateException( "ICE not completed: " + agent.getState() + ", candidates " + remoteCandidates );
        }
        socket = component.getComponentSocket();
        Client client = new Client();
        // This blocks until the handshake is done. notifyHandshakeComplete sets srtp before the
        // keep-alive thread can send.
        new DTLSClientProtocol().connect( client, new SocketTransport( socket ) );
        Thread keepAlive = new Thread( () -> {
            RtpRtcpPacket report = new RtpRtcpPacket();
            while( !closed ) {
                byte[] buffer = report.getBuffer();
                // An 8-byte RTCP receiver report with no report blocks (length field 1, type 201).
                // updateType() classifies it as RTCP before it is protected.
                buffer[0] = (byte)0x80;
                buffer[1] = (byte)201;
                buffer[2] = 0;
                buffer[3] = 1;
                RtpRtcpPacket.writeInt32( buffer, 4, 0x7EE7 );
                report.setLength( 8 );
                report.updateType();
                send( report );
                try {
                    Thread.sleep( 500 );
                } catch( InterruptedException e ) {
                    return;
                }
            }
        }, "keep alive " + cname );
        // As a daemon thread it can't keep the JVM alive if close() is never called.
        keepAlive.setDaemon( true );
        keepAlive.start();
        return client.profile;
    }

    /**
     * @return the selected pair, client and server address
     */
    public String selectedPair() {
        return String.valueOf( component.getSelectedPair() );
    }

    /**
     * Sends an RTP packet: version 2, payload type 111 (opus), the given SSRC, sequence number and payload.
     * @param ssrc the SSRC
     * @param sequence the sequence number
     * @param payload the payload
     * @param level the audio level in -dBov as header extension 1 (ssrc-audio-level), or -1 for none
     */
    public void sendRtp( int ssrc, int sequence, byte[] payload, int level ) {
        RtpRtcpPacket packet = new RtpRtcpPacket();
        byte[] buffer = packet.getBuffer();
        // With a level, the 12-byte header grows by the 8 bytes of the one-byte header extension.
        int header = level < 0 ? 12 : 20;
        buffer[0] = (byte)( level < 0 ? 0x80 : 0x90 );
        buffer[1] = 111;
        buffer[2] = (byte)( sequence >> 8 );
        buffer[3] = (byte)sequence;
        // The timestamp advances 960 per sequence number, one 20 ms opus frame at 48 kHz.
        RtpRtcpPacket.writeInt32( buffer, 4, sequence * 960 );
        RtpRtcpPacket.writeInt32( buffer, 8, ssrc );
        if( level >= 0 ) {
            RtpRtcpPacket.writeInt32( buffer, 12, 0xBEDE0001 );
            // The level sits below the 0x80 flag bit, so only 0 to 127 keep it out of the flag and
            // the id.
            RtpRtcpPacket.writeInt32( buffer, 16, 0x10800000 | level << 16 );
        }
        System.arraycopy( payload, 0, buffer, header, payload.length );
        packet.setLength( header + payload.length );
        packet.updateType();
        send( packet );
    }

    /**
     * This needs srtp and socket, so it works only after connect().
     */
    private void send( RtpRtcpPacket packet ) {
        try {
            DatagramPacket datagram = srtp.protect( packet ).getDatagram();
            socket.send( datagram );
        } catch( IOException e ) {
            // the server side is gone, e.g. after leaving
        }
    }

    /**
     * Waits for the next RTP packet from the server and decrypts it; RTCP is decrypted and dropped.
     * @param millis how long to wait
     * @return SSRC and payload, or null if none came in time or one failed to decrypt (then "undecryptable")
     * @throws IOException if the socket fails
     */
    @Nullable
    public Map<String, Object> receiveRtp( int millis ) throws IOException {
        long end = System.currentTimeMillis() + millis;
        RtpRtcpPacket packet = new RtpRtcpPacket();
        while( System.currentTimeMillis() < end ) {
            // A receive shrinks the datagram's length to the bytes received, so it is reset to the
            // buffer's full size before each receive.
            packet.setLength( packet.getBuffer().length );
            // At least 1 ms, because a timeout of 0 would block forever.
            socket.setSoTimeout( (int)Math.max( 1, end - System.currentTimeMillis() ) );
            try {
                socket.receive( packet.getDatagram() );
            } catch( SocketTimeoutException e ) {
                return null;
            }
            packet.updateType();
            // Other datagrams on the socket, such as STUN or DTLS, are skipped.
            if( packet.getType() != PacketType.RTP && packet.getType() != PacketType.RTCP ) {
                continue;
            }
            Map<String, Object> result = new HashMap<>();
            // A packet that fails to decrypt ends the wait at once and is reported rather than
            // skipped.
            if( !srtp.unprotect( packet ) ) {
                result.put( "undecryptable", packet.describe() );
                return result;
            }
            // RTCP is decrypted and then dropped, and the loop waits on for RTP.
            if( packet.getType() == PacketType.RTP ) {
                int offset = packet.getHeaderLength();
                result.put( "ssrc", packet.getSsrc() );
                result.put( "payload", new String( packet.getBuffer(), offset, packet.getLength() - offset, StandardCharsets.UTF_8 ) );
                return result;
            }
        }
        return null;
    }

    /**
     * Stops the keep-alive and frees the agent.
     */
    public void close() {
        closed = true;
        agent.free();
    }

    /**
     * The DTLS client: offers SRTP_AES128_CM_HMAC_SHA1_80, answers the server's certificate request with this peer's
     * certificate, and accepts the server only with the certificate of the fingerprint in the server's SDP.
     */
    private class Client extends DefaultTlsClient {

        private int profile;

        Client() {
            super( CRYPTO );
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            // Only DTLS 1.2 is offered.
            return ProtocolVersion.DTLSv12.only();
        }

        @Override
        public Hashtable<Integer, byte[]> getClientExtensions() throws IOException {
            @SuppressWarnings( "unchecked" )
            Hashtable<Integer, byte[]> extensions = super.getClientExtensions();
            TlsSRTPUtils.addUseSRTPExtension( extensions, new UseSRTPData( new int[] { SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80 }, TlsUtils.EMPTY_BYTES ) );
            return extensions;
        }

        @Override
        @SuppressWarnings( "rawtypes" )
        public void processServerExtensions( Hashtable extensions ) throws IOException {
            super.processServerExtensions( extensions );
            // This records the one profile the server chose from those offered, which is what SRTP
            // is set up with.
            profile = TlsSRTPUtils.getUseSRTPExtension( extensions ).getProtectionProfiles()[0];
        }

        @Override
        public TlsAuthentication getAuthentication() {
            return new TlsAuthentication() {

                @Override
                public void notifyServerCertificate( TlsServerCertificate server ) throws IOException {
                    try {
                        String actual = fingerprint( server.getCertificate().getCertificateAt( 0 ).getEncoded() );
                        // Case is ignored because fingerprint() writes uppercase hex and the
                        // server's SDP may not.
                        if( !actual.equalsIgnoreCase( remoteFingerprint ) ) {
                            throw new TlsFatalAlert( AlertDescription.bad_certificate, new IOException( actual + " is not the fingerprint of the SDP " + remoteFingerprint ) );
                        }
                    } catch( IOException e ) {
                        // TlsFatalAlert is an IOException and passes through unchanged, so the
                        // bad_certificate alert reaches the handshake.
                        throw e;
                    } catch( Exception e ) {
                        throw new IOException( e );
                    }
                }

                @Override
                public TlsCredentials getClientCredentials( CertificateRequest request ) throws IOException {
                    // This answers the server's certificate request with the self-signed
                    // certificate, signed as ECDSA with SHA-256 to match the EC key.
                    Certificate chain = new Certificate( new TlsCertificate[] { CRYPTO.createCertificate( certificate ) } );
                    return new JcaDefaultTlsCredentialedSigner( new TlsCryptoParameters( context ), CRYPTO, keys.getPrivate(), chain,
                                                                new SignatureAndHashAlgorithm( HashAlgorithm.sha256, SignatureAlgorithm.ecdsa ) );
                }
            };
        }

        @Override
        public void notifyHandshakeComplete() throws IOException {
            srtp = new SrtpContext( profile, context, true );
        }
    }

    /**
     * DTLS over the component's socket.
     */
    private static class SocketTransport implements DatagramTransport {

        private final DatagramSocket socket;

        SocketTransport( DatagramSocket socket ) {
            this.socket = socket;
        }

        @Override
        public int getReceiveLimit() {
            // The send limit is kept below the receive limit, so a handshake record this peer
            // sends always fits a datagram received here.
            return 1500;
        }

        @Override
        public int getSendLimit() {
            return 1400;
        }

        @Override
        public int receive( byte[] buf, int off, int len, int waitMillis ) throws IOException {
            socket.setSoTimeout( waitMillis );
            DatagramPacket packet = new DatagramPacket( buf, off, len );
            try {
                socket.receive( packet );
            } catch( SocketTimeoutException e ) {
                // -1 tells the DTLS protocol that nothing arrived within the wait.
                return -1;
            }
            return packet.getLength();
        }

        @Override
        public void send( byte[] buf, int off, int len ) throws IOException {
            // The packet has no address, so it goes to the peer the socket is connected to.
            socket.send( new DatagramPacket( buf, off, len ) );
        }

        @Override
        public void close() {
            // the agent closes the socket
        }
    }
}
