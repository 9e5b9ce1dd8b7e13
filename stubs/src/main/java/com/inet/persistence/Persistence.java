// Stands in for the host platform (com.inet.persistence); written from the project's calls, see README.
package com.inet.persistence;

import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.launcher.Settings;

import java.nio.file.Path;

/**
 * The store of the server: a tree of entries, each may hold a value (bytes) and children. This stand-in keeps it as
 * files below the data folder of the {@link Settings} in force.
 */
public abstract class Persistence {

    private static volatile FilePersistence instance;

    /**
     * Returns the persistence of the data folder of the settings in force; a new one when that folder changed.
     * @return the persistence
     */
    public static Persistence getInstance() {
        Path folder = Settings.get().getDataFolder();
        FilePersistence persistence = instance;
        if( persistence == null || !persistence.getPersistenceFolder().equals( folder ) ) {
            synchronized( Persistence.class ) {
                persistence = instance;
                if( persistence == null || !persistence.getPersistenceFolder().equals( folder ) ) {
                    instance = persistence = new FilePersistence( folder );
                }
            }
        }
        return persistence;
    }

    /**
     * Whether the persistence is kept in files.
     * @return always true in this stand-in
     */
    public static boolean isFilePersistence() {
        return true;
    }

    /**
     * Returns the entry of a path from the root.
     * @param path the path, segments separated by '/'
     * @return the entry, which need not exist
     */
    public abstract PersistenceEntry resolve( String path );

    /**
     * Registers a listener for the events other cluster nodes send. This stand-in is a single node, so no event
     * arrives: the sending node itself must not receive its own events (the project's listeners mirror the state
     * of other nodes, e.g. CoWorkManager.PersistenceEventHandler).
     * @param listener the listener
     */
    public void registerListener( PersistenceListener<?> listener ) {
    }

    /**
     * Sends an event to the other cluster nodes; there are none in this stand-in.
     * @param event the event
     */
    public void sendEvent( Object event ) {
    }
}
