package com.calvodex.rmp.virtual;

/**
 * Constants of virtual machine restores: the restore formats, the pseudo virtual machine id of
 * file level restore steps, the FLR option key and the mount results.
 */
public class VirtualConstants {

    public static final Integer FULL_RESTORE_OVERWRITE = 1;
    public static final Integer FULL_RESTORE_DIFFERENT_HOST = 2;
    public static final Integer INCREMENTAL_RESTORE_OVERWRITE = 3;
    public static final Integer INCREMENTAL_RESTORE_DIFFERENT_HOST = 4;
    public static final Integer FULL_DISK_RESTORE_OVERWRITE = 5;
    public static final Integer INCREMENTAL_DISK_RESTORE_OVERWRITE = 6;
    public static final Integer LIVE_MIGRATION = 7;

    /** Virtual machine id under which the steps of a file level restore are recorded. */
    public static final Long FLR_VM_ID = -1L;

    /** Key of the file level restore type among the restore options. */
    public static final String FLR_TYPE = "FLR_TYPE";

    public static final Integer MOUNT_SUCCESSFUL = 1;
    public static final Integer MOUNT_UNSUCCESSFUL = 0;
}
