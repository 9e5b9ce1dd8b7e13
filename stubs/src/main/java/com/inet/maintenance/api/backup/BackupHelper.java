// Stands in for the host platform (com.inet.maintenance.api.backup); written from the project's calls, see README.
package com.inet.maintenance.api.backup;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Stand-in for the host platform type BackupHelper.
 */
public class BackupHelper {
    public BackupHelper() {
    }

    public void createZipFromFolderContent( Path zipFile, Path folder, FileProgress progress ) throws IOException {
    }

    public void extractZipIntoFolder( Path zipFile, Path folder, boolean arg, FileProgress progress ) throws IOException {
    }
}
