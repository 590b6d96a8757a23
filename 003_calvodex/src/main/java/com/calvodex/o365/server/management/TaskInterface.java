/*
 * Declares the contract for a task that runs its operations from a JSON task description, can be
 * stopped, and accepts added operations.
 */
package com.calvodex.o365.server.management;

import com.calvodex.o365.server.management.operation.OperationInterface;

import java.util.Hashtable;
import java.util.logging.Logger;

import org.json.JSONObject;

public interface TaskInterface {
    Logger LOGGER = Logger.getLogger("O365Logger");
    Hashtable executeOperation(JSONObject taskProps);
    void stopTask();
    void addOperation(OperationInterface operation);
}
