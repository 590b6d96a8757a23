// Stand-in for the application framework's BackupResult (not served by any registry): the archive a
// backup wrote and the working files it left for BackupHandler.doCleanup.
package com.adventnet.db.adapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupResult {

    private final File backupFile;
    private final List<File> filesToBeCleaned = new ArrayList<>();

    BackupResult(File backupFile, List<File> filesToBeCleaned) {
        this.backupFile = backupFile;
        this.filesToBeCleaned.addAll(filesToBeCleaned);
    }

    public File getBackupFile() {
        return backupFile;
    }

    public List<File> getFilesToBeCleaned() {
        return filesToBeCleaned;
    }
}
