package com.calvodex.ads.fw.agent.installation;

/**
 * What a finished process (local or on a remote host) left: its standard output, its error output
 * and its exit status.
 */
public class ProcessResponse {

    private final String outputstream;
    private final String errorstream;
    private final int processStatus;

    public ProcessResponse(String outputstream, String errorstream, int processStatus) {
        this.outputstream = outputstream == null ? "" : outputstream;
        this.errorstream = errorstream == null ? "" : errorstream;
        this.processStatus = processStatus;
    }

    public String getOutputstream() {
        return outputstream;
    }

    public String getErrorstream() {
        return errorstream;
    }

    public int getProcessStatus() {
        return processStatus;
    }

    @Override
    public String toString() {
        return "status: " + processStatus + ", output: " + outputstream + ", error: " + errorstream;
    }
}
