// Stands in for the host platform (com.inet.classloader); written from the project's calls, see README.
package com.inet.classloader;

import com.inet.plugin.fs.ResourceFile;

/**
 * Stand-in for the host platform type BaseLocator.
 */
public class BaseLocator {
    public static ResourceFile getBaseDirectory() {
        return null;
    }
}
