// Stands in for the host platform (com.inet.config); written from the project's calls, see README.
package com.inet.config;

import com.inet.plugin.launcher.Settings;

/**
 * The configuration in force: the values of the settings file ("config.&lt;key&gt;") over the keys' defaults.
 */
public class Configuration {
    /**
     * Returns the value of a key.
     * @param key the key
     * @return the value of the settings, else the key's default
     */
    public String get( ConfigKey key ) {
        String value = Settings.get().getConfig().get( key.getKey() );
        return value != null ? value : key.getDefault();
    }
}
