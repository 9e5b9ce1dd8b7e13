// Stands in for the host platform (com.inet.persistence); written from the project's calls, see README.
package com.inet.persistence;

/**
 * Stand-in for the host platform type Persistence.
 */
public abstract class Persistence {
    public static Persistence getInstance() {
        return null;
    }

    public static boolean isFilePersistence() {
        return false;
    }

    public PersistenceEntry resolve( String path ) {
        return null;
    }

    public void registerListener( PersistenceListener<?> listener ) {
    }

    public void sendEvent( Object event ) {
    }
}
