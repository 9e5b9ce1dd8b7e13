// Stands in for the host platform (com.inet.maintenance.api.backup); written from the project's calls, see README.
package com.inet.maintenance.api.backup;

/**
 * Stand-in for the host platform type FileProgress.
 */
public interface FileProgress {
    void progressUpdate( int percent, int processedFiles );
}
