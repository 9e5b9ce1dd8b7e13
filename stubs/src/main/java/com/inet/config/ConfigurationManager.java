// Stands in for the host platform (com.inet.config); written from the project's calls, see README.
package com.inet.config;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gives the configuration in force.
 */
public class ConfigurationManager {
    /** The name of the default configuration. */
    public static String NAME_DEFAULT = "Default";

    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    private final Configuration current = new Configuration();

    private final List<ConfigurationChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Returns the manager.
     * @return the only instance
     */
    public static ConfigurationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Tells whether the server runs in recovery mode.
     * @return false, the stand-in never does
     */
    public static boolean isRecoveryMode() {
        return false;
    }

    /**
     * Returns the configuration in force.
     * @return the configuration
     */
    public Configuration getCurrent() {
        return current;
    }

    /**
     * Adds a listener for configuration changes; the stand-in's configuration does not change while it runs.
     * @param listener the listener
     */
    public void addConfigurationChangeListener( ConfigurationChangeListener listener ) {
        listeners.add( listener );
    }

    /**
     * Returns the IP addresses of this machine's network interfaces that are up.
     * @return the addresses
     */
    public List<InetAddress> getAvailableIPAddresses() {
        List<InetAddress> result = new ArrayList<>();
        try {
            for( NetworkInterface ni : Collections.list( NetworkInterface.getNetworkInterfaces() ) ) {
                if( ni.isUp() ) {
                    result.addAll( Collections.list( ni.getInetAddresses() ) );
                }
            }
        } catch( SocketException e ) {
            // no interfaces to list
        }
        return result;
    }
}
