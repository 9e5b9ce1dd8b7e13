package com.inet.cowork.server.persistence;

import com.inet.cowork.api.model.UserStatus;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Persistence for user status of online, offline and other accounts
 */
public class UserStatusPersistence extends TaggedBinaryCodec {

    /**
     * Each status is stored as a single entry named by the user id.
     */
    private final PersistenceEntry statusRoot;

    /**
     * Holds every status loaded at startup; reads are served only from this map.
     */
    private final Map<GUID, UserStatus> statuses = new ConcurrentHashMap<>();

    /**
     * Create and initialize the {@link UserStatusPersistence}. All status data were
     * loaded on start.
     */
    public UserStatusPersistence()
    {
        this( Persistence.getInstance().resolve( "cowork/userstatus" ) );
    }

    /**
     * Create the {@link UserStatusPersistence}.
     *
     * @param statusRoot root path of status persistence
     */
    UserStatusPersistence( @Nonnull PersistenceEntry statusRoot )
    {
        // The superclass arguments are passed on as given by the codec.
        super( "MUUS", 0 );
        this.statusRoot = statusRoot;

        // read all status
        statusRoot.getChildren().forEach( p -> {
            UserStatus status = (UserStatus)readObject( p, UserStatus.class);
            if( status != null )
            {
                // The key is the status's own id, not the entry name.
                statuses.put( status.getId(), status );
            }
        } );

    }

    /**
     * Reload a single status. The read status will put into the cache.
     * 
     * @param userId the user to be reloaded
     */
    public void reloadUserStatus( GUID userId )
    {
        // Takes no lock; a missing entry leaves the cached status in place.
        UserStatus status = (UserStatus)readObject( statusRoot.resolve( userId.toString() ), UserStatus.class);
        if( status != null )
        {
            statuses.put( status.getId(), status );
        }
    }

    /**
     * Get the status of a user.
     * 
     * @param userId user with Id
     * @return the user status or <code>null</code> if not found
     */
    public UserStatus getUserStatus( @Nonnull GUID userId )
    {
        return statuses.get( userId );
    }

    /**
     * Save the status.
     * 
     * @param userStatus to save
     */
    public void saveUserStatus( UserStatus userStatus )
    {
        GUID userId = userStatus.getId();
        try(ServerLock serverLock = ThreadUtils.getWriteLock( userId ))
        {
            PersistenceEntry entry = statusRoot.resolve( userId.toString() );

            // Storage is written before the map, under the user's write lock.
            writeObject( entry, userStatus );
            statuses.put( userId, userStatus );
        }
    }
    
    /**
     * Delete Status for user
     * 
     * @param userId status with this id
     */
    public void deleteUserStatus(GUID userId)
    {
        try(ServerLock serverLock = ThreadUtils.getWriteLock( userId ))
        {
            // Storage and cache are both cleared while the write lock is held.
            statusRoot.resolve( userId.toString() ).deleteValue();
            statuses.remove( userId );
        }     
    }
}
