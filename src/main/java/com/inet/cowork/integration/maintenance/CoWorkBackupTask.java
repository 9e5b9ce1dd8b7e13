/*
 * Backs up and restores the "cowork" subfolder of the file persistence folder as a single
 * cowork.zip inside the backup directory. execute zips the folder content and forwards each
 * progress callback both to the progress updater and as a detail line stored under this task's
 * key. restore extracts the same zip back into the same folder and then rebuilds the CoWork search
 * index so that search matches the restored data. Both methods finish by reporting 100 percent.
 * Restore is offered only for backups made by version 22.4 or later and not newer than the running
 * application.
 */
package com.inet.cowork.integration.maintenance;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.server.search.CoWorkSearch;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupHelper;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.FileProgress;
import com.inet.maintenance.api.backup.ProgressUpdater;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * BackupTask for CoWork.
 */
public class CoWorkBackupTask implements BackupTask {

    @Override
    public String getKey() {
        return "cowork";
    }

    @Override
    public String getTitle() {
        return CoWorkI18n.MSG_INTEGRATION.getMsg("cowork.integration.maintenance.backup.task.title");
    }

    @Override
    public String getDescription() {
        return CoWorkI18n.MSG_INTEGRATION.getMsg("cowork.integration.maintenance.backup.task.description");
    }

    @Override
    public URL getIconURL() {
        return CoWorkBackupTask.class.getResource("/com/inet/cowork/images/cowork_32.png");
    }

    @Override
    public void execute(Path targetDir, BackupRunningStatus backupStatus, BackupContentInformation backupContentInformation, final ProgressUpdater progressUpdater) throws Throwable {
        BackupHelper backupHelper = new BackupHelper();

        // Precondition: the persistence must be file based, since the cast to FilePersistence
        // throws ClassCastException for any other Persistence implementation.
        Path folderToBackup = ((FilePersistence)Persistence.getInstance()).getPersistenceFolder().resolve("cowork");
        // The zip name must stay equal to the one restore resolves, or a restore will not find the
        // archive.
        Path targetZipFilePath = targetDir.resolve("cowork.zip");
        backupHelper.createZipFromFolderContent(folderToBackup, targetZipFilePath, new FileProgress() {
            @Override
            public void progressUpdate(int progressInPercentage, int countOfAlreadyProcessedFiles) {
                final String detail = CoWorkI18n.MSG_INTEGRATION.getMsg("cowork.integration.maintenance.backup.task.detail", countOfAlreadyProcessedFiles);
                // Each callback passes a fresh one-element list that holds only the latest
                // processed-file count.
                backupContentInformation.putTaskDetails(getKey(), new ArrayList<String>() {{
                    add(detail);
                }});
                progressUpdater.updateProgress(progressInPercentage);
            }
        });
        // Reported explicitly, so the task ends at 100 even if the helper's last callback stayed
        // below it.
        progressUpdater.updateProgress(100);
    }

    @Override
    public void restore(Path backupDirectoryPath, BackupRunningStatus backupStatus, final ProgressUpdater progressUpdater, @Nonnull Version backupVersion) throws Throwable {
        BackupHelper backupHelper = new BackupHelper();

        Path zipFilePath = backupDirectoryPath.resolve("cowork.zip");
        Persistence persistence = Persistence.getInstance();
        Path restoreFolder = ((FilePersistence)persistence).getPersistenceFolder().resolve("cowork");

        backupHelper.extractZipIntoFolder(zipFilePath, restoreFolder, false, new FileProgress() {
            @Override
            public void progressUpdate(int progressInPercentage, int countOfAlreadyProcessedFiles) {
                progressUpdater.updateProgress(progressInPercentage);
            }
        });

        // Reindexing runs after the files are replaced, so search results come from the restored
        // content rather than the index built before the restore.
        CoWorkSearch.getInstance().reindex();

        progressUpdater.updateProgress(100);
    }

    @Override
    public boolean isVersionSupportedForRestore(@Nonnull Version backupVersion) {
        // Example with the application running 23.4: a 23.1 backup passes both checks; a 22.3
        // backup fails the lower bound; a 24.1 backup fails because the application is older than
        // the backup.
        return backupVersion.isHigherOrEquals(new Version("22.4")) && ApplicationDescription.get().getVersion().isHigherOrEquals(backupVersion);
    }

}
