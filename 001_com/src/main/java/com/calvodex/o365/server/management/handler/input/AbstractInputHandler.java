/*
 * Turns the inputs of a management task into stored rows that a later task run works on. The
 * constructor loads the task, works out license limits and the target table and column mapping,
 * keeps the filled-in UI parameters, and registers a task execution. run() then stores the UI
 * inputs and opens a fresh data object. Each addObjectToDataTable call validates one object,
 * queues an input row and a data-table row, and flushes in batches. notifyAfterProcessing writes
 * what is left and starts the execution, so run must finish before objects are added and
 * notification comes last.
 */
package com.calvodex.o365.server.management.handler.input;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.management.ManagementTaskHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.handler.CmdletHandler;
import com.calvodex.o365.server.management.handler.TaskStatusHandler;
import com.calvodex.o365.server.management.handler.UIDataHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Thread subclass whose fields are shared between the constructor, run, and the per-object calls
 * that follow.
 */
public abstract class AbstractInputHandler extends Thread {
    public InputValidator inputValidator;
    public JSONObject props;
    /**
     * Holds one entry, keyed by the task's OPERATION_ID, naming the table that receives each
     * object's attribute values.
     */
    public HashMap<Long, String> operationIdVsDataTable = new HashMap<>();
    /**
     * Maps each operation id to an input-attribute-to-column mapping, which addObjectToDataTable
     * uses to fill that table's rows.
     */
    public HashMap<Long, HashMap<String, String>> operationIdVsDataTablecolMapping = new HashMap<>();
    public static Logger logger = Logger.getLogger("AbstractInputHandler");
    /**
     * UI parameter values keyed by the lower-cased PARM_NAME; blank values are left out.
     */
    public HashMap<String, String> uiInputs = new HashMap<>();
    public Long taskExecutionId;
    public DataObject inputDO;
    /**
     * Starts at 1 and is checked before it grows, so the first flush comes at the start of the
     * 500th call, when 499 objects are queued, and then every 500 calls.
     */
    public int addedObjects = 1;
    public String objectIdentifier;
    public boolean isUnlimitedLicense = false;
    /**
     * Counts only objects charged against the license, and is never reset.
     */
    public int totalObjects = 0;
    private Long licensesCount;

    public abstract boolean isValid() throws Exception;

    public AbstractInputHandler(final JSONObject props) throws Exception {
        this.props = props;
        JSONObject taskDetails = TaskUtils.getTask(props.getLong("TASK_ID"));
        this.licensesCount = LicenseHandler.getUserLicenseCount();
        // A missing count becomes 0, so unless the license is unlimited, every object charged
        // against the license is rejected.
        this.licensesCount = this.licensesCount == null ? 0 : this.licensesCount;
        // A count of -1 or the license code "T" removes the per-object limit.
        this.isUnlimitedLicense = LicenseManager.getLicenseCode().equals("T")
                || this.licensesCount == -1;
        // A license name holding that product name also lifts the limit.
        if (LicenseHandler.licenseName != null && LicenseHandler.licenseName.contains("ADManager Plus")) {
            this.isUnlimitedLicense = true;
        }
        this.objectIdentifier = taskDetails.getString("OBJECT_IDENTIFIER_ATTRIB_NAME");
        this.props.put("OPERATION_DETAILS", taskDetails.getJSONObject("OPERATION_DETAILS"));
        this.props.put("TASK_NAME", taskDetails.get("TASK_NAME"));
        if (taskDetails.has("OBJECT_TYPE")) {
            this.props.put("OBJECT_TYPE", taskDetails.getString("OBJECT_TYPE"));
        }
        JSONArray dataTable = new JSONArray();
        JSONObject operationDetail = this.props.getJSONObject("OPERATION_DETAILS");
        // Stores the table name both in the operation map and, inside a JSON array string, under
        // DATA_TABLE_NAME in props.
        this.operationIdVsDataTable.put(operationDetail.getLong("OPERATION_ID"),
                operationDetail.getString("DATA_TABLE_NAME"));
        dataTable.put(operationDetail.getString("DATA_TABLE_NAME"));
        this.operationIdVsDataTablecolMapping.put(operationDetail.getLong("OPERATION_ID"),
                TaskUtils.getDataTableColNameMap(operationDetail.getLong("OPERATION_ID")));
        this.props.put("DATA_TABLE_NAME", dataTable.toString());
        if (this.props.has("UI_ELEMENTS")) {
            JSONArray uiElements = this.props.getJSONArray("UI_ELEMENTS");
            int size = uiElements.length();
            for (int itr = 0; itr < size; itr++) {
                JSONObject uiElement = uiElements.getJSONObject(itr);
                if (!(uiElement.getString("PARM_VALUE") == null || uiElement.getString("PARM_VALUE").trim().isEmpty())) {
                    // Keys are lower-cased here and in saveUIInputs, so lookups must use the
                    // lower-case parameter name.
                    this.uiInputs.put(uiElement.getString("PARM_NAME").toLowerCase(), uiElement.getString("PARM_VALUE"));
                }
            }
        }
        this.inputValidator = new InputValidator(this, this.uiInputs, props);
        // Must run last because it reads the props filled in above; it registers the task and
        // writes the new TASK_EXECUTION_ID back into props.
        initTask();
        logger.log(Level.FINE, "Is unlimited license :: " + this.isUnlimitedLicense + "licenses count ::" + this.licensesCount);
        logger.log(Level.FINE, "Operation id vs DataColumn Details ::" + this.operationIdVsDataTablecolMapping.toString());
    }

    /**
     * Returns this so it can be chained; a registration failure propagates out of the constructor.
     */
    public AbstractInputHandler initTask() throws Exception {
        JSONObject genDetails = TaskStatusHandler.addTaskToList(this.props);
        props.put("TASK_EXECUTION_ID", genDetails.getLong("TASK_EXECUTION_ID"));
        return this;
    }

    public void run() {
        try {
            logger.log(Level.INFO, "Input processing started");
            // addObjectToDataTable writes this id into every input row, so objects must only be
            // added after run has set it.
            this.taskExecutionId = props.getLong("TASK_EXECUTION_ID");
            if (props.has("UI_ELEMENTS")) {
                JSONArray uiElements = props.getJSONArray("UI_ELEMENTS");
                AbstractInputHandler.saveUIInputs(uiElements, this.taskExecutionId);
            }
            // A fresh data object that collects queued rows until a batch flush or
            // releaseResources writes them.
            inputDO = new WritableDataObject();
        } catch (Exception ignored) {
            ignored.printStackTrace();
            logger.log(Level.SEVERE, "Exception Occurred while initializing Input Handler", ignored);
        }
    }

    public static void saveUIInputs(JSONArray uiElements, Long taskExecutionId) throws Exception {
        if (uiElements != null && uiElements.length() > 0) {
            DataObject uiElementsDO = new WritableDataObject();
            // Deletes rows found by a criteria on TASK_EXECUTION_ID before adding new ones, so
            // saving the same execution twice replaces its rows.
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("O365MgmtTaskUIInputDetails",
                    "TASK_EXECUTION_ID"),
                    taskExecutionId, 0));

            int size = uiElements.length();
            for (int itr = 0; itr < size; itr++) {
                JSONObject uiElement = uiElements.getJSONObject(itr);
                if (!(uiElement.getString("PARM_VALUE") == null || uiElement.getString("PARM_VALUE").trim().isEmpty())) {
                    Row uiInputRow = new Row("O365MgmtTaskUIInputDetails");
                    uiInputRow.set("PARM_DISPLAY_NAME", uiElement.optString("PARM_DISPLAY_NAME", null));
                    uiInputRow.set("PARM_NAME", uiElement.getString("PARM_NAME").toLowerCase());
                    // Stores the value converted from its display form according to DATA_TYPE, not
                    // the raw text the user entered.
                    uiInputRow.set("PARM_VALUE", UIDataHandler.getDBValueForDisplayValue(uiElement.getString("DATA_TYPE"), uiElement.getString("PARM_VALUE")));
                    uiInputRow.set("COMPONENT_NAME", uiElement.getString("COMPONENT_NAME"));
                    uiInputRow.set("TASK_EXECUTION_ID", taskExecutionId);
                    uiInputRow.set("COMPONENT_ID", uiElement.getLong("COMPONENT_ID"));
                    uiInputRow.set("DATA_TYPE", uiElement.getString("DATA_TYPE"));
                    uiElementsDO.addRow(uiInputRow);
                }
            }
            CommonUtil.getPersistence().add(uiElementsDO);
        }
    }

    public Long getTaskExecutionId() throws Exception {
        // Present only after initTask has run; otherwise the task is taken as never generated.
        if (props.has("TASK_EXECUTION_ID")) {
            return props.getLong("TASK_EXECUTION_ID");
        } else throw new Exception("Task Generation Failed");
    }

    /**
     * Returns false when the object is rejected (empty identifier, failed validation, or license
     * limit); the row is still queued, with HAS_ERROR and a STATUS message.
     */
    public boolean addObjectToDataTable(HashMap<String, String> inputData, boolean isFromTable) throws Exception {
        boolean result = true;
        if (addedObjects % 500 == 0) {
            // Writes the current batch and starts a new data object so that large inputs do not
            // build up in memory.
            CommonUtil.getPersistence().add(inputDO);
            inputDO = new WritableDataObject();
        }
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        HashMap<String, String> inputsForValidation = new HashMap<>(inputData);
        // UI inputs are added last, so a UI value replaces an input value under the same key.
        inputsForValidation.putAll(this.uiInputs);
        addedObjects++;
        JSONObject validationResult = this.inputValidator.validate(inputsForValidation);
        Row inputObject = new Row("O365MgmtTaskInputVsObjs");
        inputObject.set("TASK_EXECUTION_ID", this.taskExecutionId);
        inputObject.set("IS_PROCESSED", false);
        String objectName = inputData.get(objectIdentifier);
        // An empty identifier overrides a passing validation result; an earlier validation error
        // message is kept, and the identifier is stored as an empty string.
        if (StringUtils.isEmpty(objectName)) {
            validationResult.put("CAN_CONTINUE", false);
            if (!validationResult.has("ERROR")) {
                validationResult.put("ERROR", String.format(rb.getString("o365.mgmt.error_msg.error.cant_be_empty"), StringUtils.capitalize(this.objectIdentifier)));
            }
            objectName = "";
            inputData.put(this.objectIdentifier, objectName);
            result = false;
        }
        inputObject.set("OBJECT_NAME", objectName);

        if (!validationResult.getBoolean("CAN_CONTINUE")) {
            result = false;
            inputObject.set("STATUS", validationResult.getString("ERROR"));
            inputObject.set("HAS_ERROR", true);
        } else if (!isFromTable && (!this.isUnlimitedLicense && ++this.totalObjects > this.licensesCount)) {
            result = false;
            inputObject.set("STATUS", "o365.mgmt.input.common.cant_perform_op_license_exceeded");
            inputObject.set("HAS_ERROR", true);
        }
        inputDO.addRow(inputObject);
        // Read only after addRow, so the data-table row carries the OBJECT_GENERATION_ID the input
        // row holds at that point, linking the two rows.
        Object objectGenId = inputObject.get("OBJECT_GENERATION_ID");
        for (Map.Entry<Long, String> dataTableEntry : this.operationIdVsDataTable.entrySet()) {
            Long operationId = dataTableEntry.getKey();
            String tableName = dataTableEntry.getValue();
            Row row;
            switch (tableName) {
                case "O365MgmtUserModification":
                case "O365MgmtMailboxModification":
                case "O365MgmtContactsModification":
                case "O365MgmtFolderModification":
                // The named tables and every other table are handled the same way.
                default:
                    HashMap<String, String> attribColNameMapping = operationIdVsDataTablecolMapping.get(operationId);
                    row = null;
                    for (Map.Entry<String, String> attribColName : attribColNameMapping.entrySet()) {
                        // The row is created lazily on the first mapping entry, so an empty
                        // mapping adds no data-table row.
                        if (row == null) {
                            row = new Row(tableName);
                            row.set("OBJECT_GENERATION_ID", objectGenId);
                        }
                        if (inputData.containsKey(attribColName.getKey()) && inputData.get(attribColName.getKey()) != null) {
                            // Type 16 is the JDBC BOOLEAN code; for such columns the text is
                            // turned into a boolean by its PowerShell truth value.
                            if (row.getSQLType(row.findColumn(attribColName.getValue())) == 16) {
                                row.set(attribColName.getValue(), CmdletHandler.isPowerShellTrue(inputData.get(attribColName.getKey())));
                            } else {
                                row.set(attribColName.getValue(), inputData.get(attribColName.getKey()));
                            }
                        }
                    }
            }
            if (row != null) {
                inputDO.addRow(row);
            }
        }

        return result;
    }

    public void releaseResources() throws Exception {
        // Writes the rows queued since the last batch flush.
        CommonUtil.getPersistence().add(inputDO);
    }

    public void notifyAfterProcessing() {
        try {
            releaseResources();
            // Execution is triggered only after the final rows are written, so it sees every
            // queued object.
            ManagementTaskHandler.executeTask(taskExecutionId);
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception Occurred while completing input processing", e);
            // Rethrown unchecked so that callers learn the task could not be completed.
            throw new RuntimeException("Exception Occurred while completing input processing", e);
        }
    }
}
