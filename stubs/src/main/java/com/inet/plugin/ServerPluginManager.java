// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * The extension registry: plugins register instances per extension type and look them up.
 * It also knows which plugins are loaded: the ones the launcher marks and the host plugins the
 * stand-in counts as present.
 */
public class ServerPluginManager {
    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

    /** The host plugins the stand-in counts as loaded. */
    private static final List<String> HOST_PLUGINS = Arrays.asList( "webapi.core", "taskplanner", "maintenance", "dashboard", "diagnostics", "collaboration", "setupwizard", "help", "theme", "statistics", "usersandgroupsmanager", "remotegui", "helpdesk", "ticketlist" );

    private final Map<Class<?>, List<Object>> extensions = new ConcurrentHashMap<>();

    private final Map<String, ServerPluginDescription> loaded = Collections.synchronizedMap( new LinkedHashMap<>() );

    /**
     * Returns the registry.
     * @return the only instance
     */
    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers an extension instance.
     * @param extensionType the extension type
     * @param instance the instance
     * @param <T> the extension type
     */
    public <T> void register( Class<T> extensionType, T instance ) {
        extensions.computeIfAbsent( extensionType, k -> new CopyOnWriteArrayList<>() ).add( instance );
    }

    /**
     * Returns the instances registered for a type, in registration order.
     * @param extensionType the extension type
     * @param <T> the extension type
     * @return a new mutable list
     */
    @SuppressWarnings( "unchecked" )
    public <T> List<T> get( Class<T> extensionType ) {
        List<Object> list = extensions.get( extensionType );
        return list == null ? new ArrayList<>() : new ArrayList<>( (List<T>)list );
    }

    /**
     * Returns the first instance registered for a type.
     * @param extensionType the extension type
     * @param <T> the extension type
     * @return the instance or null
     */
    public <T> T getSingleInstance( Class<T> extensionType ) {
        List<T> list = get( extensionType );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Returns the instance whose getExtensionName() equals the name.
     * @param extensionType the extension type
     * @param name the extension name
     * @param arg not used by the stand-in
     * @param <T> the extension type
     * @return the instance or null
     */
    public <T> T getSingleInstanceByName( Class<T> extensionType, String name, boolean arg ) {
        for( T instance : get( extensionType ) ) {
            try {
                Method method = instance.getClass().getMethod( "getExtensionName" );
                if( name != null && name.equals( method.invoke( instance ) ) ) {
                    return instance;
                }
            } catch( ReflectiveOperationException e ) {
                // no name: not a match
            }
        }
        return null;
    }

    /**
     * Tells whether a plugin is loaded.
     * @param pluginId the plugin id
     * @return true for the plugins the launcher loaded and the host plugins of the stand-in
     */
    public boolean isPluginLoaded( String pluginId ) {
        return HOST_PLUGINS.contains( pluginId ) || loaded.containsKey( pluginId );
    }

    /**
     * Creates and runs an action if a plugin is loaded; the action is only created then, so its classes are only
     * loaded with the plugin.
     * @param pluginId the plugin id
     * @param action creates the action
     */
    public void runIfPluginLoaded( String pluginId, Supplier<? extends Executable> action ) {
        if( isPluginLoaded( pluginId ) ) {
            action.get().execute();
        }
    }

    /**
     * Returns the id of the core plugin.
     * @return "cowork"
     */
    public String getCorePluginId() {
        return "cowork";
    }

    /**
     * Returns the description of a plugin the launcher loaded.
     * @param pluginId the plugin id
     * @return the description or null
     */
    public ServerPluginDescription getPluginDescription( String pluginId ) {
        return loaded.get( pluginId );
    }

    /**
     * Returns the ids of the loaded plugins: the launcher's, then the host plugins.
     * @return the ids
     */
    public String[] getLoadedPlugins() {
        Set<String> ids;
        synchronized( loaded ) {
            ids = new LinkedHashSet<>( loaded.keySet() );
        }
        ids.addAll( HOST_PLUGINS );
        return ids.toArray( new String[0] );
    }

    /**
     * Marks a plugin as loaded (host-internal, called by the launcher).
     * @param pluginId the plugin id
     * @param description the description of the plugin
     */
    public void markLoaded( String pluginId, ServerPluginDescription description ) {
        loaded.put( pluginId, description );
    }
}
