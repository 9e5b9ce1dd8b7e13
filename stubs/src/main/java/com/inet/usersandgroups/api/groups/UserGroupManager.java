// Stands in for the host platform (com.inet.usersandgroups.api.groups); written from the project's calls, see README.
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.launcher.Settings;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.groups.search.SearchTagGroupActive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The groups: those of the {@link Settings} in force (a group a user names without defining it is made with its name),
 * the group of all users ({@link UsersAndGroups#GROUPID_ALLUSERS}) and the administrators
 * ({@link UsersAndGroups#GROUPID_ADMIN}: the users holding "*").
 */
public class UserGroupManager {

    private static final UserGroupManager INSTANCE = new UserGroupManager();

    private Settings                      source;

    private Map<GUID, UserGroupInfo>      groups   = Collections.emptyMap();

    private IndexSearchEngine<GUID>       searchEngine;

    private int                           changes;

    private int                           indexed  = -1;

    /**
     * Returns the instance.
     * @return the instance
     */
    public static UserGroupManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the groups of the settings in force.
     */
    private synchronized Map<GUID, UserGroupInfo> groups() {
        Settings settings = Settings.get();
        if( settings != source ) {
            Map<String, UserGroupInfo> byName = new LinkedHashMap<>();
            for( Settings.Account group : settings.getGroups() ) {
                UserGroupInfo info = new UserGroupInfo( GUID.valueOf( group.getId() ), group.getDisplayName() );
                group.getPermissions().forEach( key -> info.permissions.add( Permission.valueOfExistingOrCreate( key ) ) );
                byName.put( group.getName(), info );
            }
            UserGroupInfo all = new UserGroupInfo( UsersAndGroups.GROUPID_ALLUSERS, "All Users" );
            UserGroupInfo admins = new UserGroupInfo( UsersAndGroups.GROUPID_ADMIN, "Administrators" );
            admins.permissions.add( Permission.valueOfExistingOrCreate( "*" ) );
            for( Settings.Account user : settings.getUsers() ) {
                GUID id = GUID.valueOf( user.getId() );
                all.members.add( id );
                if( user.getPermissions().contains( "*" ) ) {
                    admins.members.add( id );
                }
                for( String name : user.getGroups() ) {
                    byName.computeIfAbsent( name, n -> new UserGroupInfo( GUID.valueOf( Settings.idFor( "group:" + n ) ), n ) ).members.add( id );
                }
            }
            Map<GUID, UserGroupInfo> map = new LinkedHashMap<>();
            map.put( all.getID(), all );
            map.put( admins.getID(), admins );
            byName.values().forEach( group -> map.put( group.getID(), group ) );
            groups = map;
            source = settings;
            changes++;
        }
        return groups;
    }

    /**
     * Returns a group.
     * @param id the id, may be null
     * @return the group or null if unknown
     */
    public UserGroupInfo getGroup( GUID id ) {
        return id == null ? null : groups().get( id );
    }

    /**
     * Returns the groups a user is a member of.
     * @param userId the user
     * @return a new list
     */
    public List<UserGroupInfo> getGroupsForUser( GUID userId ) {
        List<UserGroupInfo> result = new ArrayList<>();
        for( UserGroupInfo group : groups().values() ) {
            if( group.members.contains( userId ) ) {
                result.add( group );
            }
        }
        return result;
    }

    /**
     * Returns the groups a user is a member of; groups don't nest in this stand-in, so the flags change nothing.
     * @param userId the user
     * @param arg1 a flag of the host
     * @param arg2 a flag of the host
     * @return a new list
     */
    public List<UserGroupInfo> getGroupsForUser( GUID userId, boolean arg1, boolean arg2 ) {
        return getGroupsForUser( userId );
    }

    /**
     * Returns all groups.
     * @return a new list
     */
    public Collection<UserGroupInfo> getAllGroups() {
        return new ArrayList<>( groups().values() );
    }

    /**
     * Returns the search index of the groups with the tags "groupname", "active" and "permissions" (the permission
     * keys; "*" adds every known key). It is indexed again when the groups, their permissions or the known
     * permissions changed.
     * @return the index
     */
    public IndexSearchEngine<GUID> getSearchEngine() {
        IndexSearchEngine<GUID> engine;
        boolean stale;
        synchronized( this ) {
            groups();
            if( searchEngine == null ) {
                engine = new IndexSearchEngine<>( "usergroups", null, false, GUID.class );
                try {
                    engine.addTag( new SearchTag( "groupname", TextSearchTokenizer.DEFAULT, 100, () -> "groupname" ) );
                    engine.addTag( new SearchTag( "active", 0 ) );
                    engine.addTag( new SearchTag( "permissions", new CollectionSearchTokenizer(), 0, () -> "permissions" ) );
                } catch( IOException e ) {
                    throw new UncheckedIOException( e );
                }
                engine.setData( new AbstractSearchDataCache<GUID>() {
                    @Override
                    public Iterator<GUID> iterator() {
                        return new ArrayList<>( groups().keySet() ).iterator();
                    }

                    @Override
                    public Map getCacheEntry( Object key ) {
                        UserGroupInfo group = groups().get( key );
                        return group == null ? null : entry( group );
                    }
                } );
                searchEngine = engine;
            }
            engine = searchEngine;
            int state = changes + Permission.values().size();
            stale = state != indexed;
            indexed = state;
        }
        if( stale ) {
            try {
                engine.reIndex();
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
        }
        return engine;
    }

    /**
     * Returns the index entry of a group.
     */
    private static Map<String, Object> entry( UserGroupInfo group ) {
        Map<String, Object> entry = new HashMap<>();
        entry.put( "groupname", group.getDisplayName() );
        entry.put( "active", SearchTagGroupActive.valueAsString( true ) );
        Set<String> keys = new TreeSet<>();
        for( Permission permission : group.permissions ) {
            keys.add( permission.getKey() );
            if( permission.getKey().equals( "*" ) ) {
                Permission.values().forEach( p -> keys.add( p.getKey() ) );
            }
        }
        entry.put( "permissions", keys );
        return entry;
    }

    /**
     * Changes the permissions of a group in memory (the settings file stays as it is).
     * @param groupId the group
     * @param grant the permissions to add, may be null
     * @param revoke the permissions to remove, may be null
     */
    public void updateGroupPermissions( GUID groupId, Set<Permission> grant, Set<Permission> revoke ) {
        UserGroupInfo group = getGroup( groupId );
        if( group == null ) {
            return;
        }
        synchronized( this ) {
            if( revoke != null ) {
                group.permissions.removeAll( revoke );
            }
            if( grant != null ) {
                group.permissions.addAll( grant );
            }
            changes++;
        }
    }
}
