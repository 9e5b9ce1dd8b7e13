// Stands in for the host platform (com.inet.usersandgroups.api.user); written from the project's calls, see README.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.launcher.Settings;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The users: those of the {@link Settings} in force (re-read when other settings are put in force), and the current
 * user of each thread, set by {@link UserAccountScope}.
 */
public class UserManager {

    /**
     * The id of the privileged account, which holds all permissions.
     */
    public static final GUID                PRIVILEGED_ACCOUNT_ID = GUID.valueOf( "privilegedaccount" );

    private static final UserManager        INSTANCE              = new UserManager();

    private static final ThreadLocal<List<GUID>> CURRENT          = ThreadLocal.withInitial( ArrayList::new );

    private final UserAccount               privileged            = new UserAccount( PRIVILEGED_ACCOUNT_ID, "System", Set.of( Permission.valueOfExistingOrCreate( "*" ) ) );

    private Settings                        source;

    private Map<GUID, UserAccount>          accounts              = Collections.emptyMap();

    private IndexSearchEngine<GUID>         searchEngine;

    private int                             changes;

    private int                             indexed               = -1;

    /**
     * Returns the instance.
     * @return the instance
     */
    public static UserManager getInstance() {
        return INSTANCE;
    }

    /**
     * Pushes a current user for this thread.
     * @return the depth to restore on close
     */
    static int push( GUID userId ) {
        List<GUID> stack = CURRENT.get();
        stack.add( userId );
        return stack.size() - 1;
    }

    /**
     * Restores the current users of this thread to a depth.
     */
    static void restore( int depth ) {
        List<GUID> stack = CURRENT.get();
        while( stack.size() > depth ) {
            stack.remove( stack.size() - 1 );
        }
    }

    /**
     * Returns the accounts of the settings in force and those added at run time.
     */
    private synchronized Map<GUID, UserAccount> accounts() {
        Settings settings = Settings.get();
        if( settings != source ) {
            Map<GUID, UserAccount> map = Collections.synchronizedMap( new LinkedHashMap<>() ); // accounts come and go at run time
            for( Settings.Account user : settings.getUsers() ) {
                Set<Permission> permissions = new HashSet<>();
                user.getPermissions().forEach( key -> permissions.add( Permission.valueOfExistingOrCreate( key ) ) );
                GUID id = GUID.valueOf( user.getId() );
                map.put( id, new UserAccount( id, user.getDisplayName(), permissions ) );
            }
            accounts = map;
            source = settings;
            changes++;
        }
        return accounts;
    }

    /**
     * Returns the current user of this thread.
     * @return the id or null if none
     */
    public GUID getCurrentUserAccountID() {
        List<GUID> stack = CURRENT.get();
        return stack.isEmpty() ? null : stack.get( stack.size() - 1 );
    }

    /**
     * Returns the current user of this thread.
     * @return the account or null if none
     */
    public UserAccount getCurrentUserAccount() {
        return getUserAccount( getCurrentUserAccountID() );
    }

    /**
     * Returns a user.
     * @param id the id, may be null
     * @return the account or null if unknown
     */
    public UserAccount getUserAccount( GUID id ) {
        if( id == null ) {
            return null;
        }
        return id.equals( PRIVILEGED_ACCOUNT_ID ) ? privileged : accounts().get( id );
    }

    /**
     * Adds a user account at run time, e.g. the temporary account of a guest ({@link UserAccountType#Temp}); it lasts
     * until it is deleted or other settings are put in force. It belongs to no group and has no password to sign in with.
     * @param displayName the display name
     * @param type the type of the account, null to take it from the permissions
     * @param permissions the permissions granted to the user directly
     * @return the new account, with a new id
     */
    public UserAccount addUserAccount( String displayName, UserAccountType type, Set<Permission> permissions ) {
        UserAccount account = new UserAccount( GUID.generateNew(), displayName, permissions, type );
        synchronized( this ) {
            accounts().put( account.getID(), account );
            changes++;
        }
        return account;
    }

    /**
     * Deletes a user account, then tells every registered {@link UserEventListener}.
     * @param id the user
     */
    public void deleteUserAccount( GUID id ) {
        UserAccount account;
        synchronized( this ) {
            account = accounts().remove( id );
            changes++;
        }
        if( account != null ) {
            ServerPluginManager.getInstance().get( UserEventListener.class ).forEach( listener -> listener.userAccountDeleted( account ) );
        }
    }

    /**
     * Returns the search index of the users with the tags "useraccountid", "useraccountdisplayname",
     * "useraccounttype", "active" and "permissions" (the permission keys; "*" adds every known key). It is indexed
     * again when the users, their permissions or the known permissions changed.
     * @return the index
     */
    public IndexSearchEngine<GUID> getSearchEngine() {
        IndexSearchEngine<GUID> engine;
        boolean stale;
        synchronized( this ) {
            accounts();
            if( searchEngine == null ) {
                engine = new IndexSearchEngine<>( "useraccounts", null, false, GUID.class );
                try {
                    engine.addTag( new SearchTag( "useraccountid", 0 ) );
                    engine.addTag( new SearchTag( "useraccountdisplayname", TextSearchTokenizer.DEFAULT, 100, () -> "name" ) );
                    engine.addTag( new SearchTag( "useraccounttype", 0 ) );
                    engine.addTag( new SearchTag( "active", 0 ) );
                    engine.addTag( new SearchTag( "permissions", new CollectionSearchTokenizer(), 0, () -> "permissions" ) );
                } catch( IOException e ) {
                    throw new UncheckedIOException( e );
                }
                engine.setData( new AbstractSearchDataCache<GUID>() {
                    @Override
                    public Iterator<GUID> iterator() {
                        return new ArrayList<>( accounts().keySet() ).iterator();
                    }

                    @Override
                    public Map getCacheEntry( Object key ) {
                        UserAccount account = accounts().get( key );
                        return account == null ? null : entry( account );
                    }
                } );
                searchEngine = engine;
            }
            engine = searchEngine;
            int state = changes + Permission.values().size();
            stale = state != indexed;
            indexed = state;
            if( stale ) { // under the lock: a concurrent caller gets the index once it is rebuilt
                try {
                    engine.reIndex();
                } catch( IOException e ) {
                    throw new UncheckedIOException( e );
                }
            }
        }
        return engine;
    }

    /**
     * Returns the index entry of a user.
     */
    private static Map<String, Object> entry( UserAccount account ) {
        Map<String, Object> entry = new HashMap<>();
        entry.put( "useraccountid", account.getID().toString() );
        entry.put( "useraccountdisplayname", account.getDisplayName() );
        entry.put( "useraccounttype", account.getAccountType().name() );
        entry.put( "active", SearchTagActive.valueAsString( account.isActive() ) );
        Set<String> keys = new TreeSet<>();
        for( Permission permission : account.getPermissions() ) {
            keys.add( permission.getKey() );
            if( permission.getKey().equals( "*" ) ) {
                Permission.values().forEach( p -> keys.add( p.getKey() ) );
            }
        }
        entry.put( "permissions", keys );
        return entry;
    }

    /**
     * Returns binary data stored with a user.
     * @param userId the user
     * @param key the key of the data
     * @return null: this stand-in stores none
     * @throws IOException never
     */
    public InputStream getBinaryData( GUID userId, BinaryDataKey key ) throws IOException {
        return null;
    }

    /**
     * Changes the permissions of a user in memory (the settings file stays as it is).
     * @param userId the user
     * @param grant the permissions to add, may be null
     * @param revoke the permissions to remove, may be null
     */
    public void updateUserPermissions( GUID userId, Set<Permission> grant, Set<Permission> revoke ) {
        UserAccount account = getUserAccount( userId );
        if( account == null || account == privileged ) {
            return;
        }
        synchronized( this ) {
            if( revoke != null ) {
                account.getPermissions().removeAll( revoke );
            }
            if( grant != null ) {
                account.getPermissions().addAll( grant );
            }
            changes++;
        }
    }
}
