package com.inet.cowork.calls.server.sfu;

import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.sfu.pcap.PcapWriter;
import com.inet.cowork.calls.server.sfu.sdp.SdpBuilder;
import com.inet.cowork.calls.server.sfu.sdp.MediaDescription;
import com.inet.cowork.calls.server.sfu.transcript.CallTranscriptManager;
import com.inet.cowork.calls.server.sfu.transcript.TranscriptSession;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.logging.JavaLogHandler;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.StaticLogger;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.ice4j.ice.AgentConfig;
import org.ice4j.ice.harvest.HarvestConfig;

/**
 * A call conference that uses a selective forwarding unit (SFU) based on ice4j.
 */
public class SfuCall extends CallConference<Participant2> {

    @Nonnull
    private static final Logger LOG = LogManager.getLogger( "CoWork ice4j" );

    @Nonnull
    final static LogBuffer logBuffer = new LogBuffer( LOG );

    static {
        // route the logging of ice4j and jitsi to our logger
        new JavaLogHandler( "org.ice4j", LOG, false );
        new JavaLogHandler( "org.jitsi", LOG, false );
        new JavaLogHandler( "JitsiConfig", LOG, false );
        // ice4j and jitsi load their configuration through the context class loader. Setting it
        // here makes them see this plugin's classes.
        Thread.currentThread().setContextClassLoader( SfuCall.class.getClassLoader() );
        HarvestConfig config = HarvestConfig.config;
        // These calls only force HarvestConfig and AgentConfig to initialize now, under the class
        // loader set above.
        config.useDynamicPorts();
        AgentConfig agentConfig = AgentConfig.config;
        agentConfig.getSoftware();
        // install the log filter
        ((StaticLogger)LOG).addFilter( logBuffer );
    }

    @Nonnull
    private final List<MediaDescription> sdpDescriptors = new CopyOnWriteArrayList<>();

    @Nonnull
    private final SdpBuilder sdpBuilder = new SdpBuilder();

    private int audioLevelCounter;

    private PcapWriter pcapWriter;

    /**
     * Create a call conference with an SFU
     *
     * @param channelId the channel guid to identify the call
     */
    public SfuCall( @Nonnull GUID channelId ) {
        super( channelId );
        // A call that starts while the SRTP log is at debug level records its packets to the data folder.
        if( SrtpSession.LOG.isDebug() ) {
            try {
                Path folder = ((FilePersistence)Persistence.getInstance()).getPersistenceFolder().resolve( "pcap" );
                pcapWriter = new PcapWriter( folder.resolve( channelId + "-" + System.currentTimeMillis() + ".pcap" ) );
            } catch( IOException e ) {
                LOG.error( e );
            }
        }
    }

    /**
     * @param participantId participant who transmits audio
     * @param speaking speaking state of the participant
     */
    void setSpeaking( String participantId, boolean speaking ) {
        // The speakers list is changed in place, and the same list instance is sent asynchronously
        // below.
        List<String> speakers = getSpeakers();
        boolean changed = false;
        if( speaking ) {
            // The contains check keeps a participant from being listed twice as a speaker.
            if( !speakers.contains( participantId ) ) {
                changed = speakers.add( participantId );
            }
        } else {
            changed = speakers.remove( participantId );
        }

        if( changed ) {
            ForkJoinPool.commonPool().execute( () -> {
                WebSocketEventHandler socketEventHandler = WebSocketEventHandler.getInstance();
                WebSocketEventData eventData = new WebSocketEventData( "cowork.call.speaking", speakers );
                for( String sessionId : getParticipantIds() ) {
                    socketEventHandler.sendEvent( sessionId, () -> eventData );
                }
                CoWorkCallsManager.PersistenceEvent.sendSpeaking( getChannelId(), speakers );
            } );
            // while the participant speaks, the transcript keeps the participant's segment open
            TranscriptSession transcript = CallTranscriptManager.getInstance().getSession( getChannelId() );
            if( transcript != null ) {
                transcript.setPaused( participantId, speaking );
            }
        }
    }

    /**
     * @param participantId participant who transmits audio
     * @param audioLevel the new audio level (-100..0)
     */
    void updateAudioLevel( String participantId, int audioLevel ) {
        // Levels are sent about once per round of updates. With 3 call states, every fourth update
        // sends, unless a level jumps sooner.
        boolean doSend = ++audioLevelCounter > getCallStates().size();
        Map<String, Integer> audioLevels = getAudioLevels();
        // Shifts -100..0 to 0..100. For example, -40 becomes 60.
        int newAudioLevel = audioLevel + 100;
        Integer oldValue = audioLevels.put( participantId, newAudioLevel );
        // A change of more than 30 points forces an immediate send, for example 20 to 60. A
        // participant's first value never forces one.
        if( !doSend && oldValue != null && Math.abs( newAudioLevel - oldValue.intValue() ) > 30 ) {
            doSend = true;
        }

        if( doSend ) {
            // The counter resets on every send, including sends forced by a large jump.
            audioLevelCounter = 0;
            ForkJoinPool.commonPool().execute( () -> {
                WebSocketEventHandler socketEventHandler = WebSocketEventHandler.getInstance();
                WebSocketEventData eventData = new WebSocketEventData( "cowork.call.audiolevels", audioLevels );
                for( String sessionId : getParticipantIds() ) {
                    socketEventHandler.sendEvent( sessionId, () -> eventData );
                }
                CoWorkCallsManager.PersistenceEvent.sendAudioLevel( getChannelId(), audioLevels );
            } );
        }
    }

    @Nonnull
    @Override
    protected Participant2 createParticipant( @Nonnull String clientId, boolean persistent ) {
        return newSessionHandler( clientId, persistent );
    }

    @Nonnull
    protected SfuPeer newSessionHandler( @Nonnull String clientId, boolean persistent ) {
        return new SfuPeer( this, clientId, persistent );
    }

    /**
     * Close the call and the pcap writer if there is one
     */
    @Override
    public void close() {
        super.close();
        // The field is cleared before closing, so later getPcapWriter calls return null rather
        // than a closed writer.
        PcapWriter writer = pcapWriter;
        if( writer != null ) {
            pcapWriter = null;
            writer.close();
        }
    }

    /**
     * @return the current pcap writer or null if there is none
     */
    @Nullable
    PcapWriter getPcapWriter() {
        return pcapWriter;
    }

    /**
     * @return the SDP descriptors of this call
     */
    @Nonnull
    Collection<MediaDescription> getSdpDescriptors() {
        return sdpDescriptors;
    }

    /**
     * Returns the peers of this call; every participant of an SFU call is an {@link SfuPeer}.
     * @return the peers
     */
    @Nonnull
    @SuppressWarnings( "unchecked" )
    Collection<SfuPeer> getPeers() {
        return (Collection<SfuPeer>)(Collection<?>)getParticipants();
    }

    /**
     * @return the active SDP builder
     */
    @Nonnull
    public SdpBuilder getSdpBuilder() {
        return sdpBuilder;
    }
}
