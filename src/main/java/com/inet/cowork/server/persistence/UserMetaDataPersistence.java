package com.inet.cowork.server.persistence;

import com.inet.cowork.api.model.Draft;
import com.inet.cowork.api.model.UserMetaData;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Persistent cache for MetaData objects.
 */
public class UserMetaDataPersistence extends TaggedBinaryCodec {

    /**
     * Filled lazily on first access per user; absent users are looked up in storage again each
     * time.
     */
    private Map<GUID, UserMetaData> metaDataCache = new ConcurrentHashMap<>();

    private PersistenceEntry metaDataRoot;

    /**
     * Constructor of the Cache
     */
    public UserMetaDataPersistence()
    {
        this( Persistence.getInstance().resolve( "cowork/usermetadata" ) );
    }

    /**
     * Create the {@link UserMetaDataPersistence}.
     *
     * @param metaDataRoot root path of the user meta data persistence
     */
    UserMetaDataPersistence( @Nonnull PersistenceEntry metaDataRoot )
    {
        super( "MUUMD", 0 );
        this.metaDataRoot = metaDataRoot;
    }

    /**
     * Retrieve a {@link UserMetaData} from the persistence.
     *
     * @param userId id of the user
     * @return the {@link UserMetaData} of the given user or <code>null</code> if
     *         not found
     */
    public UserMetaData getUserMetaData( @Nonnull GUID userId )
    {
        UserMetaData metaData = metaDataCache.get( userId );
        if( metaData == null )
        {

            // The read lock prevents reading while a save for the same user is in progress.
            try (ServerLock lock = ThreadUtils.getReadLock( userId ))
            {
                PersistenceEntry metaDataFile = metaDataRoot.resolve( userId.toString() );

                // Collects raw field values per object as they are read, giving access to data
                // that was not mapped into the object.
                Map<Object, Map<String, Object>> dataMap = new HashMap<>();
                metaData = (UserMetaData)readObjectWithContext( metaDataFile, dataMap, UserMetaData.class );
                if( metaData != null )
                {
                    Map<String, Object> objectData = dataMap.get( metaData );
                    if( objectData != null && objectData.containsKey( "drafts" ) )
                    {
                        // Stored drafts are a map from id string to plain text; each becomes a
                        // Draft with only the text set.
                        Map<String, Object> draftsMap = (Map<String, Object>)objectData.get( "drafts" );
                        if( draftsMap != null )
                        {
                            for( Map.Entry<String, Object> entry : draftsMap.entrySet() )
                            {
                                // An invalid id key throws here, and the metadata is then not
                                // cached.
                                metaData.getDrafts().put( GUID.valueOf( entry.getKey() ),
                                                          new Draft( (String)entry.getValue(), null, null ) );
                            }
                        }
                    }

                    metaDataCache.put( userId, metaData );
                }

            }
        }

        return metaData;
    }

    /**
     * Save new {@link UserMetaData} for the given user.
     *
     * @param userId id of the user
     * @param metaData {@link UserMetaData} to store.
     */
    public void saveUserMetaData( @Nonnull GUID userId, @Nonnull UserMetaData metaData )
    {
        try (ServerLock lock = ThreadUtils.getWriteLock( userId ))
        {
            writeObject( metaDataRoot.resolve( userId.toString() ), metaData );
            metaDataCache.put( userId, metaData );
        }
    }

    /**
     * Delete {@link UserMetaData} from the persistence of the given user.
     *
     * @param userId id of the user
     */
    public void deleteUserMetaData( @Nonnull GUID userId )
    {
        try (ServerLock lock = ThreadUtils.getWriteLock( userId ))
        {
            metaDataRoot.resolve( userId.toString() ).deleteValue();
            metaDataCache.remove( userId );
        }
    }

    /**
     * Evict cache entry for the given user 
     * @param userId The id of the user
     */
    public void evictUserMetaData(GUID userId)
    {
        // Removes only the cache entry; the next get reloads it from storage.
        metaDataCache.remove( userId );
    }
}
