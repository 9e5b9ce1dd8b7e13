// Stands in for the host platform (com.inet.plugin.fs); written from the project's calls, see README.
package com.inet.plugin.fs;

/**
 * Stand-in for the host platform type ResourceFile.
 */
public interface ResourceFile {
    String getAbsolutePath();
}
