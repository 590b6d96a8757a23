package com.calvodex.rmp.virtual;

import com.calvodex.rmp.common.LogWriter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Copies the files of a virtual machine's folder (.vmx, .nvram, .vmem, ...) between the datastore folder
 * of the machine and the repository: getVMFiles downloads them, putVMFiles uploads them back. The
 * datastore folder is reached through the datastore URL the server gives for the machine's folder.
 */
public class VirtualMachineFilesDownloader {

    private final VMOperations vmOp;
    private final String vmName;
    private final String datacenterName;
    private final String repositoryPath;
    private final String purpose;
    private final JSONObject options;
    /** The folder (below the repository path) that holds the copied files. */
    public String directoryName;

    public VirtualMachineFilesDownloader(VMOperations vmOp, String vmName, String datacenterName, String repositoryPath,
            String purpose, JSONObject options) {
        this.vmOp = vmOp;
        this.vmName = vmName;
        this.datacenterName = datacenterName;
        this.repositoryPath = repositoryPath;
        this.purpose = purpose;
        this.options = options == null ? new JSONObject() : options;
        this.directoryName = vmName + File.separator + purpose;
    }

    private File localFolder() {
        File dir = new File(repositoryPath, directoryName);
        dir.mkdirs();
        return dir;
    }

    /**
     * Downloads the files of the machine's folder with the given extensions (every file when the list is
     * empty) into the repository. The answer tells the files copied (FILES), and, when a .vmem file was
     * seen, VMEM_FILENAME (without extension) and ISVMEMINSIDEVMDIRECTORY.
     */
    public JSONObject getVMFiles(ArrayList<String> extensions) {
        LogWriter.virtual.info("API called: VirtualMachineFilesDownloader.getVMFiles(" + vmName + "," + datacenterName + "," + extensions + ")");
        JSONObject result = new JSONObject();
        try {
            File source = vmOp.getVMFolder(vmName);
            if (source == null || !source.isDirectory()) {
                LogWriter.virtual.severe("The folder of " + vmName + " is not reachable on the datastore");
                result.put("SUCCESS", false);
                return result;
            }
            File target = localFolder();
            ArrayList<String> copied = new ArrayList<String>();
            File[] files = source.listFiles();
            if (files != null) {
                for (File f : files) {
                    String name = f.getName();
                    String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
                    if (!f.isFile() || (extensions != null && !extensions.isEmpty() && !extensions.contains(ext))) {
                        continue;
                    }
                    Files.copy(f.toPath(), new File(target, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    copied.add(name);
                    if ("vmem".equals(ext)) {
                        result.put("VMEM_FILENAME", name.substring(0, name.length() - 5));
                        result.put("ISVMEMINSIDEVMDIRECTORY", true);
                    }
                }
            }
            result.put("FILES", copied);
            result.put("SUCCESS", true);
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            result.put("SUCCESS", false);
        }
        return result;
    }

    /** Uploads the downloaded files into the machine's folder on the named datastore; true when done. */
    public boolean putVMFiles(String datastoreName) {
        LogWriter.virtual.info("API called: VirtualMachineFilesDownloader.putVMFiles(" + datastoreName + ")");
        try {
            File target = vmOp.getDatastoreFolder(datastoreName, vmName);
            if (target == null) {
                return false;
            }
            target.mkdirs();
            File[] files = localFolder().listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        Files.copy(f.toPath(), new File(target, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
            return false;
        }
    }
}
