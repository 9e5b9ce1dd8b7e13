package com.inet.cowork.calls.server.sfu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.cowork.calls.server.sfu.dtls.TestPeer;
import com.inet.cowork.calls.server.sfu.sdp.SdpBuilder;
import com.inet.cowork.calls.server.sfu.sdp.SdpParser;
import com.inet.cowork.calls.server.sfu.sdp.SdpSession;

/**
 * The media path of a call through the SFU: SDP offer and answer over the WebSocket, ICE with ice4j, DTLS, SRTP and the
 * forwarding of RTP between two participants, mute, leave, the packet recording and a malformed SDP.
 * <p>
 * ice4j uses no loopback address, and no test sends to an address off this machine, so the call runs in a JVM of its
 * own ({@link SfuCallRun}) inside a private network namespace made for it: {@code unshare -n}, loopback up and a tun
 * device "t0" with 10.9.0.2, which the program and both test peers use. The tests check what that run observed. A
 * machine that can't make the namespace fails every test here with a message saying so.
 */
public class SfuMediaTest {

    /** Makes the tun device (TUNSETIFF: IFF_TUN, IFF_NO_PI) and keeps it open into the JVM, so it has a carrier. */
    private static final String NAMESPACE = "import fcntl, os, struct, subprocess, sys\n"
        + "fd = os.open('/dev/net/tun', os.O_RDWR)\n"
        + "fcntl.ioctl(fd, 0x400454ca, struct.pack('16sH', b't0', 0x1001))\n"
        + "os.set_inheritable(fd, True)\n"
        + "for c in ('ip link set lo up', 'ip addr add 10.9.0.2/24 dev t0', 'ip link set t0 up'):\n"
        + "    subprocess.run(c.split(), check=True)\n"
        + "os.execvp(sys.argv[1], sys.argv[1:])\n";

    private static JsonObject   observed;

    private static String       problem;

    @BeforeAll
    static void runCall() throws IOException, InterruptedException {
        Path log = Path.of( "target", "sfu-call.log" );
        Files.createDirectories( log.getParent() );
        String java = Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString();
        String classpath = System.getProperty( "surefire.test.class.path", System.getProperty( "java.class.path" ) );
        List<String> command = List.of( "unshare", "-n", "python3", "-c", NAMESPACE, java, "-Dice4j.harvest.mapping.aws.enabled=false",
                                        "-Dice4j.harvest.use-ipv6=false", "-cp", classpath, SfuCallRun.class.getName() );
        Process process;
        try {
            process = new ProcessBuilder( command ).redirectErrorStream( true ).redirectOutput( log.toFile() ).start();
        } catch( IOException e ) {
            problem = "This machine can't make the private network namespace the call needs (unshare -n, a tun device): " + e;
            return;
        }
        if( !process.waitFor( 120, TimeUnit.SECONDS ) ) {
            process.destroyForcibly();
        }
        List<String> lines = Files.readAllLines( log );
        for( String line : lines ) {
            if( line.startsWith( SfuCallRun.PREFIX ) ) {
                observed = JsonParser.parseString( line.substring( SfuCallRun.PREFIX.length() ) ).getAsJsonObject();
                return;
            }
        }
        String output = String.join( "\n", lines.subList( Math.max( 0, lines.size() - 20 ), lines.size() ) );
        problem = lines.stream().anyMatch( l -> l.startsWith( "Started plugins" ) )
            ? "The call run ended without observations (" + log.toAbsolutePath() + "):\n" + output
            : "This machine can't make the private network namespace the call needs (unshare -n, a tun device with 10.9.0.2):\n" + output;
    }

    /**
     * What the run observed under a key.
     */
    private static JsonElement observed( String key ) {
        if( problem != null ) {
            fail( problem );
        }
        JsonElement value = observed.get( key );
        if( value == null ) {
            fail( "Nothing observed for " + key + "; the call stopped at " + observed.get( "failed" ) + " (see target/sfu-call.log)" );
        }
        return value;
    }

    private static String text( String key ) {
        return observed( key ).getAsString();
    }

    /** The media sections of an SDP, each starting with its m= line. */
    private static List<String> sections( String sdp ) {
        List<String> sections = new ArrayList<>();
        for( String section : sdp.split( "\r\nm=" ) ) {
            sections.add( "m=" + section + "\r\n" );
        }
        return sections.subList( 1, sections.size() );
    }

    /**
     * Each participant's offer is answered with one section per offered section in the same order and kind, the codecs
     * and header extensions of the SFU's capabilities that the offer has too, the server's ICE credentials and DTLS
     * fingerprint, setup passive to an offer's actpass, all sections bundled with rtcp-mux, and the directions and
     * stream lines of the tracks: the first participant's own tracks are only received, the second one's audio section
     * also sends the first one's audio, its receive-only video section sends the first one's video; the first
     * participant is then offered the second one's audio.
     */
    @Test
    public void offersAreAnsweredByTheSfusRules() {
        String answerA = text( "answerA" );
        String answerB = text( "answerB" );
        for( String answer : new String[] { answerA, answerB } ) {
            assertTrue( answer.contains( "\r\na=group:BUNDLE 0 1\r\n" ), answer );
            List<String> sections = sections( answer );
            assertEquals( 2, sections.size(), answer );
            String audio = sections.get( 0 ), video = sections.get( 1 );
            assertTrue( audio.startsWith( "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" ), audio );
            assertTrue( video.startsWith( "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" ), video );
            for( String section : sections ) {
                assertTrue( section.contains( "\r\na=mid:" + sections.indexOf( section ) + "\r\n" ), section );
                assertTrue( section.contains( "\r\na=rtcp-mux\r\n" ) && section.contains( "\r\na=setup:passive\r\n" ), section );
                assertTrue( section.contains( "\r\na=ice-ufrag:" + TestPeer.attribute( answer, "ice-ufrag" ) + "\r\n" ), section );
            }
            assertTrue( audio.contains( "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 stereo=1;useinbandfec=1\r\n" ) && !audio.contains( "PCMU" ), audio );
            assertTrue( audio.contains( "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n" ), audio );
            assertTrue( video.contains( "a=rtpmap:96 VP8/90000\r\na=rtcp-fb:96 nack\r\na=rtcp-fb:96 nack pli\r\n" ) && !video.contains( "rtx" ), video );
            assertTrue( video.contains( "a=extmap:3 " ) && !video.contains( "a=extmap:2 " ), video );
            assertTrue( answer.matches( "(?is).*\r\na=fingerprint:sha-256 [0-9A-F]{2}(:[0-9A-F]{2}){31}\r\n.*" ), answer );
        }
        assertEquals( TestPeer.attribute( answerA, "fingerprint" ), TestPeer.attribute( answerB, "fingerprint" ) );
        assertTrue( sections( answerA ).stream().allMatch( s -> s.contains( "\r\na=recvonly\r\n" ) && !s.contains( "a=ssrc" ) ), answerA );
        String audioB = sections( answerB ).get( 0 ), videoB = sections( answerB ).get( 1 );
        assertTrue( audioB.contains( "\r\na=sendrecv\r\n" ) && audioB.contains( "a=msid:stream-a a-audio\r\n" ) && audioB.contains( "a=ssrc:1111 cname:alice\r\n" ), audioB );
        assertTrue( videoB.contains( "\r\na=sendonly\r\n" ) && videoB.contains( "a=ssrc-group:FID 2221 2222\r\n" ), videoB );
        String renegotiationA = sections( text( "renegotiationA" ) ).get( 0 );
        assertTrue( renegotiationA.contains( "\r\na=sendrecv\r\n" ) && renegotiationA.contains( "a=ssrc:3333 msid:stream-b b-audio\r\n" ), renegotiationA );
    }

    /**
     * An msid attribute may name the stream alone, without a track id: the offer is read with that stream id.
     */
    @Test
    public void msidWithoutTrackIdIsRead() {
        String offer = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:stream-a\r\na=rtpmap:111 opus/48000/2\r\n";
        assertEquals( "stream-a", new SdpParser( offer, new SdpSession( new SdpBuilder(), "u", "p" ) ).getMediaSections().get( 0 ).getStreamId() );
    }

    /**
     * ICE connects each participant's agent with the SFU's over the namespace's address, and the SFU tells the
     * participants that both are connected.
     */
    @Test
    public void iceConnects() {
        assertTrue( text( "pairA" ).contains( "10.9.0.2" ), text( "pairA" ) );
        assertTrue( text( "pairB" ).contains( "10.9.0.2" ), text( "pairB" ) );
        String participants = text( "participants" );
        assertEquals( 3, participants.split( "\"connected\":true" ).length, participants );
        assertFalse( participants.contains( "\"failed\":true" ), participants );
    }

    /**
     * DTLS completes: each participant's client accepts the SFU's certificate only as the one of the fingerprint in the
     * SFU's SDP, the SFU accepts the participant's certificate of the fingerprint in its SDP, and they agree on the
     * SRTP profile AES128_CM_HMAC_SHA1_80. A participant whose SDP claims another certificate's fingerprint is refused
     * in the handshake and shown as failed.
     */
    @Test
    public void dtlsCompletes() {
        assertEquals( 1, observed( "profileA" ).getAsInt() );
        assertEquals( 1, observed( "profileB" ).getAsInt() );
        assertTrue( text( "wrongFingerprint" ).startsWith( "org.bouncycastle.tls.TlsFatalAlertReceived" ), text( "wrongFingerprint" ) );
        assertTrue( text( "wrongFingerprintState" ).contains( "\"failed\":true,\"connected\":false" ), text( "wrongFingerprintState" ) );
    }

    /**
     * An RTP packet one participant sends arrives at the other, decrypted to the same SSRC and payload, both ways and
     * with a longer packet after a shorter one.
     */
    @Test
    public void rtpIsForwardedToTheOther() {
        JsonObject atB = observed( "rtpAtB" ).getAsJsonObject();
        assertEquals( 1111, atB.get( "ssrc" ).getAsInt(), atB.toString() );
        assertEquals( "hello from alice", atB.get( "payload" ).getAsString() );
        JsonObject atA = observed( "rtpAtA" ).getAsJsonObject();
        assertEquals( 3333, atA.get( "ssrc" ).getAsInt(), atA.toString() );
        assertEquals( "hello from bob, a longer packet than alice's", atA.get( "payload" ).getAsString() );
    }

    /**
     * The audio level a participant's opus packets carry in the header extension ssrc-audio-level makes the SFU tell
     * the others that this stream speaks, and its level (100 less the attenuation).
     */
    @Test
    public void audioLevelsShowWhoSpeaks() {
        assertEquals( "[\"cowork-2-stream-a\"]", text( "speaking" ) );
        assertEquals( "{\"cowork-2-stream-a\":90}", text( "audioLevels" ) );
    }

    /**
     * An offer of a participant that crosses the SFU's own pending offer (a new track of the other participant) is
     * answered with the sections it has, and the pending track is offered again afterwards.
     */
    @Test
    public void crossingOffersKeepThePendingTrack() {
        assertEquals( 3, sections( text( "pendingOfferA" ) ).size() );
        assertFalse( observed.has( "glareFailed" ), () -> observed.get( "glareFailed" ).getAsString() );
        assertEquals( 2, sections( text( "glareAnswerA" ) ).size(), text( "glareAnswerA" ) );
        String track = sections( text( "reofferA" ) ).get( 2 );
        assertTrue( track.contains( "\r\na=sendonly\r\n" ) && track.contains( "a=ssrc:3334 msid:stream-b b-audio2\r\n" ), track );
    }

    /**
     * Muting reaches the other participant as the muted state, and when the muted participant's offer stops sending its
     * audio, the SFU offers the other participant that section without the muted track. Sent again, the track comes
     * back in its own section only, with no new one.
     */
    @Test
    public void muteStopsTheTrack() {
        assertTrue( text( "mutedState" ).contains( "\"muted\":true" ) );
        String audio = sections( text( "offerToBAfterMute" ) ).get( 0 );
        assertTrue( audio.contains( "\r\na=recvonly\r\n" ) && !audio.contains( "a=ssrc:1111" ) && !audio.contains( "stream-a" ), audio );
        List<String> unmuted = sections( text( "offerToBAfterUnmute" ) );
        assertEquals( sections( text( "offerToBAfterMute" ) ).size(), unmuted.size(), text( "offerToBAfterUnmute" ) );
        assertTrue( unmuted.get( 0 ).contains( "a=ssrc:1111 msid:stream-a a-audio" ), text( "offerToBAfterUnmute" ) );
        assertEquals( 1, unmuted.stream().filter( section -> section.contains( "a=ssrc:1111 " ) ).count(), text( "offerToBAfterUnmute" ) );
    }

    /**
     * Leaving ends the call for the leaving client and tells the other one; what the other one sends is no longer
     * forwarded to it, and the room is gone once both have left.
     */
    @Test
    public void leaveStopsForwarding() {
        assertFalse( text( "forcedEndB" ).isEmpty() );
        assertTrue( text( "leftAtA" ).contains( "stream-b" ), text( "leftAtA" ) );
        assertEquals( "null", text( "rtpAtBAfterLeave" ) );
        assertEquals( "null", text( "roomAfterLeave" ) );
    }

    /**
     * A call that starts while the SRTP log is at debug level is recorded as a pcap file (Ethernet frames of UDP),
     * with the decrypted packets the SFU receives and those it forwards; calls before it recorded nothing.
     */
    @Test
    public void callIsRecordedAtDebugLevel() throws IOException {
        assertFalse( observed( "pcapBeforeSetting" ).getAsBoolean() );
        assertEquals( 1, observed( "pcapFiles" ).getAsJsonArray().size() );
        assertEquals( "recorded by the SFU", observed( "recordedRtpAtB" ).getAsJsonObject().get( "payload" ).getAsString() );
        DataInputStream in = new DataInputStream( new ByteArrayInputStream( Base64.getDecoder().decode( text( "pcap" ) ) ) );
        assertEquals( 0xA1B2C3D4, in.readInt() );
        in.skipBytes( 16 );
        assertEquals( 1, in.readInt() ); // Ethernet
        int withPayload = 0;
        while( in.available() > 0 ) {
            in.skipBytes( 8 );
            byte[] frame = new byte[in.readInt()];
            in.readInt();
            in.readFully( frame );
            assertEquals( 0x11, frame[14 + 9] ); // UDP
            if( new String( frame, StandardCharsets.ISO_8859_1 ).contains( "recorded by the SFU" ) ) {
                withPayload++;
            }
        }
        assertEquals( 2, withPayload );
    }

    /**
     * An SDP without rtcp-mux, or with a setup role that isn't one, is refused: the client gets the error and nothing
     * else happens.
     */
    @Test
    public void malformedSdpIsRefused() {
        assertEquals( "'a=rtcp-mux' missing in SDP", text( "withoutRtcpMux" ) );
        assertTrue( text( "unknownSetup" ).contains( "holdconn" ), text( "unknownSetup" ) );
    }
}
