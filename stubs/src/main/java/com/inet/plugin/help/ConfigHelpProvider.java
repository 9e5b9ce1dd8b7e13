// Stands in for the host platform (com.inet.plugin.help); written from the project's calls, see README.
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/**
 * Stand-in for the host platform type ConfigHelpProvider.
 */
public abstract class ConfigHelpProvider extends HelpProviderImpl {
    public ConfigHelpProvider( String key, int sortOrder, Permission... permissions ) {
        super( key, sortOrder, permissions );
    }
}
