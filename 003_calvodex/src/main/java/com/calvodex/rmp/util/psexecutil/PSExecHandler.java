package com.calvodex.rmp.util.psexecutil;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.jni.RMPManagedNative;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Class which handles the execution of remote commands via the PSExec utility
 */
public class PSExecHandler {


    /**
     * the following method handles the execution of remote commands via the PSExec utility
     *
     * @param hostname - Name of the remote machine to which commands have to be executed
     * @param domain   - Domain to which the remote host belongs to
     * @param user     - user name to which remote command has to be executed
     * @param pass     - password for the user profile
     * @param command  - Command has to be executed in the remote host
     * @return PSExecResponse - Class which handles the PSExecResponse
     * @throws Exception
     */

    public static PSExecResponse executeRemoteCommand(String hostname, String domain, String user, String pass, String command) throws Exception {
        // Exits on timeout by default, so a hung remote command does not block the caller.
        return  executeRemoteCommand(hostname,domain,user,pass,command,true);
    }

    /**
     * Never throws in practice: any exception from the native call is logged and the caller gets a
     * response still holding its defaults (exit code -1, empty streams), so check the exit code
     * rather than catch.
     */
    public static PSExecResponse executeRemoteCommand(String hostname, String domain, String user, String pass, String command, boolean exitOnTimeout) throws Exception {
        PSExecResponse response = new PSExecResponse();
        try {


            LogWriter.general.info("PSExecHandler.executeRemoteCommand called with command : " + command);
            // The native call fills the passed response in place; its binary lookups are rooted at
            // the product bin directory.
            RMPManagedNative.runRemotePSExecCommand(hostname, domain, user, pass, command,RmpPaths.RMP_BIN_DIR,exitOnTimeout,response);
            LogWriter.general.info("PSExecHandler.executeRemoteCommand response for above command : " + response.toString());
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe("Exception while Executing command on remote machine. Error:" + e.getLocalizedMessage());
        }
        return response;
    }


    /**
     * The command string is passed to the native copy routine as is, so quoting of paths must
     * already be done by the caller, as copyDirectory does.
     */
    public static PSExecResponse executeRemoteCopyCommand(String command,boolean exitOnTimeout) throws Exception {
        PSExecResponse response = new PSExecResponse();
        try {

            LogWriter.general.info("PSExecHandler.executeRemoteCopyCommand called with command : " + command);
            RMPManagedNative.runRemotePSExecCopyCommand(command, exitOnTimeout, response);
            LogWriter.general.info("PSExecHandler.executeRemoteCopyCommand response for above command : " + response.toString());
        } catch (Exception e) {
            e.printStackTrace();
            LogWriter.general.severe("Exception while Executing command on remote machine. Error:" + e.getLocalizedMessage());
        }
        return response;
    }


    /**
     * the following method copies the contents of a directory on the target machine (source) into another folder of the same machine
     *
     * @param src         - path to the files to be copied
     * @param destination - destination folder where the files have to be copied
     * @param hostname    - target(remote) machine name
     * @param pwd         - password for the user profile
     * @throws Exception
     */
    public static int copyDirectoryWithinRemoteHost(String src, String destination, String hostname, String user, String pwd) throws Exception {
        // Turns a local drive path into an administrative share path on the host, e.g. destination
        // "D:\data\out" with host "srv" gives root "D:\", filePath "data\out", share root "D$",
        // connection path "\\srv\D$" and destination "\\srv\D$\data\out\".
        String root = Paths.get(destination).getRoot().toString();
        // The root must be a prefix of the string for this substring to be right, so the path
        // needs a drive root; a relative path has no root and fails here.
        String filePath = destination.substring(root.length());
        root = root.replace(":\\", "$");
        String connectionPath = "\\\\" + hostname + File.separator + root;
        destination = connectionPath + File.separator + filePath;
        // A trailing separator is enforced so the copy command treats the target as a directory.
        if (destination.lastIndexOf("\\") != destination.length() - 1)
            destination = destination + File.separator;
        // The source gets the same drive-to-share conversion, so both ends of the copy are on the
        // same remote host.
        root = Paths.get(src).getRoot().toString();
        filePath = src.substring(root.length());
        root = root.replace(":\\", "$");
        src = "\\\\" + hostname + File.separator + root + File.separator + filePath;
        if (src.lastIndexOf("\\") != src.length() - 1)
            src = src + File.separator;
        // Credentials are checked against the destination share only; the source share is assumed
        // reachable with the same session.
        return copyDirectory(src, destination, connectionPath, hostname, user, pwd);
    }

    /**
     * the following method copies the contents of its given directory (source) into the given folder of target machine
     *
     * @param src         - path to the files to be copied
     * @param destination - destination folder where the files have to be copied
     * @param hostname    - target(remote) machine name
     * @param pwd         - password for the user profile
     * @throws Exception
     */
    public static int copyDirectoryToRemoteHost(String src, String destination, String hostname, String user, String pwd) throws Exception {
        String root = Paths.get(destination).getRoot().toString();
        String filePath = destination.substring(root.length());
        root = root.replace(":\\", "$");
        String connectionPath = "\\\\" + hostname + File.separator + root;
        destination = connectionPath + File.separator + filePath;
        if (destination.lastIndexOf("\\") != destination.length() - 1)
            destination = destination + File.separator;

        // Only a trailing separator is added here; the source stays a local path, since this
        // copies from this machine to the host.
        if (src.lastIndexOf("\\") != src.length() - 1)
            src = src + File.separator;
        return copyDirectory(src, destination, connectionPath, hostname, user, pwd);
    }


    /**
     * Opens a connection to the share, runs the copy, and always disconnects afterwards, even
     * after a credential failure. Returns -1 when the credential check returns none of the known
     * keys.
     */
    public static int copyDirectory(String src, String destination, String connectionPath, String hostname, String user, String pwd) throws Exception {
        int exitCode = -1;
        Properties props = RMPNativeManager.checkCredentials(connectionPath, user, pwd, "connect");
        // 1219 is reported under the "Success" key, so it must be tested before the plain success
        // branch, or a duplicate-session error would be treated as a connected share.
        if (props.get("Success") != null && props.get("Success").toString().equals("1219")) {
            // Duplicate connection to the same network path
            LogWriter.general.severe("Error : The specified network path has been connected through another session. Please disconnect it and try again.");
            exitCode = 1219;
        } else if (props.get("Success") != null) {
            File srcFile = new File(src);
            // A single file is copied by passing its parent folder plus the file name; directories
            // are copied recursively with /E and without exit on timeout, since large trees can
            // run long.
            if (srcFile.isFile()) {
                String fileName = srcFile.getName();
                String sourcePath = srcFile.getParent() + File.separator;
                // The space before each closing quote keeps a trailing backslash from escaping the
                // quote in the command line.
                PSExecResponse response = executeRemoteCopyCommand("\"" + sourcePath + " \" \"" + destination + " \" \"" + fileName + "\"",true);
                exitCode = response.getExitCode();
            } else {
                PSExecResponse response = executeRemoteCopyCommand("\"" + src + " \" \"" + destination + " \" /E", false);
                exitCode = response.getExitCode();
            }
        } else if (props.get("Access_Denied") != null) {
            LogWriter.general.severe("Error : Access Denied");
            // These values are cast straight to Integer, so the native layer must store them as
            // Integer objects, not strings, or a ClassCastException escapes this method.
            exitCode = (Integer) props.get("Access_Denied");
        } else if (props.get("Bad_Net_Path") != null) {
            LogWriter.general.severe("Error : Network path was not found");
            exitCode = (Integer) props.get("Bad_Net_Path");
        } else if (props.get("Bad_Net_Name") != null) {
            LogWriter.general.severe("Error : Network name cannot be found");
            exitCode = (Integer) props.get("Bad_Net_Name");
        } else if (props.get("Invalid_Password") != null) {
            LogWriter.general.severe("Error : The user name or password is incorrect");
            exitCode = (Integer) props.get("Invalid_Password");
        } else if (props.get("NoNet_BadPath") != null) {
            LogWriter.general.severe("Error : Network path was either typed incorrectly or does not exist. Please try again.");
            exitCode = (Integer) props.get("NoNet_BadPath");
        } else if (props.get("Logon_Failure") != null) {
            LogWriter.general.severe("Error : The user name or password is incorrect.");
            exitCode = (Integer) props.get("Logon_Failure");
        } else if (props.get("Bad_UserName") != null) {
            LogWriter.general.severe("Error : The user name or password is incorrect");
            exitCode = (Integer) props.get("Bad_UserName");
        } else if (props.get("Connections_Exceeded") != null) {
            LogWriter.general.severe("Error : No more connections can be made to the repository at this time because there are already as many connections as the repository server can accept.");
            exitCode = (Integer) props.get("Connections_Exceeded");
        } else if (props.get("Other") != null) {
            LogWriter.general.severe("Error : Could not access the location due to some error. Please try again.");
            exitCode = (Integer) props.get("Other");
        }
        // Disconnects on every path so the next call does not hit the duplicate-session 1219
        // error.
        RMPNativeManager.checkCredentials(connectionPath, user, pwd, "disconnect");

        return exitCode;
    }
}
