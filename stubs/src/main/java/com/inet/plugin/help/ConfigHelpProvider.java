// Stands in for the host platform (com.inet.plugin.help); written from the project's calls, see README.
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/**
 * A help section of a configuration area.
 */
public abstract class ConfigHelpProvider extends HelpProviderImpl {

    /**
     * Creates the provider.
     * @param key the help key
     * @param sortOrder the position in the help
     * @param permissions the permissions a user needs
     */
    public ConfigHelpProvider( String key, int sortOrder, Permission... permissions ) {
        super( key, sortOrder, permissions );
    }
}
