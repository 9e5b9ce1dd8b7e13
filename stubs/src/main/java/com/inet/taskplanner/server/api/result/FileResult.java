// Stands in for the host platform (com.inet.taskplanner.server.api.result); written from the project's calls, see README.
package com.inet.taskplanner.server.api.result;

import java.io.InputStream;

/**
 * Stand-in for the host platform type FileResult.
 */
public interface FileResult extends Result {
    String getFileName();

    long getFileSize();

    InputStream getFileContent();
}
