package com.inet.cowork.calls.server.sfu;

import static com.inet.cowork.TestServer.http;
import static com.inet.cowork.TestServer.json;
import static com.inet.cowork.TestServer.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inet.cowork.TestServer;
import com.inet.cowork.TestServer.Socket;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.calls.server.BehindLicenceCheck;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.sfu.dtls.DtlsCertificate;
import com.inet.cowork.calls.server.sfu.dtls.DtlsTransport;
import com.inet.cowork.calls.server.sfu.packets.RtpRtcpPacket;
import com.inet.cowork.calls.server.sfu.sdp.MediaDescription;
import com.inet.cowork.calls.server.sfu.sdp.SdpBuilder;
import com.inet.cowork.calls.server.sfu.sdp.SdpParser;
import com.inet.cowork.calls.server.sfu.sdp.SdpSession;
import com.inet.cowork.calls.server.sfu.transcript.CallTranscriptManager;
import com.inet.id.GUID;
import com.inet.plugin.launcher.Settings;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import replacement.ReplacementServer;

/**
 * Transcription of a call: started and stopped by a participant, a speaker's Opus audio through the SFU's media
 * session to a transcript segment, each provider against the replacement server, the summary, the web API.
 * <p>
 * A call can't be joined here: {@link CoWorkCallsManager#joinCall} asks for a licence, which the stand-in never has.
 * The tests begin behind that check, with what joinCall does after it: the participant and its stream state in the
 * call's SFU room, and the call listeners told.
 */
public class TranscriptionTest {

    private static final String        KEY    = "transcript-test-key";

    private static ReplacementServer   replacement;

    private static Map<String, String> config;

    private final List<Socket>         sockets = new ArrayList<>();

    private GUID                       channel;

    private Socket                     alice, bob;

    private String                     aliceClient, bobClient;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        replacement = ReplacementServer.start( 0, KEY );
        config = Settings.get().getConfig();
        String base = "http://127.0.0.1:" + replacement.getPort();
        config.put( "cowork.calls.transcription.openai.url", base + "/v1/audio/transcriptions" );
        config.put( "cowork.calls.transcription.ovh.url", base + "/v1/audio/transcriptions" );
        config.put( "cowork.calls.transcription.mistral.url", base + "/v1/audio/transcriptions" );
        config.put( "cowork.calls.transcription.gladia.url", base + "/gladia/v2/" );
        config.put( "cowork.calls.transcription.custom.url", base + "/v1/audio/transcriptions" );
        config.put( "cowork.calls.transcription.summary.url", base + "/v1/chat/completions" );
        for( String key : List.of( "apikey", "ovh.apikey", "mistral.apikey", "gladia.apikey", "custom.apikey" ) ) {
            config.put( "cowork.calls.transcription." + key, KEY );
        }
    }

    @AfterAll
    static void stop() {
        config.keySet().removeIf( key -> key.startsWith( "cowork.calls.transcription." ) );
        replacement.stop();
    }

    /** A new channel of alice and bob, both in its call, transcription in manual mode with OpenAI. */
    @BeforeEach
    void call() throws Exception {
        config.put( "cowork.calls.transcription.mode", "manual" );
        config.put( "cowork.calls.transcription.provider", "openai" );
        config.put( "cowork.calls.transcription.summary.enabled", "false" );
        channel = TestServer.channel( "transcript " + GUID.generateNew() );
        alice = open( "alice" );
        aliceClient = BehindLicenceCheck.clientOf( "alice" );
        bob = open( "bob" );
        bobClient = BehindLicenceCheck.clientOf( "bob" );
        BehindLicenceCheck.join( channel, aliceClient, "alice", "stream-a", false );
        BehindLicenceCheck.join( channel, bobClient, "bob", "stream-b", false );
    }

    @AfterEach
    void close() {
        CoWorkCallsManager.getInstance().removeRoom( channel );
        sockets.forEach( Socket::close );
    }

    private Socket open( String login ) {
        Socket socket = new Socket( login );
        sockets.add( socket );
        socket.send( "cowork.getteamsandchannels", null );
        socket.await( "cowork.teamsandchannels", t -> true );
        return socket;
    }

    private static boolean state( JsonElement data, GUID channel, boolean active ) {
        return data.getAsJsonObject().get( "channelId" ).getAsString().equals( channel.toString() ) && data.getAsJsonObject().get( "active" ).getAsBoolean() == active;
    }

    private void startTranscription() {
        alice.send( "cowork.call.transcription.start", map( "channelId", channel.toString() ) );
        alice.await( "cowork.call.transcription.state", d -> state( d, channel, true ) );
    }

    /**
     * alice speaks in the call: her browser's Opus packets (with the audio level header extension) reach her media
     * session over DTLS-SRTP on this machine, are decoded and cut into a segment, which the provider transcribes.
     * @param frame the samples of a packet at 48 kHz, 960 for 20 ms
     * @return the segment the call's clients get
     */
    private JsonObject speak( int frame ) throws Exception {
        try( DatagramSocket server = new DatagramSocket( 0, InetAddress.getLoopbackAddress() ); DatagramSocket client = new DatagramSocket( 0, InetAddress.getLoopbackAddress() ) ) {
            server.connect( client.getLocalSocketAddress() );
            client.connect( server.getLocalSocketAddress() );
            String fingerprint = DtlsCertificate.getFingerprint();
            CompletableFuture<DtlsTransport> serverSide = CompletableFuture.supplyAsync( () -> new DtlsTransport( server, fingerprint, false ) );
            DtlsTransport browser = new DtlsTransport( client, fingerprint, true );
            SfuCall room = (SfuCall)CoWorkCallsManager.getInstance().getRooms().stream().filter( r -> r.getChannelId().equals( channel ) ).findFirst().get();
            String offer = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:stream-a track-a\r\na=rtpmap:111 opus/48000/2\r\n"
                            + "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\na=ssrc:4711 cname:alice\r\n";
            MediaDescription stream = new MediaDescription( false );
            stream.updateFrom( new SdpParser( offer, new SdpSession( new SdpBuilder(), "u", "p" ) ).getMediaSections().get( 0 ) );
            SrtpSession session = new SrtpSession( serverSide.get(), room, aliceClient, List.of( stream ) );

            OpusEncoder encoder = new OpusEncoder( 48000, 2, OpusApplication.OPUS_APPLICATION_VOIP );
            short[] pcm = new short[frame * 2];
            byte[] opus = new byte[1000];
            for( int i = 0; i < 144000 / frame; i++ ) {
                boolean speaking = i < 48000 / frame; // one second of a loud 440 Hz tone, then silence
                for( int s = 0; s < frame; s++ ) {
                    pcm[2 * s] = pcm[2 * s + 1] = speaking ? (short)( 12000 * Math.sin( 2 * Math.PI * 440 * ( i * frame + s ) / 48000 ) ) : 0;
                }
                int length = encoder.encode( pcm, 0, frame, opus, 0, opus.length );
                RtpRtcpPacket packet = new RtpRtcpPacket();
                byte[] b = packet.getBuffer();
                // RTP with the one-byte header extension: id 1, the level (-dBov) and the voice flag
                byte[] header = { (byte)0x90, 111, (byte)( i >> 8 ), (byte)i, 0, 0, (byte)( i >> 8 ), (byte)i, 0, 0, 0x12, 0x67, (byte)0xBE, (byte)0xDE, 0, 1,
                                  0x10, (byte)( speaking ? 0x80 | 10 : 127 ), 0, 0 };
                System.arraycopy( header, 0, b, 0, header.length );
                System.arraycopy( opus, 0, b, header.length, length );
                packet.setLength( header.length + length );
                packet.updateType();
                RtpRtcpPacket encrypted = browser.getConnection().protect( packet );
                encrypted.getDatagram().setSocketAddress( server.getLocalSocketAddress() ); // the thread's packet may have gone elsewhere before
                browser.send2( encrypted );
                session.handleIncomingPacket( new RtpRtcpPacket() );
            }
        }
        alice.await( "cowork.call.transcript", TranscriptionTest::spoken );
        return bob.await( "cowork.call.transcript", TranscriptionTest::spoken ).getAsJsonObject();
    }

    private static boolean spoken( JsonElement segment ) {
        return segment.getAsJsonObject().has( "text" ) && !segment.getAsJsonObject().get( "text" ).isJsonNull();
    }

    /** A participant starts the transcription: every participant gets the started state. */
    @Test
    public void startSendsStartedState() {
        startTranscription();
        bob.await( "cowork.call.transcription.state", d -> state( d, channel, true ) );
        assertTrue( CallTranscriptManager.getInstance().isTranscribing( channel ) );
    }

    /** A participant stops the transcription: every participant gets the stopped state. */
    @Test
    public void stopSendsStoppedState() {
        startTranscription();
        bob.send( "cowork.call.transcription.stop", map( "channelId", channel.toString() ) );
        alice.await( "cowork.call.transcription.state", d -> state( d, channel, false ) );
        bob.await( "cowork.call.transcription.state", d -> state( d, channel, false ) );
        assertFalse( CallTranscriptManager.getInstance().isTranscribing( channel ) );
    }

    /** alice's audio becomes a segment with her name that the call's clients get; its text is the provider's. */
    @Test
    public void speakerAudioBecomesSegment() throws Exception {
        startTranscription();
        JsonObject segment = speak( 960 );
        assertEquals( "Alice", segment.get( "speakerName" ).getAsString() );
        assertEquals( TestServer.id( "alice" ).toString(), segment.get( "speakerUserId" ).getAsString() );
        assertTrue( segment.get( "text" ).getAsString().matches( "Stand-in transcript, no speech recognition: 1\\.[0-9] s of sound at -[0-9]+ dBFS in [0-9.]+ s of audio" ), segment.toString() );
    }

    /** Each provider's request reaches the replacement server, and its answer becomes the segment's text. */
    @ParameterizedTest
    @ValueSource( strings = { "ovh", "mistral", "gladia", "custom" } )
    public void providerAnswerBecomesSegment( String provider ) throws Exception {
        config.put( "cowork.calls.transcription.provider", provider );
        startTranscription();
        assertTrue( speak( 960 ).get( "text" ).getAsString().startsWith( "Stand-in transcript, no speech recognition: 1." ) );
    }

    /** Opus packets longer than 20 ms (here 40 ms) are decoded too: the segment holds the second of sound. */
    @Test
    public void longOpusPacketsBecomeSegment() throws Exception {
        startTranscription();
        assertTrue( speak( 1920 ).get( "text" ).getAsString().startsWith( "Stand-in transcript, no speech recognition: 1." ) );
    }

    /** The transcript of a running transcription is read back through the plugin's web API endpoint. */
    @Test
    public void transcriptReadThroughWebApi() {
        startTranscription();
        JsonObject transcript = json( http( "admin", "GET", "/api/cowork/api/callTranscript/" + channel, null ).body() ).getAsJsonObject();
        assertEquals( channel.toString(), transcript.get( "channelId" ).getAsString() );
        assertEquals( "cowork.calls.transcript.event.transcript.started", transcript.getAsJsonArray( "segments" ).get( 0 ).getAsJsonObject().get( "systemMessageKey" ).getAsString() );
        assertEquals( 404, http( "admin", "GET", "/api/cowork/api/callTranscript/" + GUID.generateNew(), null ).statusCode() );
    }

    /** With the summary enabled, the stopped transcript is posted to the channel with the chat service's summary. */
    @Test
    public void summaryPostedWithTranscript() throws Exception {
        config.put( "cowork.calls.transcription.summary.enabled", "true" );
        startTranscription();
        alice.send( "cowork.call.transcription.stop", map( "channelId", channel.toString() ) );
        alice.await( "cowork.call.transcription.state", d -> state( d, channel, false ) );
        List<CoWorkMessage> messages = List.of();
        for( int i = 0; i < 100 && messages.isEmpty(); i++, Thread.sleep( 100 ) ) {
            messages = CoWorkManager.getInstance().getMessagesInChannel( channel, null );
        }
        assertTrue( messages.get( 0 ).getText().startsWith( "Local stand-in, no language model: your message \"Please summarize the following meeting transcript:" ), messages.get( 0 ).getText() );
        assertEquals( 1, messages.get( 0 ).getAttachmentsIds().size() );
    }

    /**
     * Starting is refused in a channel the user can't see (an error answers), and ignored from a client outside the
     * call: no state is sent, nothing is transcribed.
     */
    @Test
    public void startRefused() throws Exception {
        Socket carol = new Socket( "carol" );
        sockets.add( carol );
        carol.send( "cowork.call.transcription.start", map( "channelId", channel.toString() ) );
        assertEquals( "Not allowed to start transcription in this channel.", carol.await( "error", d -> true ).getAsString() );
        Socket outside = open( "alice" );
        outside.send( "cowork.call.transcription.start", map( "channelId", channel.toString() ) );
        outside.send( "cowork.getteamsandchannels", null );
        outside.await( "cowork.teamsandchannels", t -> true );
        assertFalse( CallTranscriptManager.getInstance().isTranscribing( channel ) );
        assertFalse( outside.pending().toString().contains( "cowork.call.transcription.state" ), outside.pending().toString() );
    }
}
