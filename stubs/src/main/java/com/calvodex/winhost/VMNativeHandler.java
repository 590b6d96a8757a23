package com.calvodex.winhost;

import com.calvodex.rmp.virtual.DiskReadWriteControl;
import com.calvodex.rmp.virtual.NativeException;
import com.calvodex.rmp.virtual.beans.MergeUtils;
import com.calvodex.rmp.virtual.progressbar.diskreadwrite.DiskReadWriteProgress;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;

/**
 * Stands in for the Windows library VMDataCollector (com.calvodex.rmp.virtual.VMNativeHandler), the disk
 * library of the VMware hosts: a datastore path "[ds] vm/vm.vmdk" is the file winhost/datastores/ds/vm/vm.vmdk
 * of the home folder, a repository path a folder of WindowsHost. A full backup copies a disk file into the
 * repository folder (PATH of the store details), restore copies it back; an incremental (and a "*" full) stores
 * the areas it is given (OFFSET, LENGTH) one after the other, and its restore writes them back at their offsets;
 * file-level restore copies the listed files out of a mounted backup folder. Errors come back through the
 * NativeException.
 */
public final class VMNativeHandler {

    private VMNativeHandler() {
    }

    /** A datastore path "[ds] a/b.vmdk" or a Windows / local path. */
    public static File disk(String path) {
        if (path != null && path.startsWith("[") && path.indexOf(']') > 0) {
            return new File(new File(WindowsHost.home(), "datastores/" + path.substring(1, path.indexOf(']'))), path.substring(path.indexOf(']') + 1).trim());
        }
        return WindowsHost.file(path);
    }

    static String fail(NativeException ne, String api, int code, String message) {
        ne.setExceptionOccured(true);
        ne.setErrorCode(code);
        ne.setModuleName("VMDataCollector");
        ne.setAPIName(api);
        try {
            java.lang.reflect.Field f = NativeException.class.getDeclaredField("message");
            f.setAccessible(true);
            f.set(ne, message);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return message;
    }

    /** False when another disk of the machine has failed; a disk still being read has no status yet and does not stop the others. */
    static boolean proceed(DiskReadWriteControl control) {
        try {
            return control == null || control.proceedCheck();
        } catch (NullPointerException stillRunning) {
            return true;
        }
    }

    /** Copies a disk file, reporting progress and stopping when the control says so; null when done, else the error. */
    static String copy(File from, File to, DiskReadWriteProgress progress, DiskReadWriteControl control) {
        if (!from.isFile()) {
            return "The disk " + from + " is not there";
        }
        to.getParentFile().mkdirs();
        if (progress != null) {
            progress.setMaximum(from.length());
        }
        byte[] buffer = new byte[1 << 20];
        long done = 0;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            for (int n; (n = in.read(buffer)) > 0;) {
                if (!proceed(control)) {
                    return "The disk copy was stopped";
                }
                out.write(buffer, 0, n);
                done += n;
                if (progress != null) {
                    progress.setProgress(done);
                }
            }
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    private static String folder(Map store) {
        Object path = store.get("PATH") != null ? store.get("PATH") : store.get("REPOSITORY_VM_PATH");
        return path == null ? null : path.toString();
    }

    /** The backed-up file of a disk: a datastore path with its folders joined by "_" ("[ds] vm_vm.vmdk", as the callers list and merge them), else the file's own name. */
    private static String name(String diskPath) {
        String p = diskPath.replace('\\', '/');
        return p.startsWith("[") ? p.replace('/', '_') : p.substring(p.lastIndexOf('/') + 1);
    }

    private static String result(NativeException ne, String api, String error) {
        return error == null ? "Completed" : fail(ne, api, 1, error);
    }

    public static boolean vixDiskInit(NativeException nException) {
        return true;
    }

    /** "connect": the repository folder (REPOSITORY_PATH) is there; "disconnect" always succeeds. */
    public static boolean validateConnectRepository(Hashtable connectInfo, String operation, NativeException nException) {
        if ("disconnect".equals(operation)) {
            return true;
        }
        Object path = connectInfo.get("REPOSITORY_PATH") != null ? connectInfo.get("REPOSITORY_PATH") : connectInfo.get("PATH");
        if (path == null || !WindowsHost.file(path.toString()).isDirectory()) {
            fail(nException, "validateConnectRepository", 53, "The network path was not found.");
            return false;
        }
        return true;
    }

    /** Full backup: the datastore disk into the repository folder of the store details. */
    public static String getFullDiskInfo(Hashtable vmConInfo, String diskPath, Hashtable storeDetails, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl) {
        return result(nException, "getFullDiskInfo", copy(disk(diskPath), new File(WindowsHost.file(folder(storeDetails)), name(diskPath)), diskProgress, rwControl));
    }

    public static String migrateDiskData(Hashtable sourceInfo, Hashtable targetInfo, String sourceDiskPath, String targetDiskPath, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl) {
        return result(nException, "migrateDiskData", copy(disk(sourceDiskPath), disk(targetDiskPath), diskProgress, rwControl));
    }

    /** The whole disk is the increment here. */
    public static String migrateIncrementalDiskData(Hashtable sourceInfo, Hashtable targetInfo, String sourceDiskPath, String targetDiskPath, ArrayList dataList, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl) {
        return result(nException, "migrateIncrementalDiskData", copy(disk(sourceDiskPath), disk(targetDiskPath), diskProgress, rwControl));
    }

    /** Full restore: the backed-up disk (VM_BACKUP_DISKPATH in the repository folder) onto the datastore disk. */
    public static String setFullDiskInfo(Hashtable hostDetails, String targetPath, Hashtable storeDetails, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl) {
        Object backup = storeDetails.get("VM_BACKUP_DISKPATH");
        File from = new File(WindowsHost.file(folder(storeDetails)), name(backup == null ? targetPath : backup.toString()));
        return result(nException, "setFullDiskInfo", copy(from, disk(targetPath), diskProgress, rwControl));
    }

    /** Incremental backup: the given areas of the datastore disk, one after the other, into the repository folder. */
    public static String getIncrementalInfo(Hashtable hostDetails, String diskPath, Hashtable storeDetails, ArrayList bitmapList, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl) {
        File target = new File(WindowsHost.file(folder(storeDetails)), name(diskPath));
        target.getParentFile().mkdirs();
        String error;
        try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
            out.setLength(0);
            error = copyAreas(MergeUtils.writeSeekLength(bitmapList, 1), area -> disk(diskPath), out, true, diskProgress, rwControl);
        } catch (Exception e) {
            error = String.valueOf(e.getMessage());
        }
        return result(nException, "getIncrementalInfo", error);
    }

    /** Incremental restore: the stored areas (VM_BACKUP_DISKPATH in the repository folder, as listed) onto the datastore disk at their offsets. */
    public static String setIncrementalInfo(Hashtable hostDetails, String targetPath, Hashtable storeDetails, ArrayList backupList, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl) {
        Object backup = storeDetails.get("VM_BACKUP_DISKPATH");
        File from = new File(WindowsHost.file(folder(storeDetails)), name(backup == null ? targetPath : backup.toString()));
        String error;
        disk(targetPath).getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(disk(targetPath), "rw")) {
            error = copyAreas(MergeUtils.writeSeekLength(backupList, 0), area -> from, out, false, diskProgress, rwControl);
        } catch (Exception e) {
            error = String.valueOf(e.getMessage());
        }
        return result(nException, "setIncrementalInfo", error);
    }

    /**
     * Copies each area (OFFSET, LENGTH) from its file at SEEKLENGTH into out, at its OFFSET or, packed, one after
     * the other (bytes past a file's end are zeros); null when done, else the error.
     */
    private static String copyAreas(List<Hashtable> areas, Function<Hashtable, File> source, RandomAccessFile out, boolean packed, DiskReadWriteProgress progress, DiskReadWriteControl control) throws IOException {
        long done = 0;
        for (Hashtable area : areas) {
            if (!proceed(control)) {
                return "The disk copy was stopped";
            }
            byte[] data = new byte[(int) Long.parseLong(area.get("LENGTH").toString())];
            try (RandomAccessFile in = new RandomAccessFile(source.apply(area), "r")) {
                in.seek(Long.parseLong(area.get("SEEKLENGTH").toString()));
                for (int n = 0, r; n < data.length && (r = in.read(data, n, data.length - n)) > 0; n += r) {
                }
            }
            out.seek(packed ? done : Long.parseLong(area.get("OFFSET").toString()));
            out.write(data);
            done += data.length;
            if (progress != null) {
                progress.setProgress(done);
            }
        }
        return null;
    }

    public static boolean writeRevertDiff(Hashtable hostDetails, String diskPath, Hashtable storeDetails, ArrayList<Hashtable> tempList, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl) {
        return "Completed".equals(setFullDiskInfo(hostDetails, diskPath, storeDetails, nException, diskProgress, rwControl));
    }

    /** The files of a file list by FILEINDEX: FILEPATH for a backed-up file (FILETYPE 0), the live disk for FILETYPE 1. */
    private static Map<String, File> files(ArrayList fileList, String diskPath) {
        Map<String, File> files = new HashMap<String, File>();
        for (Object f : fileList) {
            JSONObject file = new JSONObject(f.toString());
            files.put(file.optString("FILEINDEX"), "1".equals(file.optString("FILETYPE")) ? disk(diskPath) : WindowsHost.file(file.optString("FILEPATH")));
        }
        return files;
    }

    /** The full backup that a chain starts from (FILEINDEX 0, not a "*" backup of areas); null when there is none. */
    private static File fullBackup(ArrayList fileList) {
        for (Object f : fileList) {
            JSONObject file = new JSONObject(f.toString());
            if ("0".equals(file.optString("FILEINDEX")) && "0".equals(file.optString("FILETYPE")) && !file.optBoolean("IS_STAR_BACKUP")) {
                return WindowsHost.file(file.getString("FILEPATH"));
            }
        }
        return null;
    }

    /**
     * Called (host details, live disk path, store details, merged areas, file list): writes the full disk into the
     * repository folder of the store details: the full backup of the chain with each merged area (OFFSET, LENGTH,
     * FILEINDEX, SEEKLENGTH) read from its file over it, the live disk for FILETYPE 1; a chain of "*" backups holds
     * areas only, so its synthetic full is the merged areas one after the other.
     */
    public static String createSyntheticFullBackup(Hashtable blockInfo, String backupDir, Hashtable vmConInfo, ArrayList<Hashtable> bitmapList, ArrayList<Hashtable> prevbackupList, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl) {
        File target = new File(WindowsHost.file(folder(vmConInfo)), name(backupDir));
        Map<String, File> files = files(prevbackupList, backupDir);
        File full = fullBackup(prevbackupList);
        String error = full == null ? null : copy(full, target, null, rwControl);
        try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
            out.setLength(full == null ? 0 : disk(backupDir).length());
            error = error != null ? error : copyAreas(bitmapList, area -> files.get(String.valueOf(area.get("FILEINDEX"))), out, full == null, diskProgress, rwControl);
        } catch (IOException | RuntimeException e) {
            error = String.valueOf(e.getMessage());
        }
        return result(nException, "createSyntheticFullBackup", error);
    }

    /**
     * Called (host details, restore type, disk path, file list, merged areas): the file list names the backed-up files
     * of the disk (FILEPATH, FILETYPE 0; the live disk is FILETYPE 1). A restore of type 2 or 3 (onto the machine's own
     * disk) writes the areas only; any other first writes the full backup of the chain; each area (OFFSET, LENGTH,
     * FILEINDEX, SEEKLENGTH) is then read from its file and written at its offset.
     */
    public static String setDiskInfoEfficient(Hashtable hostDetails, String restoreType, String diskPath, ArrayList fileList, ArrayList areas, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl) {
        Map<String, File> files = files(fileList, diskPath);
        File full = "2".equals(restoreType) || "3".equals(restoreType) ? null : fullBackup(fileList);
        String error = full == null ? null : copy(full, disk(diskPath), diskProgress, rwControl);
        disk(diskPath).getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(disk(diskPath), "rw")) {
            error = error != null ? error : copyAreas(areas, area -> files.get(String.valueOf(area.get("FILEINDEX"))), out, false, diskProgress, rwControl);
        } catch (IOException | RuntimeException e) {
            error = String.valueOf(e.getMessage());
        }
        if (error != null) {
            fail(nException, "setDiskInfoEfficient", 1, error);
            return "Error Occurred in Efficient Restore";
        }
        return "Completed";
    }

    /** AES of the file's bytes with a key made from the secret, written over the file. */
    public static boolean encryptFile(String sourcePath, String secretKey, NativeException nException) {
        try {
            File f = WindowsHost.file(sourcePath);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            Files.write(f.toPath(), cipher.doFinal(Files.readAllBytes(f.toPath())));
            return true;
        } catch (Exception e) {
            fail(nException, "encryptFile", 1, String.valueOf(e.getMessage()));
            return false;
        }
    }

    /** Called (type, guest address, user, password, files joined with "<?>", drive map, copy-to folder): copies the files out of the mounted backup. */
    public static String performFLR(int flrType, String guestAddress, String guestUser, String guestPassword, String filesList, String driveMap, String copyToPath, NativeException nException) {
        File target = WindowsHost.file(copyToPath);
        target.mkdirs();
        for (String path : filesList.split("<\\?>")) {
            if (path.trim().isEmpty()) {
                continue;
            }
            File from = WindowsHost.file(path.trim());
            String error = copy(from, new File(target, from.getName()), null, null);
            if (error != null) {
                return fail(nException, "performFLR", 2, error);
            }
        }
        return "FLR completed";
    }

    public static boolean unmountDrives(NativeException nException) {
        return true;
    }

    /** Copies the disk files of the source backup folder into the target folder. */
    public static String performSyntheticMigration(Hashtable sourceInfo, String sourceDirectory, Hashtable targetInfo, String targetDirectory, ArrayList diskInfoList, ArrayList prevbackupList, Hashtable blockDataList, NativeException nException, DiskReadWriteProgress diskProgress, DiskReadWriteControl rwControl) {
        File[] disks = WindowsHost.file(sourceDirectory).listFiles(File::isFile);
        if (disks == null) {
            return fail(nException, "performSyntheticMigration", 1, "The backup folder " + sourceDirectory + " is not there");
        }
        for (File d : disks) {
            String error = copy(d, new File(WindowsHost.file(targetDirectory), d.getName()), diskProgress, rwControl);
            if (error != null) {
                return fail(nException, "performSyntheticMigration", 1, error);
            }
        }
        return "Completed";
    }

    /** Called (domain details, host, key, value name): the value in the registry of WindowsHost under "host\key". */
    public static String readRegistry(Properties domainDetails, String host, String key, String name, NativeException nException) {
        String value = WindowsHost.readRegistry("\\\\" + host + "\\HKLM\\" + key.replace("\\\\", "\\"), name);
        if (value == null) {
            value = WindowsHost.readRegistry(key.replace("\\\\", "\\"), name);
        }
        if (value == null) {
            fail(nException, "readRegistry", 2, "The system cannot find the file specified.");
        }
        return value;
    }
}
