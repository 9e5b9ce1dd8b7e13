// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A registry for extensions that come and go at run time. Its lookup also returns the instances
 * registered for the same type with the {@link ServerPluginManager}.
 */
public class DynamicExtensionManager {
    private static final DynamicExtensionManager INSTANCE = new DynamicExtensionManager();

    private final Map<Class<?>, List<Object>> extensions = new ConcurrentHashMap<>();

    /**
     * Returns the registry.
     * @return the only instance
     */
    public static DynamicExtensionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers an instance.
     * @param type the extension type
     * @param instance the instance
     * @param <T> the extension type
     */
    public <T> void register( Class<T> type, T instance ) {
        extensions.computeIfAbsent( type, k -> new CopyOnWriteArrayList<>() ).add( instance );
    }

    /**
     * Removes an instance.
     * @param type the extension type
     * @param instance the instance
     * @param <T> the extension type
     */
    public <T> void unregister( Class<T> type, T instance ) {
        List<Object> list = extensions.get( type );
        if( list != null ) {
            list.remove( instance );
        }
    }

    /**
     * Returns a live view of the instances of a type: each read sees those registered at that time (callers keep the
     * list and still see the extensions registered and unregistered later).
     * @param type the extension type
     * @param <T> the extension type
     * @return an unmodifiable view
     */
    public <T> List<T> get( Class<T> type ) {
        return new AbstractList<T>() {
            @Override
            public T get( int index ) {
                return snapshot( type ).get( index );
            }

            @Override
            public int size() {
                return snapshot( type ).size();
            }

            @Override
            public Iterator<T> iterator() {
                return snapshot( type ).iterator();
            }
        };
    }

    /**
     * Returns the instances registered here for a type plus those registered with the
     * {@link ServerPluginManager}, each once.
     */
    @SuppressWarnings( "unchecked" )
    private <T> List<T> snapshot( Class<T> type ) {
        List<T> result = new ArrayList<>();
        List<Object> list = extensions.get( type );
        if( list != null ) {
            result.addAll( (List<T>)list );
        }
        for( T instance : ServerPluginManager.getInstance().get( type ) ) {
            if( result.stream().noneMatch( e -> e == instance ) ) {
                result.add( instance );
            }
        }
        return result;
    }
}
