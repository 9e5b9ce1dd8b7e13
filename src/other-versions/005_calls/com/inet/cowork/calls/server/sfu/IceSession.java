package com.inet.cowork.calls.server.sfu;

import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.sfu.pcap.PacketCapture;
import com.inet.cowork.calls.server.sfu.sdp.MediaDescription;
import com.inet.cowork.calls.server.sfu.sdp.SdpBuilder;
import com.inet.cowork.calls.server.sfu.transcript.CallTranscript;
import com.inet.cowork.calls.server.sfu.transcript.TranscriptRecorder;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.logging.JavaLogHandler;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.StaticLogger;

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
 * A call session of the SFU that sends speaking and audio level events to the participants.
 */
public class IceSession extends ParticipantRegistry
{
	/**
	 * A logger used by ice4j.
	 */
	@Nonnull
	private static final Logger log = LogManager.getLogger( "CoWork ice4j" );

	static
	{
		new JavaLogHandler( "org.ice4j", log, false );
		new JavaLogHandler( "org.jitsi", log, false );
		new JavaLogHandler( "JitsiConfig", log, false );

		// use the class loader of this plugin while the ice4j configuration gets initialized
		Thread.currentThread().setContextClassLoader( IceSession.class.getClassLoader() );

		// This is called only for its side effect of loading the harvest configuration.
		HarvestConfig.config.useDynamicPorts();

		AgentConfig.config.getSoftware();
	}

	@Nonnull
	final static IceLogCollector logFilter = new IceLogCollector( log );
	static
	{
		// all ice4j log messages pass the collector, which can buffer them
		((StaticLogger)log).addFilter( logFilter );
	}

	/**
	 * All the local media descriptions.
	 */
	@Nonnull
	private final List<MediaDescription> mediaDescriptions = new CopyOnWriteArrayList<>();

	/**
	 * The answer SDP builder.
	 */
	@Nonnull
	private final SdpBuilder sdpBuilder = new SdpBuilder();

	private int audioLevelTicks;

	private PacketCapture pcapWriter;

	/**
	 * Creates the ice4j session.
	 *
	 * @param channelUuid the channel
	 */
	public IceSession( @Nonnull GUID channelUuid )
	{
		super( channelUuid );
	}

	/**
	 * Receives a request for creating of the {@link SfuParticipant}.
	 *
	 * @param endpointId the identifier of the endpoint.
	 * @param visible    true if the {@link SfuParticipant} is external visible
	 * @return a new instance of {@link SfuParticipant}
	 */
	@Nonnull
	protected SfuParticipant newPeerEndpoint( @Nonnull final String endpointId, final boolean visible )
	{
		return new SfuParticipant( this, endpointId, visible );
	}

	/**
	 * Closes the session and the packet capture.
	 */
	@Override
	public void close()
	{
		super.close();

		// The field is read once and cleared before closing, so a second close() does not close
		// the capture twice.
		PacketCapture pcap = this.pcapWriter;
		if( pcap != null )
		{
			this.pcapWriter = null;
			pcap.close();
		}
	}

	/**
	 * Returns the {@link PacketCapture}.
	 *
	 * @return the {@link PacketCapture}.
	 */
	@Nullable
	PacketCapture getPcapWriter()
	{
		return pcapWriter;
	}

	@Nonnull
	Collection<MediaDescription> getMediaDescriptions()
	{
		return mediaDescriptions;
	}

	@Nonnull
	public SdpBuilder getSdpBuilder()
	{
		return sdpBuilder;
	}

	/**
	 * Sets the current speaking status for an participant.
	 *
	 * @param id the participant ID to change
	 * @param speaking the speaking status to set
	 */
	void updateSpeaking( @Nonnull String id, boolean speaking )
	{
		List<String> queue = getQueue();

		boolean changed;
		if( speaking )
		{
			// The contains check keeps each participant at most once in the queue. changed is true
			// only if the queue was actually modified.
			changed = !queue.contains( id ) && queue.add( id );
		}
		else
		{
			changed = queue.remove( id );
		}
		if( changed )
		{
			// Events are sent on the common pool so the media thread that reports speaking does
			// not block on the sockets. The queue is sent as it is at send time, not as a
			// snapshot.
			ForkJoinPool.commonPool().execute( () -> {
				WebSocketEventHandler eventHandler = WebSocketEventHandler.getInstance();
				WebSocketEventData event = new WebSocketEventData( "cowork.call.speaking", queue );
				for( String clientId : getParticipantIds() )
				{
					eventHandler.sendEvent( clientId, () -> event );
				}
				CoWorkCallsManager.PersistenceEvent.sendSpeaking( getChannelId(), queue );
			} );

			//notify transcript
			CallTranscript callTranscript = getTranscript();
			if( callTranscript != null )
			{
				callTranscript.setSpeaking( id, speaking );
			}
		}
	}

	@Nullable
	CallTranscript getTranscript()
	{
		return TranscriptRecorder.getInstance().getTranscript( getChannelId() );
	}

	void updateAudioLevel( String id, int audioLevel )
	{
		// A forced update is sent once there have been more calls than participants, roughly one
		// round per participant since the last event.
		boolean change = ++audioLevelTicks > getParticipantIds().size();
		Map<String, Integer> counters = getCounters();
		// The level is shifted by 100 to keep stored values non-negative; for example, -40 is
		// stored as 60.
		int newValue = audioLevel + 100;
		Integer oldValue = counters.put( id, newValue );
		if( !change && oldValue != null )
		{
			// Between forced updates, only a jump of more than 30 from the same participant's
			// previous value triggers an event.
			change = Math.abs( newValue - oldValue ) > 30;
		}
		if( change )
		{
			audioLevelTicks = 0;
			ForkJoinPool.commonPool().execute( () -> {
				WebSocketEventHandler eventHandler = WebSocketEventHandler.getInstance();
				WebSocketEventData event = new WebSocketEventData( "cowork.call.audiolevels", counters );
				for( String clientId : getParticipantIds() )
				{
					eventHandler.sendEvent( clientId, () -> event );
				}
				CoWorkCallsManager.PersistenceEvent.sendAudioLevel( getChannelId(), counters );
			} );
		}
	}

	@Override
	protected @Nonnull ParticipantEndpoint createParticipant( @Nonnull String id, boolean visible )
	{
		return newPeerEndpoint( id, visible );
	}
}
