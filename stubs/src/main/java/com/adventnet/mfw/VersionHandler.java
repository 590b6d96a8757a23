// Stand-in for the application framework's VersionHandler (not served by any registry): the hook
// that a product implements to stamp its database backups with its version and to say whether a
// backup may be restored into this build.
package com.adventnet.mfw;

public interface VersionHandler {

    /**
     * The version details of this build, as the text stored with a backup.
     */
    String getCurrentVersion();

    /**
     * Whether a backup stamped with the given version text may be restored into this build.
     */
    boolean isCompatible(String backupVersion);
}
