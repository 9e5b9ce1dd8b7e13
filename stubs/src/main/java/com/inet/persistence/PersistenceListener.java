// Stands in for the host platform (com.inet.persistence); written from the project's calls, see README.
package com.inet.persistence;

/**
 * Stand-in for the host platform type PersistenceListener.
 */
public interface PersistenceListener<T> {
    void eventReceived( T event );
}
