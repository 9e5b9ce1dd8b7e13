// Stands in for the host platform (com.inet.thread); written from the project's calls, see README.
package com.inet.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read/write locks per key (keys are compared with equals). A key's lock lives as long as it is
 * held or waited for.
 */
public class ThreadUtils {
    private static final Map<Object, Entry> LOCKS = new HashMap<>();

    private static class Entry {
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        private int                          users;
    }

    /**
     * Takes the read lock of a key; many threads may hold it at once.
     * @param key the key
     * @return the held lock
     */
    public static ServerLock getReadLock( Object key ) {
        return acquire( key, false );
    }

    /**
     * Takes the write lock of a key; only one thread holds it, and no reader meanwhile.
     * @param key the key
     * @return the held lock
     */
    public static ServerLock getWriteLock( Object key ) {
        return acquire( key, true );
    }

    private static ServerLock acquire( Object key, boolean write ) {
        Entry entry;
        synchronized( LOCKS ) {
            entry = LOCKS.computeIfAbsent( key, k -> new Entry() );
            entry.users++;
        }
        Lock lock = write ? entry.lock.writeLock() : entry.lock.readLock();
        try {
            lock.lock();
        } catch( RuntimeException | Error e ) {
            release( key, entry );
            throw e;
        }
        return new ServerLock() {
            private boolean closed;

            @Override
            public void close() {
                if( !closed ) {
                    closed = true;
                    lock.unlock();
                    release( key, entry );
                }
            }
        };
    }

    private static void release( Object key, Entry entry ) {
        synchronized( LOCKS ) {
            if( --entry.users == 0 ) {
                LOCKS.remove( key, entry );
            }
        }
    }
}
