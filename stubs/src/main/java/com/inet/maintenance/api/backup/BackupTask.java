// Stands in for the host platform (com.inet.maintenance.api.backup); written from the project's calls, see README.
package com.inet.maintenance.api.backup;

import com.inet.shared.utils.Version;
import java.net.URL;
import java.nio.file.Path;

/**
 * Stand-in for the host platform type BackupTask.
 */
public interface BackupTask {
    String getKey();

    String getTitle();

    String getDescription();

    URL getIconURL();

    void execute( Path targetDir, BackupRunningStatus status, BackupContentInformation info, ProgressUpdater progress ) throws Throwable;

    void restore( Path backupDir, BackupRunningStatus status, ProgressUpdater progress, Version backupVersion ) throws Throwable;

    boolean isVersionSupportedForRestore( Version backupVersion );
}
