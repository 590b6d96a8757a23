package com.calvodex.ads.fw.agent.installation;

import com.jcraft.jsch.JSchException;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Agent tasks on Mac workstations, over SSH (through LinuxHandler's jsch session). Results use the
 * status codes of AgentTask: EXECUTION_SUCCESSFUL, EXECUTION_FAILED, or
 * NETWORK_NOT_ACCESSIBLE_OR_INVALID_CREDENTIALS when no session could be opened.
 */
public class SSHHandler {

    private static Logger logger = Logger.getLogger("ADSAgentInstall");

    /** Run when the command is empty: the workstation restart of AgentTask.restartWorkstation. */
    private static final String RESTART_COMMAND = "sudo -n shutdown -r now";

    private static final String REMOTE_TEMP_FOLDER = "/tmp";

    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Runs the command on the workstation; an empty command restarts it.
     */
    public static int executeCommand(String machineName, String userName, String password, String command) {
        String toRun = (command == null || command.trim().isEmpty()) ? RESTART_COMMAND : command;
        try {
            ProcessResponse response = LinuxHandler.executeCommand(machineName, userName, password, toRun);
            logger.log(Level.INFO, "Command on " + machineName + " returned " + response.getProcessStatus());
            return response.getProcessStatus() == 0 ? AgentTask.EXECUTION_SUCCESSFUL : AgentTask.EXECUTION_FAILED;
        } catch (JSchException e) {
            logger.log(Level.INFO, "SSH connection to " + machineName + " failed", e);
            return AgentTask.NETWORK_NOT_ACCESSIBLE_OR_INVALID_CREDENTIALS;
        } catch (Exception e) {
            logger.log(Level.INFO, "Command on " + machineName + " failed", e);
            return AgentTask.EXECUTION_FAILED;
        }
    }

    /**
     * Copies a file of this server into the given folder of the workstation.
     */
    public static int copyFileToWorkstation(String machineName, String userName, String password, String fileName, String locationInWorkstation) {
        try {
            boolean copied = LinuxHandler.copyToRemoteHost(machineName, userName, password, fileName, locationInWorkstation);
            return copied ? AgentTask.EXECUTION_SUCCESSFUL : AgentTask.EXECUTION_FAILED;
        } catch (JSchException e) {
            logger.log(Level.INFO, "SSH connection to " + machineName + " failed", e);
            return AgentTask.NETWORK_NOT_ACCESSIBLE_OR_INVALID_CREDENTIALS;
        } catch (Exception e) {
            logger.log(Level.INFO, "Copy of " + fileName + " to " + machineName + " failed", e);
            return AgentTask.EXECUTION_FAILED;
        }
    }

    /**
     * Copies the file to the workstation's temporary folder and runs it there: an installer
     * package (.pkg) through the system installer, any other file as a program.
     */
    public static int copyThenExecute(String machineName, String userName, String password, String fileName) {
        int copyStatus = copyFileToWorkstation(machineName, userName, password, fileName, REMOTE_TEMP_FOLDER);
        if (copyStatus != AgentTask.EXECUTION_SUCCESSFUL) {
            return copyStatus;
        }
        String remoteFile = REMOTE_TEMP_FOLDER + "/" + new File(fileName).getName();
        String command = remoteFile.endsWith(".pkg")
                ? "sudo -n installer -pkg " + quote(remoteFile) + " -target /"
                : "chmod +x " + quote(remoteFile) + " && " + quote(remoteFile);
        return executeCommand(machineName, userName, password, command);
    }
}
