/*
 * Turns the plugin's STUN, TURN, UDP-port, TCP-port and NAT settings into lists of ice4j candidate
 * harvesters and installs them on an ICE Agent. Each ConfigValue overrides convert to build its
 * harvester list from the raw setting string. The UDP and TCP values close the sockets of their
 * previous harvesters before a new value is stored. natConfig rebuilds the static NAT mappings
 * from the NAT addresses and both ports together. configureAgent reads the dynamic-port flag and
 * picks either the STUN/TURN harvesters or the fixed-port UDP, TCP and NAT harvesters.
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
 * Configures the ICE candidate harvesters for the agent.
 */
class HarvesterConfig {

  static final Logger log = LogManager.getLogger("CoWork ICE");

  /**
   * Harvesters for the configured STUN servers.
   */
  private static final ConfigValue<List<CandidateHarvester>> stunHarvesters =
      new ConfigValue<List<CandidateHarvester>>(CoWorkCallsServerPlugin.CONFIG_STUN_SERVER) {

        protected List<CandidateHarvester> parseStunServers(@Nonnull String value) {
          List<CandidateHarvester> result = new ArrayList<>();
          for (String stunAddress : (String[])CoWorkCallsServerPlugin.CONFIG_STUN_SERVER.convert(value)) {
            try {
              URI uri = new URI("tcp://" + stunAddress);
              String server = uri.getHost();
              int port = uri.getPort();
              if (port <= 0) {
                port = 3478; // default STUN port
              }

              // A host name can resolve to several addresses, for example one IPv4 and one IPv6,
              // and each gets its own UDP STUN harvester.
              for (InetAddress address : InetAddress.getAllByName(server)) {
                TransportAddress stunServerAddress = new TransportAddress(address, port, Transport.UDP);
                result.add(new StunCandidateHarvester(stunServerAddress));
                log.info("STUN Server: " + server + " " + stunServerAddress);
              }
            } catch (Exception ex) {
              log.error("Error with " + stunAddress, ex);
            }
          }
          return result;
        }

        @Override
        protected Object convert(@Nonnull String value) throws IllegalArgumentException {
          return parseStunServers(value);
        }

      };

  /**
   * Harvesters for the configured TURN servers.
   */
  private static final ConfigValue<List<CandidateHarvester>> turnHarvesters =
      new ConfigValue<List<CandidateHarvester>>(CoWorkCallsServerPlugin.CONFIG_TURN_SERVER) {

        protected List<CandidateHarvester> parseTurnServers(@Nonnull String value) {
          List<CandidateHarvester> result = new ArrayList<>();
          // Each TURN entry is read by position: 0 is host[:port], 1 the user name, 2 the password
          // and 3 the transport. An entry with fewer than four fields throws inside the try and is
          // skipped.
          for (String[] turnArray : (String[][])CoWorkCallsServerPlugin.CONFIG_TURN_SERVER.convert(value)) {
            try {
              URI uri = new URI("tcp://" + turnArray[0]); //$NON-NLS-1$
              String server = uri.getHost();
              int port = uri.getPort();
              if (port <= 0) {
                port = 3478;
              }
              // Only the exact string "tls" selects TLS; any other value, including null, gives
              // UDP.
              Transport protocol = "tls".equals(turnArray[3]) ? Transport.TLS : Transport.UDP;
              TransportAddress turnServer = new TransportAddress(server, port, protocol);
              LongTermCredential ltc = new LongTermCredential(turnArray[1], turnArray[2]);
              result.add(new TurnCandidateHarvester(turnServer, ltc));
            } catch (Exception ex) {
              log.error("Error with " + turnArray, ex);
            }
          }
          return result;
        }

        @Override
        protected Object convert(@Nonnull String value) throws IllegalArgumentException {
          return parseTurnServers(value);
        }

      };

  /**
   * Single UDP port for all client connections.
   */
  private static final ConfigValue<List<CandidateHarvester>> udpHarvesters =
      new ConfigValue<List<CandidateHarvester>>(CoWorkCallsServerPlugin.CALLS_UDP_PORT) {

        @Override
        protected void setValue(@Nullable String value) {
          // The harvesters of the previous value are closed before super.setValue stores the new
          // one, so their sockets are released. The cast expects every stored element to be a
          // SinglePortUdpHarvester, as built by parseUdpHarvesters.
          List<CandidateHarvester> oldHarvesters = get();
          if (oldHarvesters != null) {
            // close sockets
            for (CandidateHarvester h : oldHarvesters) {
              ((SinglePortUdpHarvester)h).close();
            }
          }
          super.setValue(value);
        }

        /**
         * Create the UDP harvesters for the configured port.
         */
        protected List<CandidateHarvester> parseUdpHarvesters(@Nonnull String value) {
          Integer port = CoWorkCallsServerPlugin.CALLS_UDP_PORT.convert(value);
          // No configured port yields a null list, which addHarvesters ignores and configureAgent
          // treats as "no fixed UDP port".
          if (port == null) {
            return null;
          }
          // The result of createHarvesters is copied into an ArrayList to match the declared List
          // type.
          return new ArrayList<>(SinglePortUdpHarvester.createHarvesters(port));
        }

        @Override
        protected Object convert(@Nonnull String value) throws IllegalArgumentException {
          return parseUdpHarvesters(value);
        }
      };

  /**
   * Single TCP port for all client connections.
   */
  private static final ConfigValue<List<CandidateHarvester>> tcpHarvesters =
      new ConfigValue<List<CandidateHarvester>>(CoWorkCallsServerPlugin.CALLS_TCP_PORT) {

        @Override
        protected void setValue(@Nullable String value) {
          // Closes the previous TcpHarvester before the new value is stored, for the same reason
          // as the UDP value above.
          List<CandidateHarvester> oldHarvesters = get();
          if (oldHarvesters != null) {
            // close sockets
            for (CandidateHarvester h : oldHarvesters) {
              ((TcpHarvester)h).close();
            }
          }
          super.setValue(value);
        }

        /**
         * Create the TCP harvester for the configured port.
         */
        protected List<CandidateHarvester> parseTcpHarvester(@Nonnull String value) throws IllegalArgumentException {
          Integer port = CoWorkCallsServerPlugin.CALLS_TCP_PORT.convert(value);
          if (port == null) {
            return null;
          }
          try {
            List<CandidateHarvester> result = new ArrayList<>();
            result.add(new TcpHarvester(port));
            return result;
          } catch (IOException ex) {
            log.error(ex);
            return null;
          }
        }

        @Override
        protected Object convert(@Nonnull String value) throws IllegalArgumentException {
          return parseTcpHarvester(value);
        }
      };

  /**
   * changed() replaces this list as a whole instead of editing it, so readers see either the old
   * list or the complete new one.
   */
  @Nonnull
  private static List<CandidateHarvester> natHarvesters = new ArrayList<>();

  private static final ConfigValues natConfig =
      new ConfigValues(new ConfigKey[] { CoWorkCallsServerPlugin.CALLS_NAT_ADDRESSES,
          CoWorkCallsServerPlugin.CALLS_UDP_PORT, CoWorkCallsServerPlugin.CALLS_TCP_PORT }) {

        // Builds one mapping for every allowed local address × every NAT entry × every set port.
        // Example: 2 local addresses, 1 NAT entry, both ports set gives 2 × 1 × 2 = 4
        // StaticMappingCandidateHarvesters. Only the first field of each NAT entry is used. If an
        // exception occurs, the mappings built so far are still published.
        protected void changed() {
          List<CandidateHarvester> list = new ArrayList<>();
          try {
            String[][] inetAddresses = get(CoWorkCallsServerPlugin.CALLS_NAT_ADDRESSES);
            Integer udpPort = get(CoWorkCallsServerPlugin.CALLS_UDP_PORT);
            Integer tcpPort = get(CoWorkCallsServerPlugin.CALLS_TCP_PORT);

            if (inetAddresses.length > 0) {
              for (InetAddress serverAddress : HostCandidateHarvester.getAllAllowedAddresses()) {
                for (String[] srcAddresses : inetAddresses) {
                  InetAddress sourceAddress = InetAddress.getByName(srcAddresses[0]);

                  if (udpPort != null) {
                    // create mapping for UDP
                    TransportAddress mappedAddress = new TransportAddress(sourceAddress, udpPort, Transport.UDP);
                    // The NAT-side address is advertised for candidates found on the matching
                    // local address and port.
                    TransportAddress matchingAddress = new TransportAddress(serverAddress, udpPort, Transport.UDP);
                    list.add(new StaticMappingCandidateHarvester(mappedAddress, matchingAddress));
                  }

                  if (tcpPort != null) {
                    // create mapping for TCP
                    TransportAddress mappedAddress = new TransportAddress(sourceAddress, tcpPort, Transport.TCP);
                    TransportAddress matchingAddress = new TransportAddress(serverAddress, tcpPort, Transport.TCP);
                    list.add(new StaticMappingCandidateHarvester(mappedAddress, matchingAddress));
                  }
                }
              }
            }
          } catch (Exception ex) {
            log.error(ex);
          }
          natHarvesters = list;
        }
      };

  private static final ConfigValue<Boolean> dynamicPorts = new ConfigValue<>(CoWorkCallsServerPlugin.CALLS_DYNAMIC_PORT);

  /**
   * Check if this Server is available via Static ports
   * 
   * @return true if static Ports are used
   */
  static boolean isStaticPortMode() {
    // True only when at least one NAT mapping exists and dynamic ports are switched off.
    return !natHarvesters.isEmpty() && !dynamicPorts.get();
  }

  /**
   * Configured the ICE Agent with the harvesters.
   * 
   * @param agent to configure
   */
  static void configureAgent(@Nonnull Agent agent) {
    boolean dynamic = dynamicPorts.get();
    agent.setUseDynamicPorts(dynamic);
    // Dynamic mode uses only STUN and TURN; static mode uses the fixed-port harvesters plus the
    // NAT mappings.
    if (dynamic) {
      addHarvesters(agent, stunHarvesters.get());
      addHarvesters(agent, turnHarvesters.get());
    } else {
      addHarvesters(agent, udpHarvesters.get());
      addHarvesters(agent, tcpHarvesters.get());
      addHarvesters(agent, natHarvesters);
      // If neither fixed port produced harvesters, the agent falls back to dynamic ports. STUN and
      // TURN harvesters are still not added in this case.
      if (udpHarvesters.get() == null && tcpHarvesters.get() == null) {
        agent.setUseDynamicPorts(true);
      }
    }
  }

  private static void addHarvesters(Agent agent, @Nullable List<? extends CandidateHarvester> list) {
    // Tolerates null because the UDP and TCP values return null when no port is set or the socket
    // cannot be bound.
    if (list == null) {
      return;
    }
    for (CandidateHarvester candidateHarvester : list) {
      agent.addCandidateHarvester(candidateHarvester);
    }
  }

}
