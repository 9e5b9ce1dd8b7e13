// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

import java.util.List;

/**
 * Stand-in for the host platform type DynamicExtensionManager.
 */
public class DynamicExtensionManager {
    public static DynamicExtensionManager getInstance() {
        return null;
    }

    public <T> void register( Class<T> type, T instance ) {
    }

    public <T> void unregister( Class<T> type, T instance ) {
    }

    public <T> List<T> get( Class<T> type ) {
        return null;
    }
}
