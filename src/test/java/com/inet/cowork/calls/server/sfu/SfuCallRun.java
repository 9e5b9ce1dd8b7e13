package com.inet.cowork.calls.server.sfu;

import static com.inet.cowork.TestServer.map;

import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.cowork.TestServer;
import com.inet.cowork.calls.server.BehindLicenceCheck;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.sfu.dtls.TestPeer;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;

/**
 * A call through the SFU as {@link SfuMediaTest} needs it, run in a JVM of its own inside a private network namespace
 * (ice4j uses no loopback address): the program, two participants on WebSockets each with a {@link TestPeer} in the
 * browser's part, then mute, leave, a recorded call and a malformed SDP. What each step shows is printed at the end as
 * one JSON line after {@link #PREFIX}; a step that fails ends the run and names itself under "failed".
 * <p>
 * Joining a call ends at the licence check for every client here (the stand-in licence answers "no valid licence"), so
 * the participants begin behind it: what {@code CoWorkCallsManager.joinCall} does after the check is done through the
 * manager's own steps ({@link BehindLicenceCheck}).
 */
public class SfuCallRun {

    /** Starts the line with the observations. */
    static final String                 PREFIX       = "SFU-OBSERVATIONS ";

    private static final Map<String, Object> observed = new LinkedHashMap<>();

    /**
     * Runs the call and prints what it saw.
     * @param args none
     */
    public static void main( String[] args ) {
        String step = "start";
        try {
            TestServer.start();
            step = "malformed";
            malformedSdp();
            step = "answer";
            GUID channel = TestServer.channel( "sfu " + GUID.generateNew() );
            Participant a = new Participant( "alice", channel, "stream-a" );
            Participant b = new Participant( "bob", channel, "stream-b" );
            String[] audioA = TestPeer.media( false, "sendrecv", "stream-a a-audio", 1111 );
            String[] videoA = TestPeer.media( true, "sendrecv", "stream-a a-video", 2221, 2222 );
            String[] audioB = TestPeer.media( false, "sendrecv", "stream-b b-audio", 3333 );
            String[] videoB = TestPeer.media( true, "recvonly", null );
            a.answerJoinOffer( audioA, videoA );
            b.answerJoinOffer( audioB, videoB );
            observed.put( "offerA", a.offer() );
            observed.put( "answerA", a.lastSdp( "answer" ) );
            observed.put( "offerB", b.offer() );
            observed.put( "answerB", b.lastSdp( "answer" ) );
            observed.put( "renegotiationA", a.awaitSdp( "offer", s -> s.contains( "a=ssrc:3333" ) ) );

            step = "ice";
            observed.put( "profileA", a.peer.connect() );
            observed.put( "profileB", b.peer.connect() );
            observed.put( "pairA", a.peer.selectedPair() );
            observed.put( "pairB", b.peer.selectedPair() );
            observed.put( "participants", a.socket.await( "cowork.call.participants", p -> p.toString().split( "\"connected\":true" ).length == 3 ).toString() );

            step = "rtp";
            a.peer.sendRtp( 1111, 1, "hello from alice".getBytes(), -1 );
            observed.put( "rtpAtB", b.peer.receiveRtp( 3000 ) );
            b.peer.sendRtp( 3333, 7, "hello from bob, a longer packet than alice's".getBytes(), -1 );
            observed.put( "rtpAtA", a.peer.receiveRtp( 3000 ) );

            step = "levels";
            for( int i = 2; i < 40; i++ ) {
                a.peer.sendRtp( 1111, i, new byte[] { 1, 2, 3 }, 10 );
            }
            observed.put( "speaking", b.socket.await( "cowork.call.speaking", d -> true ).toString() );
            // both events are sent from the common pool, so the levels may come first; more packets send them again
            for( int i = 40; i < 70; i++ ) {
                a.peer.sendRtp( 1111, i, new byte[] { 1, 2, 3 }, 10 );
            }
            observed.put( "audioLevels", b.socket.await( "cowork.call.audiolevels", d -> true ).toString() );
            while( b.peer.receiveRtp( 300 ) != null ) {
                // the packets with levels
            }

            step = "glare";
            try {
                a.holdOffers = true;
                b.medias = new String[][] { audioB, videoB, TestPeer.media( false, "sendrecv", "stream-b b-audio2", 3334 ) };
                b.offer();
                observed.put( "pendingOfferA", a.awaitSdp( "offer", s -> s.contains( "a=ssrc:3334" ) ) );
                a.holdOffers = false;
                a.offer();
                observed.put( "glareAnswerA", a.lastSdp( "answer" ) );
                observed.put( "reofferA", a.awaitSdp( "offer", s -> s.contains( "a=ssrc:3334" ) ) );
            } catch( AssertionError e ) {
                observed.put( "glareFailed", e.getMessage() );
            }

            step = "mute";
            a.socket.send( "cowork.call.muted", map( "channelId", channel.toString(), "msid", "stream-a", "muted", true ) );
            observed.put( "mutedState", b.socket.await( "cowork.call.participants", p -> p.toString().contains( "\"muted\":true" ) ).toString() );
            audioA[1] = "recvonly";
            audioA[2] = null;
            audioA[3] = "";
            a.offer();
            observed.put( "offerToBAfterMute", b.awaitSdp( "offer", s -> !s.contains( "a=ssrc:1111" ) ) );
            System.arraycopy( TestPeer.media( false, "sendrecv", "stream-a a-audio", 1111 ), 0, audioA, 0, 4 );
            a.offer();
            observed.put( "offerToBAfterUnmute", b.awaitSdp( "offer", s -> s.contains( "a=ssrc:1111" ) ) );

            step = "leave";
            b.socket.send( "cowork.call.leave", map( "channelId", channel.toString() ) );
            observed.put( "forcedEndB", b.socket.await( "cowork.call.forcedend", d -> true ).getAsString() );
            observed.put( "leftAtA", a.socket.await( "cowork.call.participant.left", d -> true ).toString() );
            a.peer.sendRtp( 2221, 2, "after bob left".getBytes(), -1 );
            observed.put( "rtpAtBAfterLeave", String.valueOf( b.peer.receiveRtp( 1500 ) ) );
            b.peer.close();
            a.socket.send( "cowork.call.leave", map( "channelId", channel.toString() ) );
            a.socket.await( "cowork.call.forcedend", d -> true );
            a.peer.close();
            // the room is closed right after the client is told that its call ended
            for( long end = System.currentTimeMillis() + 2000; CoWorkCallsManager.getInstance().getCallStates( channel ) != null && System.currentTimeMillis() < end; ) {
                Thread.sleep( 20 );
            }
            observed.put( "roomAfterLeave", String.valueOf( CoWorkCallsManager.getInstance().getCallStates( channel ) ) );

            step = "fingerprint";
            wrongFingerprint( a.peer );

            step = "pcap";
            Path folder = ( (FilePersistence)Persistence.getInstance() ).getPersistenceFolder().resolve( "pcap" );
            observed.put( "pcapBeforeSetting", Files.exists( folder ) );
            recordedCall( folder );
            step = null;
        } catch( Throwable e ) {
            e.printStackTrace();
            observed.put( "failed", step + ": " + e );
        }
        System.out.println( PREFIX + new Gson().toJson( observed ) );
        System.out.flush();
        Runtime.getRuntime().halt( 0 );
    }

    /**
     * A participant whose SDP claims the fingerprint of another peer's certificate: the SFU ends the handshake.
     * @param other the other peer
     * @throws Exception if a step before the handshake fails
     */
    private static void wrongFingerprint( TestPeer other ) throws Exception {
        GUID channel = TestServer.channel( "sfu " + GUID.generateNew() );
        Participant d = new Participant( "alice", channel, "stream-d" );
        d.peer.claimedFingerprint = TestPeer.attribute( other.sdp( true, TestPeer.media( false, "inactive", null ) ), "fingerprint" );
        d.answerJoinOffer( TestPeer.media( false, "sendrecv", "stream-d d-audio", 7777 ) );
        try {
            d.peer.connect();
            observed.put( "wrongFingerprint", "connected" );
        } catch( Exception e ) {
            observed.put( "wrongFingerprint", e.toString() );
        }
        observed.put( "wrongFingerprintState", d.socket.await( "cowork.call.participants", p -> p.toString().contains( "\"failed\":true" ) ).toString() );
        d.socket.send( "cowork.call.leave", map( "channelId", channel.toString() ) );
        d.peer.close();
    }

    /**
     * Answers the SFU's offer without rtcp-mux, then with a setup role that isn't one; the SFU refuses both.
     * @throws Exception if the peer can't be made
     */
    private static void malformedSdp() throws Exception {
        GUID channel = TestServer.channel( "sfu " + GUID.generateNew() );
        Participant c = new Participant( "alice", channel, "stream-c" );
        String offer = c.awaitSdp( "offer", s -> true );
        String answer = c.answer( offer );
        c.sendSdp( "answer", answer.replace( "a=rtcp-mux\r\n", "" ) );
        observed.put( "withoutRtcpMux", c.socket.await( "error", d -> true ).getAsString() );
        c.sendSdp( "answer", answer.replace( "a=setup:active", "a=setup:holdconn" ) );
        observed.put( "unknownSetup", c.socket.await( "error", d -> true ).getAsString() );
        c.peer.close();
    }

    /**
     * A call of two new participants while the SRTP log is at debug level, whose packets the SFU then records.
     * @param folder where the recordings go
     * @throws Exception if a step fails
     */
    private static void recordedCall( Path folder ) throws Exception {
        System.setProperty( "cowork.debug", "true" );
        GUID channel = TestServer.channel( "sfu " + GUID.generateNew() );
        Participant a = new Participant( "alice", channel, "stream-ra" );
        System.clearProperty( "cowork.debug" );
        Participant b = new Participant( "bob", channel, "stream-rb" );
        a.answerJoinOffer( TestPeer.media( false, "sendrecv", "stream-ra ra-audio", 5555 ) );
        b.answerJoinOffer( TestPeer.media( false, "sendrecv", "stream-rb rb-audio", 6666 ) );
        a.offer();
        b.offer();
        a.peer.connect();
        b.peer.connect();
        a.socket.await( "cowork.call.participants", p -> p.toString().split( "\"connected\":true" ).length == 3 );
        a.peer.sendRtp( 5555, 1, "recorded by the SFU".getBytes(), -1 );
        observed.put( "recordedRtpAtB", b.peer.receiveRtp( 3000 ) );
        for( Participant p : new Participant[] { a, b } ) {
            p.socket.send( "cowork.call.leave", map( "channelId", channel.toString() ) );
            p.socket.await( "cowork.call.forcedend", d -> true );
            p.peer.close();
        }
        try( Stream<Path> files = Files.list( folder ) ) {
            List<Path> pcaps = files.collect( Collectors.toList() );
            observed.put( "pcapFiles", pcaps.stream().map( p -> p.getFileName().toString() ).collect( Collectors.toList() ) );
            observed.put( "pcap", Base64.getEncoder().encodeToString( Files.readAllBytes( pcaps.get( 0 ) ) ) );
        }
    }

    /**
     * A participant: a WebSocket of a user whose SDP and ICE events its {@link TestPeer} handles as a browser does
     * (offers of the server are answered at once, candidates added), joined to the channel's call.
     */
    static class Participant extends TestServer.Socket {

        final TestPeer              peer;

        final TestServer.Socket     socket = this;

        final GUID                  channel;

        /** The SDPs of the server as "offer …" or "answer …", in order. */
        final List<String>          sdps   = new CopyOnWriteArrayList<>();

        private final LinkedBlockingQueue<String> sdpQueue = new LinkedBlockingQueue<>();

        private final StringBuilder part   = new StringBuilder();

        private final ExecutorService handler = Executors.newSingleThreadExecutor();

        /** This peer's sections, index by index. */
        volatile String[][]         medias = {};

        /** Offers of the server are kept unanswered while this is set. */
        volatile boolean            holdOffers;

        private boolean             trickled;

        /**
         * Connects as the user and joins the channel's call with one stream.
         * @param login the user
         * @param channel the channel
         * @param streamId the stream of the call state
         * @throws Exception if the peer can't be made or the join fails
         */
        Participant( String login, GUID channel, String streamId ) throws Exception {
            super( login );
            send( "cowork.getteamsandchannels", null );
            await( "cowork.teamsandchannels", t -> true );
            this.channel = channel;
            this.peer = new TestPeer( login );
            // what joinCall does behind its licence check
            BehindLicenceCheck.join( channel, BehindLicenceCheck.clientOf( login ), login, streamId, false );
        }

        /** One send at a time: the handler answers offers while the run sends its events. */
        @Override
        public synchronized void send( String event, Object data ) {
            super.send( event, data );
        }

        @Override
        public CompletionStage<?> onText( WebSocket webSocket, CharSequence data, boolean last ) {
            if( handler == null ) {
                // a push of the connection's opening, before this participant is made
                return super.onText( webSocket, data, last );
            }
            part.append( data );
            if( last ) {
                JsonObject event = JsonParser.parseString( part.toString() ).getAsJsonObject();
                part.setLength( 0 );
                handler.execute( () -> {
                    try {
                        handle( event );
                    } catch( Throwable e ) {
                        e.printStackTrace();
                    }
                } );
            }
            return super.onText( webSocket, data, last );
        }

        private void handle( JsonObject event ) {
            JsonElement data = event.get( "data" );
            switch( event.get( "event" ).getAsString() ) {
                case "cowork.call.sdp":
                    JsonObject sdp = JsonParser.parseString( data.getAsJsonObject().get( "sdp" ).getAsString() ).getAsJsonObject();
                    String type = sdp.get( "type" ).getAsString();
                    String text = sdp.get( "sdp" ).getAsString();
                    peer.setRemoteDescription( text );
                    if( "offer".equals( type ) && medias.length > 0 && !holdOffers ) {
                        sendSdp( "answer", answer( text ) );
                    }
                    sdps.add( type + " " + text );
                    sdpQueue.add( type + " " + text );
                    break;
                case "cowork.call.sdp.icecandidate":
                    String candidate = JsonParser.parseString( data.getAsJsonObject().get( "icecandidate" ).getAsString() ).getAsJsonObject().get( "candidate" ).getAsString();
                    peer.addRemoteCandidate( candidate );
                    break;
                default:
            }
        }

        /**
         * The answer to an offer of the server: the sections the server offers, each sending this peer's track of the
         * same index if the server receives it, receiving if the server sends.
         */
        private String answer( String offer ) {
            String[] sections = offer.split( "\r\nm=" );
            String[][] answer = new String[sections.length - 1][];
            for( int i = 1; i < sections.length; i++ ) {
                boolean video = sections[i].startsWith( "video" );
                String direction = direction( sections[i] );
                String[] own = i - 1 < medias.length ? medias[i - 1] : TestPeer.media( video, "recvonly", null );
                boolean send = !own[1].equals( "recvonly" ) && !own[1].equals( "inactive" ) && ( direction.equals( "sendrecv" ) || direction.equals( "recvonly" ) );
                boolean receive = direction.equals( "sendrecv" ) || direction.equals( "sendonly" );
                String[] media = send ? own.clone() : TestPeer.media( video, "inactive", null );
                media[1] = send ? receive ? "sendrecv" : "sendonly" : receive ? "recvonly" : "inactive";
                answer[i - 1] = media;
            }
            if( answer.length > medias.length ) {
                String[][] all = Arrays.copyOf( medias, answer.length );
                for( int i = medias.length; i < all.length; i++ ) {
                    all[i] = TestPeer.media( answer[i][0].equals( "video" ), "recvonly", null );
                }
                medias = all;
            }
            return peer.sdp( false, answer );
        }

        private static String direction( String section ) {
            for( String direction : new String[] { "sendrecv", "sendonly", "recvonly", "inactive" } ) {
                if( section.contains( "\r\na=" + direction + "\r\n" ) ) {
                    return direction;
                }
            }
            return "sendrecv";
        }

        /**
         * Sends an SDP of this peer.
         * @param type offer or answer
         * @param sdp the SDP
         */
        void sendSdp( String type, String sdp ) {
            send( "cowork.call.sdp", map( "channelId", channel.toString(), "sdp", new Gson().toJson( map( "type", type, "sdp", sdp ) ) ) );
            if( !trickled ) {
                trickled = true;
                for( String candidate : peer.localCandidates() ) {
                    send( "cowork.call.sdp.icecandidate", map( "channelId", channel.toString(), "icecandidate", candidate ) );
                }
            }
        }

        /**
         * Answers the server's offer of the join, then the peer offers its own tracks with the next call of
         * {@link #offer()}.
         * @param tracks this peer's sections
         */
        void answerJoinOffer( String[]... tracks ) {
            String offer = awaitSdp( "offer", s -> true );
            medias = tracks;
            sendSdp( "answer", answer( offer ) );
        }

        /**
         * Offers this peer's sections and waits for the answer.
         * @return the offer
         */
        String offer() {
            String offer = peer.sdp( true, medias );
            sendSdp( "offer", offer );
            awaitSdp( "answer", s -> true );
            return offer;
        }

        /**
         * Waits for the next SDP of the type from the server that fulfils the test.
         */
        String awaitSdp( String type, Predicate<String> test ) {
            long end = System.currentTimeMillis() + 10000;
            try {
                for( String sdp; ( sdp = sdpQueue.poll( end - System.currentTimeMillis(), TimeUnit.MILLISECONDS ) ) != null; ) {
                    if( sdp.startsWith( type + " " ) && test.test( sdp ) ) {
                        return sdp.substring( type.length() + 1 );
                    }
                }
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
            }
            throw new AssertionError( "no " + type + " from the server, got " + sdps );
        }

        /**
         * @param type offer or answer
         * @return the last SDP of the type from the server
         */
        String lastSdp( String type ) {
            for( int i = sdps.size() - 1; i >= 0; i-- ) {
                if( sdps.get( i ).startsWith( type + " " ) ) {
                    return sdps.get( i ).substring( type.length() + 1 );
                }
            }
            return null;
        }
    }
}
