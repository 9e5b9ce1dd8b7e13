/*
 * Turns the call settings into ice4j candidate harvesters and attaches them to ICE agents. Each
 * ConfigValue parses its setting into a list of harvesters through convert and parse; the UDP and
 * TCP values close the harvesters of their previous value before taking a new one. NAT_MAPPINGS
 * rebuilds the static mapping harvesters whenever the NAT addresses or either port change, and
 * publishes them in a shared static field. configureAgent then uses either the STUN and TURN
 * harvesters (dynamic ports) or the fixed-port harvesters plus the static mappings.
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
 * Configures the ICE candidate harvesters of an agent from the call settings
 */
class IceConfig {

    static final Logger LOG = LogManager.getLogger( "CoWork ICE" );

    /**
     * Parses the STUN setting into one harvester per resolved server address, so a host that
     * resolves to two addresses yields two harvesters.
     */
    private static final ConfigValue<List<CandidateHarvester>> STUN_SERVER = new ConfigValue<List<CandidateHarvester>>( CoWorkCallsServerPlugin.CONFIG_STUN_SERVER ) {

        @SuppressWarnings( "synthetic-access" )
        protected List<CandidateHarvester> parse( @Nonnull String strValue ) {
            List<CandidateHarvester> list = new ArrayList<>();
            String[] servers = CoWorkCallsServerPlugin.CONFIG_STUN_SERVER.convert( strValue );
            for( String server : servers ) {
                try {
                    URI uri = new URI( "tcp://" + server );
                    String host = uri.getHost();
                    int port = uri.getPort();
                    // getPort returns -1 when the entry has no port, so an entry such as "host"
                    // falls back to 3478, the standard STUN/TURN port.
                    if( port <= 0 ) {
                        port = 3478;
                    }

                    for( InetAddress address : InetAddress.getAllByName( host ) ) {
                        TransportAddress serverAddress = new TransportAddress( address, port, Transport.UDP );
                        list.add( new StunCandidateHarvester( serverAddress ) );
                        LOG.info( "STUN Server: " + host + " " + serverAddress );
                    }
                } catch( Exception e ) {
                    LOG.error( "Error with " + server, e );
                }
            }
            return list;
        }

        // convert delegates to parse so that the stored value is the ready-made harvester list
        // rather than the raw string.
        @Override
        protected Object convert( @Nonnull String strValue ) throws IllegalArgumentException {
            return parse( strValue );
        }
    };

    private static final ConfigValue<List<CandidateHarvester>> TURN_SERVER = new ConfigValue<List<CandidateHarvester>>( CoWorkCallsServerPlugin.CONFIG_TURN_SERVER ) {

        @SuppressWarnings( "synthetic-access" )
        protected List<CandidateHarvester> parse( @Nonnull String strValue ) {
            List<CandidateHarvester> list = new ArrayList<>();
            // Each TURN entry is an array: index 0 holds host and optional port, 1 the user name,
            // 2 the password and 3 the transport.
            String[][] servers = CoWorkCallsServerPlugin.CONFIG_TURN_SERVER.convert( strValue );
            for( String[] server : servers ) {
                try {
                    URI uri = new URI( "tcp://" + server[0] );
                    String host = uri.getHost();
                    int port = uri.getPort();
                    if( port <= 0 ) {
                        port = 3478;
                    }
                    // Use UDP by default. TLS is supposed to use TCP.
                    Transport transport = "tls".equals( server[3] ) ? Transport.TLS : Transport.UDP;
                    // Unlike STUN, the host is not resolved here, so each entry gives exactly one
                    // harvester.
                    TransportAddress serverAddress = new TransportAddress( host, port, transport );
                    LongTermCredential longTermCredential = new LongTermCredential( server[1], server[2] );
                    list.add( new TurnCandidateHarvester( serverAddress, longTermCredential ) );
                } catch( Exception e ) {
                    LOG.error( "Error with " + server, e );
                }
            }
            return list;
        }

        @Override
        protected Object convert( @Nonnull String strValue ) throws IllegalArgumentException {
            return parse( strValue );
        }
    };

    private static final ConfigValue<List<CandidateHarvester>> UDP_HARVESTERS = new ConfigValue<List<CandidateHarvester>>( CoWorkCallsServerPlugin.CALLS_UDP_PORT ) {
        @Override
        protected void setValue( @Nullable String strValue ) {
            // The harvesters of the previous value are closed before super.setValue stores the new
            // one, so that their sockets on the old port are released.
            List<CandidateHarvester> list = get();
            if( list != null ) {
                for( CandidateHarvester harvester : list ) {
                    ((SinglePortUdpHarvester)harvester).close();
                }
            }
            super.setValue( strValue );
        }

        @SuppressWarnings( "synthetic-access" )
        protected List<CandidateHarvester> parse( @Nonnull String strValue ) {
            Integer port = CoWorkCallsServerPlugin.CALLS_UDP_PORT.convert( strValue );
            // No configured UDP port leaves the value null, which configureAgent reads as "no
            // fixed UDP port".
            if( port == null ) {
                return null;
            }
            return new ArrayList<>( SinglePortUdpHarvester.createHarvesters( port.intValue() ) );
        }

        @Override
        protected Object convert( @Nonnull String strValue ) throws IllegalArgumentException {
            return parse( strValue );
        }
    };

    private static final ConfigValue<List<CandidateHarvester>> TCP_HARVESTERS = new ConfigValue<List<CandidateHarvester>>( CoWorkCallsServerPlugin.CALLS_TCP_PORT ) {
        @Override
        protected void setValue( @Nullable String strValue ) {
            List<CandidateHarvester> list = get();
            if( list != null ) {
                for( CandidateHarvester harvester : list ) {
                    ((TcpHarvester)harvester).close();
                }
            }
            super.setValue( strValue );
        }

        @SuppressWarnings( "synthetic-access" )
        protected List<CandidateHarvester> parse( @Nonnull String strValue ) throws IllegalArgumentException {
            // TcpHarvester binds its port when it is constructed; an IOException there is logged
            // and the value becomes null, just as if no TCP port were set.
            Integer port = CoWorkCallsServerPlugin.CALLS_TCP_PORT.convert( strValue );
            if( port != null ) {
                try {
                    List<CandidateHarvester> list = new ArrayList<>();
                    list.add( new TcpHarvester( port.intValue() ) );
                    return list;
                } catch( IOException e ) {
                    LOG.error( e );
                    return null;
                }
            }
            return null;
        }

        @Override
        protected Object convert( @Nonnull String strValue ) throws IllegalArgumentException {
            return parse( strValue );
        }
    };

    /**
     * the harvesters for the static mapping
     */
    @Nonnull
    private static List<CandidateHarvester> staticHarvesters = new ArrayList<>();

    /**
     * Create the harvesters for the static mapping of the configured NAT addresses to the local addresses of the host machine
     */
    private static final ConfigValues NAT_MAPPINGS = new ConfigValues( new ConfigKey[] { CoWorkCallsServerPlugin.CALLS_NAT_ADDRESSES, CoWorkCallsServerPlugin.CALLS_UDP_PORT, CoWorkCallsServerPlugin.CALLS_TCP_PORT } ) {
        @SuppressWarnings( "synthetic-access" )
        protected void changed() {
            List<CandidateHarvester> list = new ArrayList<>();

            try {
                String[][] mappedIp = get( CoWorkCallsServerPlugin.CALLS_NAT_ADDRESSES );
                Integer udpPort = get( CoWorkCallsServerPlugin.CALLS_UDP_PORT );
                Integer tcpPort = get( CoWorkCallsServerPlugin.CALLS_TCP_PORT );

                // Without NAT addresses the list stays empty, so usesStaticPorts returns false.
                if( mappedIp.length > 0 ) {
                    // One harvester is made for each allowed local address, each mapping and each
                    // configured port; for example, 2 local addresses, 1 mapping and both ports
                    // give 4 harvesters. The first argument is the external address and the second
                    // the host's local address.
                    for( InetAddress address : HostCandidateHarvester.getAllAllowedAddresses() ) {
                        for( String[] mapping : mappedIp ) {
                            InetAddress externalAddress = InetAddress.getByName( mapping[0] );
                            if( udpPort != null ) {
                                TransportAddress local = new TransportAddress( externalAddress, udpPort.intValue(), Transport.UDP );
                                TransportAddress mapped = new TransportAddress( address, udpPort.intValue(), Transport.UDP );
                                list.add( new StaticMappingCandidateHarvester( local, mapped ) );
                            }
                            if( tcpPort != null ) {
                                TransportAddress local = new TransportAddress( externalAddress, tcpPort.intValue(), Transport.TCP );
                                TransportAddress mapped = new TransportAddress( address, tcpPort.intValue(), Transport.TCP );
                                list.add( new StaticMappingCandidateHarvester( local, mapped ) );
                            }
                        }
                    }
                }
            } catch( Exception ex ) {
                LOG.error( ex );
            }
            // The field is replaced by a new list instead of being changed in place, so a caller
            // iterating the old list is not disturbed.
            staticHarvesters = list;
        }
    };

    private static final ConfigValue<Boolean> DYNAMIC_PORTS = new ConfigValue<Boolean>( CoWorkCallsServerPlugin.CALLS_DYNAMIC_PORT );

    /**
     * True only when static NAT mappings exist and dynamic ports are switched off.
     */
    static boolean usesStaticPorts() {
        return !staticHarvesters.isEmpty() && !DYNAMIC_PORTS.get();
    }

    static void configureAgent( @Nonnull Agent agent ) {
        boolean dynamicPort = DYNAMIC_PORTS.get().booleanValue();
        agent.setUseDynamicPorts( dynamicPort );

        // With dynamic ports only STUN and TURN harvesters are added; the fixed-port harvesters
        // and the NAT mappings are left unused.
        if( dynamicPort ) {
            addHarvesters( agent, STUN_SERVER.get() );
            addHarvesters( agent, TURN_SERVER.get() );
        } else {
            addHarvesters( agent, UDP_HARVESTERS.get() );
            addHarvesters( agent, TCP_HARVESTERS.get() );
            addHarvesters( agent, staticHarvesters );
            // If neither fixed port could be configured, the agent falls back to dynamic ports
            // even though they are disabled in the settings; the static mappings are still added.
            if( UDP_HARVESTERS.get() == null && TCP_HARVESTERS.get() == null ) {
                // no static ports for anything configured
                //this will pick some random ports to be used.
                agent.setUseDynamicPorts( true );
            }
        }

    }

    /**
     * A null list is ignored, because the port values are null when no port is configured or the
     * TCP bind fails.
     */
    private static void addHarvesters( Agent agent, @Nullable List<? extends CandidateHarvester> harvesters ) {
        if( harvesters == null ) {
            return;
        }
        for( CandidateHarvester harvester : harvesters ) {
            agent.addCandidateHarvester( harvester );
        }
    }
}
