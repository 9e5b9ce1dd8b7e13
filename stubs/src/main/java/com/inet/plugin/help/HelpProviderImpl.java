// Stands in for the host platform (com.inet.plugin.help); written from the project's calls, see README.
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/**
 * Stand-in for the host platform type HelpProviderImpl.
 */
public abstract class HelpProviderImpl {
    public HelpProviderImpl( String key, int sortOrder, Permission... permissions ) {
    }

    public HelpProviderImpl( String key, int sortOrder, boolean arg, Permission... permissions ) {
    }
}
