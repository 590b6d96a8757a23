// Stand-in for the application framework's BackupResult (not served by any registry): the working files
// a backup left for BackupHandler.doCleanup.
package com.adventnet.db.adapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupResult {

    private final List<File> filesToBeCleaned = new ArrayList<>();

    BackupResult(List<File> filesToBeCleaned) {
        this.filesToBeCleaned.addAll(filesToBeCleaned);
    }

    public List<File> getFilesToBeCleaned() {
        return filesToBeCleaned;
    }
}
