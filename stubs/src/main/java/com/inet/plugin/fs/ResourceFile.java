// Stands in for the host platform (com.inet.plugin.fs); written from the project's calls, see README.
package com.inet.plugin.fs;

/**
 * A file or folder of the installation.
 */
public interface ResourceFile {

    /**
     * Returns the absolute path.
     * @return the path
     */
    String getAbsolutePath();
}
