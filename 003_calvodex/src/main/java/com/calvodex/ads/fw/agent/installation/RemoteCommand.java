package com.calvodex.ads.fw.agent.installation;

import java.util.ArrayList;

/**
 * Steps run on a workstation before or after an agent is installed or removed, listed per
 * operating system ("windows", "mac"). A subclass may replace the steps by its own code
 * (isToUseCustomizedCode / executeCustomizedCode).
 */
public class RemoteCommand {

    public static final int COPY_FILE = 0;
    public static final int EXECUTE_COMMAND = 1;
    public static final int WRITE_REGISTRY = 2;
    public static final int COPY_THEN_EXECUTE = 3;

    /**
     * One step: operation is one of the constants above; value1..value4 are its arguments (file and
     * folder; command; root key, path, value name and data; file).
     */
    public static class ExecutionTask {
        public int operation;
        public String value1;
        public String value2;
        public String value3;
        public String value4;
        public boolean isStopExecutionOnFailure;

        public ExecutionTask(int operation, String value1, String value2, String value3, String value4, boolean isStopExecutionOnFailure) {
            this.operation = operation;
            this.value1 = value1;
            this.value2 = value2;
            this.value3 = value3;
            this.value4 = value4;
            this.isStopExecutionOnFailure = isStopExecutionOnFailure;
        }
    }

    /**
     * The steps for that operating system; this base class has none, a subclass lists its own.
     */
    public ArrayList<ExecutionTask> getExecutionTasks(String os) {
        return new ArrayList<>();
    }

    public boolean isToUseCustomizedCode() {
        return false;
    }

    /**
     * Returns an AgentTask status; STOP_FURTHER_INSTALLATION stops the operation.
     */
    public int executeCustomizedCode() throws Exception {
        throw new UnsupportedOperationException("No customized code for these steps");
    }
}
