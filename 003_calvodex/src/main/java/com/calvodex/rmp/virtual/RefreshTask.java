/*
 * Runs as a task engine job that refreshes stored virtual server details. It refreshes
 * VMConfigurationServer's servers first, then the Hyper-V hosts, and then the overall server
 * status, in that order.
 */
package com.calvodex.rmp.virtual;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.virtual.configuration.HVConfigurationServer;
import com.calvodex.rmp.virtual.configuration.VMConfigurationServer;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;

import java.util.HashMap;

import org.json.JSONArray;

public class RefreshTask implements Task {

    public void executeTask(TaskContext tc) throws TaskExecutionException {
        try {
            LogWriter.virtual.info("Begin Configuration Refresh");
            // Both refresh calls get empty arguments. An exception in an earlier step skips the
            // later ones, and it is logged rather than rethrown, so no TaskExecutionException
            // leaves executeTask.
            VMConfigurationServer.refreshServerDetails(new JSONArray());
            LogWriter.virtual.info("Hyper-V Configuration Refresh");
            HVConfigurationServer.refreshHyperVdetailsHelper(new HashMap<>());
            VirtualConfigurationServerUtil.updateServerStatus();
        } catch (Exception ex) {
            LogWriter.virtual.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
            LogWriter.virtual.severe("Error while Refreshing Configuration");
        }
    }

    /**
     * Does nothing, so a running executeTask goes on to completion.
     */
    public void stopTask() throws TaskExecutionException {
    }

}
