/*
 * Turns the plugin's STUN, TURN, UDP port, TCP port and NAT address settings into ice4j candidate
 * harvesters and adds them to an Agent. Each ConfigValue parses its setting in convert. The UDP
 * and TCP values also close the harvesters of the previous value in setValue. natMappingConfig
 * rebuilds the shared static harvesters list whenever any of its three keys changes.
 * configureAgent reads these values on each call: with dynamic ports it adds only STUN and TURN
 * harvesters, otherwise the fixed-port and NAT mapping ones.
 */
package com.inet.cowork.calls.server.sfu;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigValues;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.harvest.CandidateHarvester;
import org.ice4j.ice.harvest.HostCandidateHarvester;
import org.ice4j.ice.harvest.SinglePortUdpHarvester;
import org.ice4j.ice.harvest.StaticMappingCandidateHarvester;
import org.ice4j.ice.harvest.StunCandidateHarvester;
import org.ice4j.ice.harvest.TcpHarvester;
import org.ice4j.ice.harvest.TurnCandidateHarvester;
import org.ice4j.security.LongTermCredential;

/**
 * Creates ICE {@link CandidateHarvester}s based on the plugin configuration. With dynamic ports only STUN and TURN
 * are used, otherwise the fixed UDP/TCP harvesters and the NAT mapping of static addresses apply.
 */
class IceHarvesterConfig {

	static final Logger log = LogManager.getLogger( "CoWork ICE" );

	private static final ConfigValue<List<CandidateHarvester>> stunServers = new ConfigValue<>( CoWorkCallsServerPlugin.CONFIG_STUN_SERVER )
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected List<CandidateHarvester> convert( final @Nonnull String externalValue ) throws IllegalArgumentException
		{
			final List<CandidateHarvester> harvesters = new ArrayList<>();
			// Each server is handled in its own try, so an entry that fails to parse or resolve is
			// logged and skipped without dropping the others.
			for( String server : (String[])CoWorkCallsServerPlugin.CONFIG_STUN_SERVER.convert( externalValue ) )
			{
				try
				{
					// The scheme only lets URI split a host:port entry, and the harvester still
					// uses UDP. getPort returns -1 when the entry has no port, so such an entry
					// gets 3478, the standard STUN port.
					URI uri = new URI( "tcp://" + server );
					String host = uri.getHost();
					int port = uri.getPort();
					if( port <= 0 )
					{
						port = 3478;
					}
					// one harvester for every resolved address of the host
					for( InetAddress address : InetAddress.getAllByName( host ) )
					{
						TransportAddress stunIP = new TransportAddress( address, port, Transport.UDP );
						harvesters.add( new StunCandidateHarvester( stunIP ) );
						log.info( "STUN Server: " + host + " " + stunIP );
					}
				}
				catch( Exception ex )
				{
					log.error( "Error with " + server, ex );
				}
			}
			return harvesters;
		}
	};

	private static final ConfigValue<List<CandidateHarvester>> turnServers = new ConfigValue<>( CoWorkCallsServerPlugin.CONFIG_TURN_SERVER )
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected List<CandidateHarvester> convert( final @Nonnull String externalValue )
		{
			final List<CandidateHarvester> harvesters = new ArrayList<>();
			// Each entry holds server, user name, password and transport in that order. Only the
			// transport "tls" selects TLS, and any other value selects UDP.
			for( String[] pair : (String[][])CoWorkCallsServerPlugin.CONFIG_TURN_SERVER.convert( externalValue ) )
			{
				try
				{
					URI uri = new URI( "tcp://" + pair[0] );
					String host = uri.getHost();
					int port = uri.getPort();
					if( port <= 0 )
					{
						port = 3478;
					}
					Transport transport = "tls".equals( pair[3] ) ? Transport.TLS : Transport.UDP;
					// Unlike the STUN value, the host name is passed on unresolved, so each entry
					// yields exactly one harvester.
					TransportAddress turnIP = new TransportAddress( host, port, transport );
					LongTermCredential cred = new LongTermCredential( pair[1], pair[2] );
					harvesters.add( new TurnCandidateHarvester( turnIP, cred ) );
				}
				catch( Exception ex )
				{
					log.error( "Error with " + pair, ex );
				}
			}
			return harvesters;
		}
	};

	private static final ConfigValue<List<CandidateHarvester>> udpHarvesters = new ConfigValue<>( CoWorkCallsServerPlugin.CALLS_UDP_PORT )
	{

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void setValue( final @Nullable String externalValue )
		{
			// The harvesters of the previous port are closed before super.setValue converts the
			// new value, so their sockets are released before new ones are bound. The cast holds
			// because convert only creates SinglePortUdpHarvesters.
			List<CandidateHarvester> lastHarvesters = get();
			if( lastHarvesters != null )
			{
				for( CandidateHarvester candidate : lastHarvesters )
				{
					( (SinglePortUdpHarvester)candidate ).close();
				}
			}
			super.setValue( externalValue );
		}

		@Override
		protected List<CandidateHarvester> convert( final @Nonnull String externalValue )
		{
			Integer port = CoWorkCallsServerPlugin.CALLS_UDP_PORT.convert( externalValue );
			if( port == null )
			{
				// Null marks an unset port; configureAgent tests for it to fall back to dynamic
				// ports.
				return null;
			}
			return new ArrayList<>( SinglePortUdpHarvester.createHarvesters( port ) );
		}
	};

	private static final ConfigValue<List<CandidateHarvester>> tcpHarvesters = new ConfigValue<>( CoWorkCallsServerPlugin.CALLS_TCP_PORT )
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void setValue( final @Nullable String externalValue )
		{
			// As with UDP, the old TcpHarvester is closed before the new port is converted and
			// bound.
			List<CandidateHarvester> lastHarvesters = get();
			if( lastHarvesters != null )
			{
				for( CandidateHarvester candidate : lastHarvesters )
				{
					( (TcpHarvester)candidate ).close();
				}
			}
			super.setValue( externalValue );
		}

		@Override
		protected List<CandidateHarvester> convert( final @Nonnull String externalValue ) throws IllegalArgumentException
		{
			Integer port = CoWorkCallsServerPlugin.CALLS_TCP_PORT.convert( externalValue );
			if( port != null )
			{
				try
				{
					List<CandidateHarvester> harvesters = new ArrayList<>();
					harvesters.add( new TcpHarvester( port ) );
					return harvesters;
				}
				catch( IOException e )
				{
					// A port that cannot be opened is logged and treated like an unset port, so
					// null is returned.
					log.error( e );
				}
			}
			return null;
		}
	};

	/**
	 * Static NAT mapping harvesters, replaced as a whole by natMappingConfig and added by
	 * configureAgent only when dynamic ports are off.
	 */
	@Nonnull
	private static List<CandidateHarvester> harvesters = new ArrayList<>();

	private static final ConfigValues natMappingConfig = new ConfigValues( new ConfigKey[] { CoWorkCallsServerPlugin.CALLS_NAT_ADDRESSES, CoWorkCallsServerPlugin.CALLS_UDP_PORT, CoWorkCallsServerPlugin.CALLS_TCP_PORT } )
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void changed()
		{
			// A fresh list is filled and assigned only at the end, so readers never see a
			// half-built list. After an exception, the harvesters built so far still replace the
			// old list.
			List<CandidateHarvester> list = new ArrayList<>();
			try
			{

				final String[][] natAddresses = get( CoWorkCallsServerPlugin.CALLS_NAT_ADDRESSES );
				final Integer udpPort = get( CoWorkCallsServerPlugin.CALLS_UDP_PORT );
				final Integer tcpPort = get( CoWorkCallsServerPlugin.CALLS_TCP_PORT );

				// One harvester is made per local address, NAT address and configured port: 2
				// local addresses, 1 NAT address and both ports give 4 harvesters. An empty NAT
				// list leaves the list empty.
				if( natAddresses.length > 0 )
				{
					/*
					 * map all allowed local addresses to every public address of the configured list
					 */
					for( InetAddress inetAddress : HostCandidateHarvester.getAllAllowedAddresses() )
					{
						for( String[] newAddresses : natAddresses )
						{
							InetAddress hostAddress = InetAddress.getByName( newAddresses[0] );
							if( udpPort != null )
							{
								TransportAddress natAddress = new TransportAddress( hostAddress, udpPort, Transport.UDP );
								TransportAddress localAddress = new TransportAddress( inetAddress, udpPort, Transport.UDP );
								list.add( new StaticMappingCandidateHarvester( natAddress, localAddress ) );
							}
							if( tcpPort != null )
							{
								TransportAddress natAddress = new TransportAddress( hostAddress, tcpPort, Transport.TCP );
								TransportAddress localAddress = new TransportAddress( inetAddress, tcpPort, Transport.TCP );
								list.add( new StaticMappingCandidateHarvester( natAddress, localAddress ) );
							}
						}
					}
				}
			}
			catch( Exception e )
			{
				log.error( e );
			}
			harvesters = list;
		}
	};

	private static final ConfigValue<Boolean> dynamicPorts = new ConfigValue<>( CoWorkCallsServerPlugin.CALLS_DYNAMIC_PORT );

	/**
	 * @return true if NAT mapping harvesters exist and dynamic ports are disabled
	 */
	static boolean hasStaticHarvesters()
	{
		return !harvesters.isEmpty() && !dynamicPorts.get();
	}

	/**
	 * Configures the agent with the harvesters of the current configuration.
	 *
	 * @param agent the agent to configure
	 */
	static void configureAgent( @Nonnull Agent agent )
	{
		final boolean useDynamicPorts = dynamicPorts.get();
		agent.setUseDynamicPorts( useDynamicPorts );

		if( useDynamicPorts )
		{
			// only STUN and TURN
			addHarvesters( agent, stunServers.get() );
			addHarvesters( agent, turnServers.get() );
		}
		else
		{
			// UDP/TCP static and NAT mapping
			addHarvesters( agent, udpHarvesters.get() );
			addHarvesters( agent, tcpHarvesters.get() );
			addHarvesters( agent, harvesters );

			// Without any fixed-port harvester, the agent is switched back to dynamic ports,
			// overriding the false set above; the NAT mapping harvesters stay added.
			if( udpHarvesters.get() == null && tcpHarvesters.get() == null )
			{
				agent.setUseDynamicPorts( true );
			}
		}
	}

	private static void addHarvesters( Agent agent, @Nullable List<? extends CandidateHarvester> harvesters )
	{
		// Unset config values arrive as null and add nothing.
		if( harvesters == null )
		{
			return;
		}
		for( CandidateHarvester harvester : harvesters )
		{
			agent.addCandidateHarvester( harvester );
		}
	}
}
