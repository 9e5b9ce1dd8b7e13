package com.inet.cowork.server.persistence;

import com.inet.cowork.api.model.UISettings;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Persistence for UISettings
 */
public class UISettingsPersistence extends TaggedBinaryCodec {

    /**
     * Loaded completely in the constructor; get never reads storage.
     */
    private Map<GUID, UISettings> settingsCache = new ConcurrentHashMap<>();

    private PersistenceEntry settingsRoot;

    /**
     * Constructor of the Cache
     */
    public UISettingsPersistence()
    {
        this( Persistence.getInstance().resolve( "cowork/uisettings" ) );
    }

    /**
     * Create the {@link UISettingsPersistence}.
     *
     * @param settingsRoot root path of UISettings persistence
     */
    UISettingsPersistence( @Nonnull PersistenceEntry settingsRoot )
    {
        // The superclass arguments are passed on as given by the codec.
        super( "MUUIS", 0 );
        this.settingsRoot = settingsRoot;

        settingsRoot.getChildren().forEach( p -> {
            UISettings settings = (UISettings)readObject( p, UISettings.class );
            if( settings != null )
            {
                // The key comes from the entry name, so that name must be a valid user id.
                settingsCache.put( GUID.valueOf( p.getName() ), settings );
            }
        } );
    }

    /**
     * Retrieve {@link UISettings} from the persistence.
     *
     * @param userId id of the user
     * @return {@link UISettings} of the given user or <code>null</code> if not
     *         found
     */
    public UISettings getUISettings( GUID userId )
    {
        return settingsCache.get( userId );
    }

    /**
     * Save new {@link UISettings} for the given user.
     *
     * @param userId id of the user
     * @param settings {@link UISettings} to store.
     */
    public void saveUISettings( @Nonnull GUID userId, @Nonnull UISettings settings )
    {
        try (ServerLock lock = ThreadUtils.getWriteLock( userId ))
        {
            // Written under the user's write lock, so the stored entry and the cached value change
            // together.
            writeObject( settingsRoot.resolve( userId.toString() ), settings );
            settingsCache.put( userId, settings );
        }
    }

    /**
     * Delete {@link UISettings} from the persistence of the given user.
     *
     * @param userId id of the user
     */
    public void deleteUISettings( @Nonnull GUID userId )
    {
        try (ServerLock lock = ThreadUtils.getWriteLock( userId ))
        {
            // Deleted from storage before the cache so that a reload cannot resurrect it.
            settingsRoot.resolve( userId.toString() ).deleteValue();
            settingsCache.remove( userId );
        }
    }
}
