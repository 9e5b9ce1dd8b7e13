// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

import com.inet.shared.utils.Version;

/**
 * Stand-in for the host platform type ApplicationDescription.
 */
public abstract class ApplicationDescription {
    public static ApplicationDescription get() {
        return null;
    }

    public Version getVersion() {
        return null;
    }
}
