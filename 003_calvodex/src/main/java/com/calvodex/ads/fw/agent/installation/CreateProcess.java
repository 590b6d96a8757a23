package com.calvodex.ads.fw.agent.installation;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a local command line in its own thread, so that the caller can poll "finished" and give up
 * after its own waiting time. The command runs through CreateProcessHandler.
 */
public class CreateProcess extends Thread {

    private static Logger logger = Logger.getLogger("ADSAgentInstall");

    public volatile boolean finished = false;

    private final String[] command;
    private volatile String outputStream = "";
    private volatile String errorStream = "";
    private volatile int exitStatus = -1;

    public CreateProcess(String[] command) {
        this.command = command;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            ProcessResponse response = new CreateProcessHandler(command).execute();
            outputStream = response.getOutputstream();
            errorStream = response.getErrorstream();
            exitStatus = response.getProcessStatus();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            errorStream = e.getMessage() == null ? e.toString() : e.getMessage();
            logger.log(Level.INFO, "Error while running the process", e);
        } finally {
            finished = true;
        }
    }

    public String getOutputStream() {
        return outputStream;
    }

    public String getErrorStream() {
        return errorStream;
    }

    public int getExitStatus() {
        return exitStatus;
    }
}
