/*
 * Builds and runs Windows command lines that reach other machines: RemCom invocations that run a
 * command or file remotely, "net use" to map or unmap an administrative share, and xcopy to copy
 * directories. The RemCom builders all pass through executeCommandInProcess, which can poll the
 * launched process, store its output and error text in the shared static fields, and turn that
 * text into an AgentTask status code. The ProcessResponse methods instead hand their argument
 * arrays to CreateProcessHandler and return its response. copyDirectoryToRemoteHost chains the
 * parts: map a share, rewrite the destination onto the mapped letter, copy, then unmap. Registry
 * reads and writes are delegated to AgentNativeHandler.
 */
package com.calvodex.ads.fw.agent.installation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static, so callers share the logger and the last-message fields below across
 * every call and thread.
 */
public class WindowsHandler {
    /**
     * Error text from the most recent RemCom run that was waited on; runs started without waiting
     * leave it unchanged.
     */
    private static String errorMessage = "";
    private static String outputMessage = "";

    public static String getLastErrorMessage() {
        return WindowsHandler.errorMessage;
    }

    public static String getLastOutputMessage() {
        return WindowsHandler.outputMessage;
    }

    /**
     * Assigned once in the static initializer, so any code in this class can log from its first
     * use.
     */
    public static Logger logger;

    static {
        WindowsHandler.logger = Logger.getLogger("ADSAgentInstall");
    }


    /**
     * Same as the six-argument form with no result map, so the captured text is only available
     * through getLastErrorMessage and getLastOutputMessage.
     */
    public static int executeCommand(final String strmachine, final String strusername, final String stuserPassword, final String strcmd, final boolean strwaitForComp) {
        return executeCommand(strmachine, strusername, stuserPassword, strcmd, strwaitForComp, null);
    }


    /**
     * Builds the argument array RemCom.exe, "\\machine", optional credentials, then the command in
     * double quotes. For machine "host1", user "adm" and command "dir" that is RemCom.exe,
     * \\host1, /user:adm, /pwd:<password>, "dir".
     */
    public static int executeCommand(final String strmachine, final String strusername, final String strPassword, final String strcmd, final boolean waitForComp, final HashMap result) {
        final ArrayList inputParams = new ArrayList();
        inputParams.add("RemCom.exe");
        inputParams.add("\\\\" + strmachine);
        // Credentials are left off when the user name is null or contains the literal text -\-.
        if (strusername != null && !strusername.contains("-\\-")) {
            inputParams.add("/user:" + strusername);
            inputParams.add("/pwd:" + strPassword);
        }
        // The whole command is wrapped in double quotes as a single argument, so spaces inside it
        // stay within that argument.
        inputParams.add("\"" + strcmd + "\"");
        final String[] commandToExecute = new String[inputParams.size()];
        inputParams.toArray(commandToExecute);
        return executeCommandInProcess(commandToExecute, waitForComp, result);
    }


    /**
     * Unlike executeCommand, this adds a "/c" argument and wraps the command as "/" + Msicmd + " ,
     * for example x.msi becomes "/"x.msi". No result map is passed.
     */
    public static int installMsi(final String MachineName, final String strusername, final String strPassword, final String Msicmd, final boolean strwaitForComp) {
        final ArrayList inputParams = new ArrayList();
        inputParams.add("RemCom.exe");
        inputParams.add("\\\\" + MachineName);
        if (strusername != null && !strusername.contains("-\\-")) {
            inputParams.add("/user:" + strusername);
            inputParams.add("/pwd:" + strPassword);
        }
        inputParams.add("/c");
        inputParams.add("\"/\"" + Msicmd + "\"");
        final String[] commandToExecute = new String[inputParams.size()];
        inputParams.toArray(commandToExecute);
        return executeCommandInProcess(commandToExecute, strwaitForComp);
    }

    /**
     * Copy-and-run form: "/c" comes before the quoted file name. Credentials are added whenever
     * Username is non-null; there is no -\- test here.
     */
    public static int copyThenExecute(final String MachineName, final String Username, final String Password, final String fileName, final boolean strwaitForComp) {
        final ArrayList inputParams = new ArrayList();
        inputParams.add("RemCom.exe");
        inputParams.add("\\\\" + MachineName);
        if (Username != null) {
            inputParams.add("/user:" + Username);
            inputParams.add("/pwd:" + Password);
        }
        inputParams.add("/c");
        inputParams.add("\"" + fileName + "\"");
        final String[] commandToExecute = new String[inputParams.size()];
        inputParams.toArray(commandToExecute);
        return executeCommandInProcess(commandToExecute, strwaitForComp);
    }

    /**
     * Same as the five-argument form, but can also send "/d:" + workingDir and collect output and
     * error text into the result map.
     */
    public static int copyThenExecute(final String MachineName, final String Username, final String Password, final String fileName, final boolean strwaitForComp, final String workingDir, final HashMap result) {
        final ArrayList inputParams = new ArrayList();
        inputParams.add("RemCom.exe");
        inputParams.add("\\\\" + MachineName);
        if (Username != null) {
            inputParams.add("/user:" + Username);
            inputParams.add("/pwd:" + Password);
        }
        // A null workingDir leaves out the "/d:" argument completely instead of sending an empty
        // one.
        if (workingDir != null) {
            inputParams.add("/d:" + workingDir);
        }
        inputParams.add("/c");
        inputParams.add("\"" + fileName + "\"");
        final String[] commandToExecute = new String[inputParams.size()];
        inputParams.toArray(commandToExecute);
        return executeCommandInProcess(commandToExecute, strwaitForComp, result);
    }


    /**
     * Always sends "/d:" + locationInWorkStation, so a null location produces "/d:null". The
     * server path is quoted after "/c".
     */
    public static int copyFileToWorkstation(final String MachineName, final String username, final String Password, final String locationInServer, final String locationInWorkStation, final boolean strwaitForComp) {
        final ArrayList inputParams = new ArrayList();
        inputParams.add("RemCom.exe");
        inputParams.add("\\\\" + MachineName);
        if (username != null) {
            inputParams.add("/user:" + username);
            inputParams.add("/pwd:" + Password);
        }
        inputParams.add("/d:" + locationInWorkStation);
        inputParams.add("/c");
        inputParams.add("\"" + locationInServer + "\"");
        final String[] commandToExecute = new String[inputParams.size()];
        inputParams.toArray(commandToExecute);
        return executeCommandInProcess(commandToExecute, strwaitForComp);
    }

    /**
     * UserName and Password are accepted but not passed to the native call. Any exception is
     * printed and the initial empty string is returned, so "" can mean either a failure or an
     * empty value.
     */
    public static String readRegistry(final String registryHostMachine, final String Domain, final String UserName, final String Password, final String registryPath, final String registryKey) {
        String resultantValue = "";
        try {
            // Reads always use HKEY_LOCAL_MACHINE, whereas writeRegistry lets the caller choose
            // the root key.
            final String registryRootKey = "HKEY_LOCAL_MACHINE";
            resultantValue = AgentNativeHandler.readRegistry(registryHostMachine, Domain, registryRootKey, registryPath, registryKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultantValue;
    }

    /**
     * Turns the native boolean into AgentTask codes. An exception leaves resultantStatus false, so
     * it is reported as EXECUTION_FAILED.
     */
    public static int writeRegistry(final String registryHostMachine, final String Domain, final String UserName, final String Password, final String registryRootKey, final String registryPath, final String registryKey, final String registryValue) {
        boolean resultantStatus = false;
        try {
            resultantStatus = AgentNativeHandler.writeRegistry(registryHostMachine, Domain, registryRootKey, registryPath, registryKey, registryValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resultantStatus) {
            return AgentTask.EXECUTION_SUCCESSFUL;
        }
        return AgentTask.EXECUTION_FAILED;
    }

    /**
     * Overload for callers that don't need a result map.
     */
    private static int executeCommandInProcess(final String[] command, final boolean strwaitForComp) {
        return executeCommandInProcess(command, strwaitForComp, null);
    }

    /**
     * Starts CreateProcess and, when asked to wait, polls its finished flag every 3000 ms from a
     * budget of 600000 ms. That allows at most 200 polls, about ten minutes. It then reads both
     * streams, whether or not the process finished.
     */
    private static int executeCommandInProcess(final String[] command, final boolean strwaitForComp, final HashMap result) {
        final CreateProcess regCreateProc = new CreateProcess(command);
        regCreateProc.start();
        // Timeout budget in milliseconds. It is reduced only after a sleep completes.
        int remcomWaitTime = 600000;
        // Without waiting, the method returns EXECUTION_SUCCESSFUL right after start() and does
        // not inspect any output.
        if (strwaitForComp) {
            do {
                try {
                    Thread.sleep(3000L);
                    remcomWaitTime -= 3000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (!regCreateProc.finished && remcomWaitTime > 0);
            // Stored in the shared statics before the optional map is filled, so
            // getLastErrorMessage and getLastOutputMessage show the same values the map gets.
            WindowsHandler.errorMessage = regCreateProc.getErrorStream();
            WindowsHandler.outputMessage = regCreateProc.getOutputStream();
            // The map receives the keys "errorMessage" and "outputMessage". A null map is skipped.
            if (result != null) {
                result.put("errorMessage", WindowsHandler.errorMessage);
                result.put("outputMessage", WindowsHandler.outputMessage);
            }
            WindowsHandler.logger.log(Level.INFO, "errorMessage is - " + WindowsHandler.errorMessage);
            WindowsHandler.logger.log(Level.INFO, "outputMessage is -" + WindowsHandler.outputMessage);
            // Success requires both an empty or null error text and the exact phrase "Remote
            // command returned 0(0x0)" in the output. Each check below is a plain substring test
            // on the whole output, and the first match decides the result.
            if ((WindowsHandler.errorMessage == null || WindowsHandler.errorMessage.equals("")) && WindowsHandler.outputMessage.indexOf("Remote command returned 0(0x0)") != -1) {
                return AgentTask.EXECUTION_SUCCESSFUL;
            }
            // A failed connection to the remote service maps to one code that covers both an
            // unreachable network and rejected credentials.
            if (WindowsHandler.outputMessage.indexOf("Initiating Connection to Remote Service . . .  Failed") != -1) {
                return AgentTask.NETWORK_NOT_ACCESSIBLE_OR_INVALID_CREDENTIALS;
            }
            // Because matching stops at the first hit, order matters. For output "Remote command
            // returned 1603", the 1638, 1605(0x645), 3010, "returned 13" and "returned 87" tests
            // all miss, 1601 and 1602 miss, and 1603 gives ERROR_INSTALL_FAILURE.
            if (WindowsHandler.outputMessage.indexOf("Remote command returned 1638") != -1) {
                return AgentTask.AGENT_ALREADY_INSTALLED;
            }
            if (WindowsHandler.outputMessage.indexOf("1605(0x645)") != -1) {
                return AgentTask.AGENT_NOT_INSTALLED_FOR_UNINSTALLATION;
            }
            // The bare codes from here on are matched anywhere in the output, not only after
            // "Remote command returned". Any text containing the digits 3010 therefore returns
            // ERROR_SUCCESS_REBOOT_REQUIRED before the 16xx checks run.
            if (WindowsHandler.outputMessage.indexOf("3010") != -1) {
                return AgentTask.ERROR_SUCCESS_REBOOT_REQUIRED;
            }
            if (WindowsHandler.outputMessage.indexOf("Remote command returned 13") != -1) {
                return AgentTask.ERROR_INVALID_DATA;
            }
            if (WindowsHandler.outputMessage.indexOf("Remote command returned 87") != -1) {
                return AgentTask.ERROR_INVALID_PARAMETER;
            }
            if (WindowsHandler.outputMessage.indexOf("1601") != -1) {
                return AgentTask.ERROR_INSTALL_SERVICE_FAILURE;
            }
            if (WindowsHandler.outputMessage.indexOf("1602") != -1) {
                return AgentTask.ERROR_INSTALL_USEREXIT;
            }
            if (WindowsHandler.outputMessage.indexOf("1603") != -1) {
                return AgentTask.ERROR_INSTALL_FAILURE;
            }
            if (WindowsHandler.outputMessage.indexOf("1604") != -1) {
                return AgentTask.ERROR_INSTALL_SUSPEND;
            }
            if (WindowsHandler.outputMessage.indexOf("1606") != -1) {
                return AgentTask.ERROR_UNKNOWN_FEATURE;
            }
            if (WindowsHandler.outputMessage.indexOf("1607") != -1) {
                return AgentTask.ERROR_UNKNOWN_COMPONENT;
            }
            if (WindowsHandler.outputMessage.indexOf("1608") != -1) {
                return AgentTask.ERROR_UNKNOWN_PROPERTY;
            }
            if (WindowsHandler.outputMessage.indexOf("1609") != -1) {
                return AgentTask.ERROR_INVALID_HANDLE_STATE;
            }
            if (WindowsHandler.outputMessage.indexOf("1610") != -1) {
                return AgentTask.ERROR_BAD_CONFIGURATION;
            }
            if (WindowsHandler.outputMessage.indexOf("1611") != -1) {
                return AgentTask.ERROR_INDEX_ABSENT;
            }
            if (WindowsHandler.outputMessage.indexOf("1612") != -1) {
                return AgentTask.ERROR_INSTALL_SOURCE_ABSENT;
            }
            if (WindowsHandler.outputMessage.indexOf("1613") != -1) {
                return AgentTask.ERROR_INSTALL_PACKAGE_VERSION;
            }
            if (WindowsHandler.outputMessage.indexOf("1614") != -1) {
                return AgentTask.ERROR_PRODUCT_UNINSTALLED;
            }
            if (WindowsHandler.outputMessage.indexOf("1615") != -1) {
                return AgentTask.ERROR_BAD_QUERY_SYNTAX;
            }
            if (WindowsHandler.outputMessage.indexOf("1616") != -1) {
                return AgentTask.ERROR_INVALID_FIELD;
            }
            if (WindowsHandler.outputMessage.indexOf("1618") != -1) {
                return AgentTask.ERROR_INSTALL_ALREADY_RUNNING;
            }
            if (WindowsHandler.outputMessage.indexOf("1619") != -1) {
                return AgentTask.ERROR_INSTALL_PACKAGE_OPEN_FAILED;
            }
            if (WindowsHandler.outputMessage.indexOf("1620") != -1) {
                return AgentTask.ERROR_INSTALL_PACKAGE_INVALID;
            }
            if (WindowsHandler.outputMessage.indexOf("1621") != -1) {
                return AgentTask.ERROR_INSTALL_UI_FAILURE;
            }
            if (WindowsHandler.outputMessage.indexOf("1622") != -1) {
                return AgentTask.ERROR_INSTALL_LOG_FAILURE;
            }
            if (WindowsHandler.outputMessage.indexOf("1623") != -1) {
                return AgentTask.ERROR_INSTALL_LANGUAGE_UNSUPPORTED;
            }
            if (WindowsHandler.outputMessage.indexOf("1624") != -1) {
                return AgentTask.ERROR_INSTALL_TRANSFORM_FAILURE;
            }
            if (WindowsHandler.outputMessage.indexOf("1625") != -1) {
                return AgentTask.ERROR_INSTALL_PACKAGE_REJECTED;
            }
            if (WindowsHandler.outputMessage.indexOf("1626") != -1) {
                return AgentTask.ERROR_FUNCTION_NOT_CALLED;
            }
            if (WindowsHandler.outputMessage.indexOf("1627") != -1) {
                return AgentTask.ERROR_FUNCTION_FAILED;
            }
            if (WindowsHandler.outputMessage.indexOf("1628") != -1) {
                return AgentTask.ERROR_INVALID_TABLE;
            }
            if (WindowsHandler.outputMessage.indexOf("1629") != -1) {
                return AgentTask.ERROR_DATATYPE_MISMATCH;
            }
            if (WindowsHandler.outputMessage.indexOf("1630") != -1) {
                return AgentTask.ERROR_UNSUPPORTED_TYPE;
            }
            if (WindowsHandler.outputMessage.indexOf("1631") != -1) {
                return AgentTask.ERROR_CREATE_FAILED;
            }
            if (WindowsHandler.outputMessage.indexOf("1632") != -1) {
                return AgentTask.ERROR_INSTALL_TEMP_UNWRITABLE;
            }
            if (WindowsHandler.outputMessage.indexOf("1633") != -1) {
                return AgentTask.ERROR_INSTALL_PLATFORM_UNSUPPORTED;
            }
            if (WindowsHandler.outputMessage.indexOf("1634") != -1) {
                return AgentTask.ERROR_INSTALL_NOTUSED;
            }
            if (WindowsHandler.outputMessage.indexOf("1635") != -1) {
                return AgentTask.ERROR_PATCH_PACKAGE_OPEN_FAILED;
            }
            if (WindowsHandler.outputMessage.indexOf("1636") != -1) {
                return AgentTask.ERROR_PATCH_PACKAGE_INVALID;
            }
            if (WindowsHandler.outputMessage.indexOf("1637") != -1) {
                return AgentTask.ERROR_PATCH_PACKAGE_UNSUPPORTED;
            }
            if (WindowsHandler.outputMessage.indexOf("1639") != -1) {
                return AgentTask.ERROR_INVALID_COMMAND_LINE;
            }
            if (WindowsHandler.outputMessage.indexOf("1640") != -1) {
                return AgentTask.ERROR_INSTALL_REMOTE_DISALLOWED;
            }
            if (WindowsHandler.outputMessage.indexOf("1641") != -1) {
                return AgentTask.ERROR_SUCCESS_REBOOT_INITIATED;
            }
            if (WindowsHandler.outputMessage.indexOf("1642") != -1) {
                return AgentTask.ERROR_PATCH_TARGET_NOT_FOUND;
            }
            // Only the error text is checked for the "timeExceeds" marker, and only after no
            // output pattern has matched.
            if (WindowsHandler.errorMessage.indexOf("timeExceeds") != -1) {
                return AgentTask.TIME_EXCEEDED;
            }
            // Output that matches none of the known patterns is reported as a generic failure.
            return AgentTask.EXECUTION_FAILED;
        }
        // Reached only when strwaitForComp is false.
        return AgentTask.EXECUTION_SUCCESSFUL;
    }

    /**
     * Builds "net use <letter:> \\host\X$ [/user:name password] /p:no". Here X is the first
     * character of remoteDrive, so remoteDrive "D:\apps" with virtualDrive "Z" maps \\host\D$ to
     * Z:. Any exception, for example from an empty remoteDrive or a null virtualDrive, is logged
     * and null is returned.
     */
    public static ProcessResponse mapVirtualDrive(final String hostName, final String userName, final String password, final String remoteDrive, String virtualDrive) {
        try {
            final ArrayList list = new ArrayList();
            list.add("net use");
            // "*" is passed through without a colon, which lets net use pick the letter.
            // copyDirectoryToRemoteHost depends on this and reads the chosen letter back from the
            // output.
            if (!virtualDrive.equalsIgnoreCase("*")) {
                virtualDrive += ":";
            }
            list.add(virtualDrive);
            // Only the first character of remoteDrive is used. It is followed by "$" to name the
            // share for that drive.
            list.add("\\\\" + hostName + "\\" + remoteDrive.substring(0, 1) + "$");
            // The password is a separate positional argument after /user:, not a /pwd: switch as
            // in the RemCom builders.
            if (userName != null) {
                list.add("/user:" + userName);
                list.add(password);
            }
            // Passes /p:no so the mapping is not kept as persistent.
            list.add("/p:no");
            final String[] cmd = new String[list.size()];
            list.toArray(cmd);
            final CreateProcessHandler remobj = new CreateProcessHandler(cmd);
            return remobj.execute();
        } catch (Exception e) {
            e.printStackTrace();
            WindowsHandler.logger.severe("Exception while mapping Remote machine to virtual drive. Error:" + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Deletes the mapping for virtualDrive with /Y, which answers prompts with yes. Failures are
     * logged and turned into a null return rather than thrown.
     */
    public static ProcessResponse unMapVirtualDrive(final String virtualDrive) {
        try {
            final ArrayList list = new ArrayList();
            list.add("net use");
            list.add("/d");
            // The caller gives a bare letter. A null letter becomes "null:" here, since Java
            // string concatenation turns null into "null".
            list.add(virtualDrive + ":");
            list.add("/Y");
            final String[] cmd = new String[list.size()];
            list.toArray(cmd);
            final CreateProcessHandler remobj = new CreateProcessHandler(cmd);
            return remobj.execute();
        } catch (Exception e) {
            e.printStackTrace();
            WindowsHandler.logger.severe("Exception while unmapping virtual drive. Error:" + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Runs xcopy with the source and destination in quotes so paths with spaces stay intact.
     * Unlike the net use methods, exceptions are logged and then rethrown.
     */
    public static ProcessResponse copyDirectory(final String sourceDirectory, final String destinationDirectory, final String pathToExcludeFile) throws Exception {
        try {
            final ArrayList list = new ArrayList();
            list.add("xcopy");
            list.add("\"" + sourceDirectory + "\"");
            list.add("\"" + destinationDirectory + "\"");
            // All switches go into one array element. An exclude file is added only when the path
            // is non-null and non-empty.
            list.add("/e /i /Y /C /q");
            if (pathToExcludeFile != null && !pathToExcludeFile.isEmpty()) {
                list.add("/Exclude:" + pathToExcludeFile);
            }
            final String[] cmd = new String[list.size()];
            list.toArray(cmd);
            final CreateProcessHandler remobj = new CreateProcessHandler(cmd);
            return remobj.execute();
        } catch (Exception e) {
            e.printStackTrace();
            WindowsHandler.logger.severe("Exception while Copying local Files. Error:" + e.getLocalizedMessage());
            throw e;
        }
    }

    /**
     * Copies without an exclude list, because a null path is skipped above.
     */
    public static ProcessResponse copyDirectory(final String sourceDirectory, final String destinationDirectory) throws Exception {
        return copyDirectory(sourceDirectory, destinationDirectory, null);
    }

    /**
     * Takes the character just before ": is now connected to" as the drive letter, e.g. "Drive Z:
     * is now connected to ..." gives "Z". Otherwise the first single capital letter followed by ":"
     * is taken, as in localized output. Returns null when no letter is found or the response is
     * null.
     */
    private static String getMappedDriveFromResponse(final ProcessResponse response) {
        try {
            // A null response throws here and lands in the catch below, which returns null.
            final String output = response.getOutputstream();
            if (output.contains("Drive") && output.contains(": is now connected to")) {
                final int pos = output.indexOf(": is now connected to");
                // pos is the index of the colon, so the character before it is the drive letter.
                // In "Drive Z: is now connected to \\host\D$", pos points at ':' and charAt(pos -
                // 1) is 'Z'.
                final char drive = output.charAt(pos - 1);
                return drive + "";
            }
            // Fallback match: the first uppercase letter that starts a word and is followed
            // directly by ':'. Lowercase letters are not matched.
            final Matcher matcher = Pattern.compile("\\b([A-Z]):").matcher(output);
            if (matcher.find()) {
                return matcher.group(1);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            WindowsHandler.logger.severe("Exception while getting Mapped drive. Error:" + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Maps the remote drive that holds destination with "*", then swaps destination's drive letter
     * for the mapped one and runs copyDirectory. A non-zero map status is returned straight away
     * without copying. The finally block runs the unmap whether the copy succeeds or throws.
     */
    public static ProcessResponse copyDirectoryToRemoteHost(final String hostname, final String user, final String password, final String source, String destination, final String pathToExcludeList) throws Exception {
        String virtualDrive = "";
        try {
            // destination serves as the remoteDrive, so only its first character chooses the
            // remote share.
            final ProcessResponse mapResponse = mapVirtualDrive(hostname, user, password, destination, "*");
            if (mapResponse.getProcessStatus() != 0) {
                return mapResponse;
            }
            virtualDrive = getMappedDriveFromResponse(mapResponse);
            // Keeps everything after the first character, so "D:\target" mapped to Z becomes
            // "Z:\target". If no letter was found, virtualDrive is null and the result starts with
            // "null".
            destination = virtualDrive + destination.substring(1);
            final ProcessResponse response = copyDirectory(source, destination, pathToExcludeList);
            unMapVirtualDrive(virtualDrive);
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            WindowsHandler.logger.severe("Exception while Copying files to remote machine. Error:" + e.getLocalizedMessage());
            throw e;
        } finally {
            unMapVirtualDrive(virtualDrive);
        }
    }

    /**
     * Waits for completion and keeps stderr separate from stdout by default.
     */
    public static ProcessResponse executeRemoteCommand(final String hostname, final String user, final String pass, final String command) throws Exception {
        return executeRemoteCommand(hostname, user, pass, command, Boolean.TRUE, Boolean.FALSE);
    }

    /**
     * Unlike the int-returning builders, this one runs RemCom from the "bin" folder under the
     * server.home system property, quoted for spaces, and returns CreateProcessHandler's response
     * directly without decoding it into AgentTask codes.
     */
    public static ProcessResponse executeRemoteCommand(final String hostname, final String user, final String pass, final String command, final Boolean waitforCompletion, final Boolean redirectErrorStream) throws Exception {
        try {
            final ArrayList list = new ArrayList();
            // If server.home is not set, the concatenation puts the text "null" into the path.
            list.add("\"" + System.getProperty("server.home") + "\\bin\\RemCom.exe\"");
            list.add("\\\\" + hostname);
            // Both a null and an empty user leave out the credential arguments. Here the check is
            // isEmpty, not the -\- test used in executeCommand.
            if (user != null && !user.isEmpty()) {
                list.add("/user:" + user);
                list.add("/pwd:" + pass);
            }
            list.add("\"" + command + "\"");
            final String[] cmd = new String[list.size()];
            list.toArray(cmd);
            // The wait and redirect flags are passed unchanged to CreateProcessHandler, which
            // decides how they affect execution.
            final CreateProcessHandler remobj = new CreateProcessHandler(cmd, waitforCompletion, redirectErrorStream);
            return remobj.execute();
        } catch (Exception e) {
            e.printStackTrace();
            WindowsHandler.logger.severe("Exception while Executing command on remote machine. Error:" + e.getLocalizedMessage());
            throw e;
        }
    }
}
