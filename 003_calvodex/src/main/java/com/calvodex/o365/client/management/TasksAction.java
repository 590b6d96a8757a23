/*
 * Serves browser requests for management tasks, task templates and delayed tasks. Each public
 * method follows the same pattern: it reads request parameters into a JSONObject, adds the
 * logged-in user's id (and often the client host name) from AuthUtil, calls a server-side handler,
 * and writes that handler's JSON as the response text. A task run can go through uploadCSV, which
 * stores input and returns a TASK_INPUT_ID, and then startTask, which applies the row selection
 * and calls ManagementTaskHandler.executeTask; getTaskStatusForUser and getProcessedRows report
 * progress, and stopTask ends the run. requestToJson is the shared helper that turns named
 * parameters into typed JSON values. The only field is the static logger, so any link between
 * calls comes from the ids the client sends back.
 */
package com.calvodex.o365.client.management;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.google.common.base.Optional;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.client.reports.ReportsAction;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.management.DelayTaskUtil;
import com.calvodex.o365.server.management.ManagementExportHandler;
import com.calvodex.o365.server.management.ManagementTaskHandler;
import com.calvodex.o365.server.management.TaskStatusHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.input.InputHandlerImpl;
import com.calvodex.o365.server.templates.Template;
import com.calvodex.o365.server.templates.TemplateActionHandler;
import com.calvodex.o365.server.templates.UIBuilder;
import com.calvodex.o365.server.templates.components.ComponentDataProvider;
import com.calvodex.o365.server.util.CommonUtil;

import java.io.File;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Struts picks the method to run from the request parameter named in the action mapping. Each
 * method writes its whole reply itself and then returns either null or the forward found for a
 * null name.
 */
public class TasksAction extends DispatchAction {
    /**
     * Shared by all methods. Most failures are logged at INFO level and turned into a JSON status
     * field rather than rethrown.
     */
    public static Logger logger = Logger.getLogger("O365Logger");


    /**
     * Starts a task run and replies with a RESULT field: a success marker, or FAILED plus MESSAGE.
     * Every exception, including the internet check, is caught, so this method only throws if
     * writing the reply fails.
     */
    public ActionForward startTask(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject result = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            // Checked first, so nothing (template values or task input) is stored when there is no
            // connection.
            if (!CommonUtil.hasInternetConnection())
                throw new Exception(rb.getString("o365.application.no_internet"));

            // These arrays are parallel: types[i] tells requestToJson how to parse inputparms[i].
            // A new parameter needs its type at the same index. Parameters that are not sent are
            // left out of requestObj.
            String[] inputparms = {"TASK_ID", "O365_ACCOUNT_ID", "UI_ELEMENTS", "TASK_EXECUTION_ID", "CSV_OPTIONS", "TASK_INPUT_ID", "TEMPLATE_ID"};
            ColumnDataType[] types = {ColumnDataType.BIGINT, ColumnDataType.BIGINT, ColumnDataType.JSONArray, ColumnDataType.BIGINT, ColumnDataType.JSONObject, ColumnDataType.BIGINT, ColumnDataType.BIGINT};

            JSONObject requestObj = requestToJson(request, inputparms, types);
            // USER_ID and CLIENT_IP come from the authenticated credential, not from request
            // parameters.
            requestObj.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            requestObj.put("CLIENT_IP", AuthUtil.getUserCredential().getHostName());

            // Saves the UI field values against the template and account, and carries the returned
            // VALUE_MAP_ID along with the request. TEMPLATE_ID and O365_ACCOUNT_ID must also be
            // sent. Long.parseLong(null) throws NumberFormatException and getLong on a missing key
            // throws JSONException, and either one ends in a FAILED reply.
            if (request.getParameter("UI_ELEMENTS") != null) {
                JSONArray uiEle = new JSONArray(request.getParameter("UI_ELEMENTS"));
                Long valueMapId = Template.addFieldValues(Long.parseLong(request.getParameter("TEMPLATE_ID")), uiEle, requestObj.getLong("O365_ACCOUNT_ID"));
                requestObj.put("VALUE_MAP_ID", valueMapId);
            }

            // A TASK_INPUT_ID means the input was prepared earlier, for example by uploadCSV.
            // removeInputProcessed gets the request object holding user, task and account, and the
            // client's selection is added before executeTaskWithSelectedObjects. Without a
            // TASK_INPUT_ID, new input is built from the request, so executeTask sees a
            // TASK_INPUT_ID on both paths.
            if (requestObj.has("TASK_INPUT_ID")) {
                TaskStatusHandler.removeInputProcessed(requestObj);

                // Store the selection state in the request object
                if (StringUtils.isNotBlank(request.getParameter("SELECTED_OBJECTS")))
                    requestObj.put("SELECTED_OBJECTS", new JSONArray(request.getParameter("SELECTED_OBJECTS")));
                if (StringUtils.isNotBlank(request.getParameter("DESELECTED_OBJECTS")))
                    requestObj.put("DESELECTED_OBJECTS", new JSONArray(request.getParameter("DESELECTED_OBJECTS")));
                if (StringUtils.isNotBlank(request.getParameter("SELECT_ALL")))
                    requestObj.put("SELECT_ALL", request.getParameter("SELECT_ALL"));

                // Called after the selection keys are added and before executeTask, so it receives
                // the same requestObj with those keys.
                InputHandlerImpl.executeTaskWithSelectedObjects(requestObj);
            } else {
                if (request.getParameter("CONFIGURATIONS") != null)
                    requestObj.put("CONFIGURATIONS", new JSONArray(request.getParameter("CONFIGURATIONS")));

                // The handler is built from requestObj, which may hold CONFIGURATIONS. Its task
                // input id is then copied back into requestObj for executeTask.
                InputHandlerImpl handler = new InputHandlerImpl(requestObj);
                requestObj.put("TASK_INPUT_ID", handler.getTaskInputId());
            }

            requestObj.put("CLIENT_IP", AuthUtil.getUserCredential().getHostName());
            ManagementTaskHandler.executeTask(requestObj);
            result.put("RESULT", "SUCEESS");

        } catch (Exception e) {
            // MESSAGE holds e.getMessage(). For the no-internet case that is the bundle text. For
            // an exception with no message it is null, and put with null leaves MESSAGE out.
            logger.log(Level.INFO, e.getMessage(), e);
            result.put("RESULT", "FAILED");
            result.put("MESSAGE", e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, result.toString());
        return mapping.findForward(null);
    }

    /**
     * Stops either a started execution (TASK_EXECUTION_ID) or input that was prepared but not run
     * (TASK_INPUT_ID). If both are sent, TASK_EXECUTION_ID wins. The reply is an empty JSON
     * object, and exceptions pass to Struts.
     */
    public ActionForward stopTask(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (request.getParameter("TASK_EXECUTION_ID") != null) {
            TaskStatusHandler.stopTask(Long.parseLong(request.getParameter("TASK_EXECUTION_ID")));
            // After TaskStatusHandler.stopTask, a CSV run has its execution details deleted
            // through TaskUtils, and any other run is stopped through ManagementTaskHandler.
            // IS_CSV counts as true only for the text true in any letter case; any other value, or
            // none, takes the else branch.
            if (request.getParameter("IS_CSV") != null && Boolean.parseBoolean(request.getParameter("IS_CSV"))) {
                TaskUtils.deleteTaskExecutionDetails(Long.parseLong(request.getParameter("TASK_EXECUTION_ID")));
            } else {
                ManagementTaskHandler.stopTask(Long.parseLong(request.getParameter("TASK_EXECUTION_ID")));
            }
        } else if (request.getParameter("TASK_INPUT_ID") != null) {
            // Only the presence of TASK_INPUT_ID is tested here. The object handed to
            // removeInputProcessed carries the account and task ids as the raw parameter strings,
            // plus the credential's user id.
            JSONObject requestObj = new JSONObject();
            requestObj.put("O365_ACCOUNT_ID", request.getParameter("O365_ACCOUNT_ID"));
            requestObj.put("TASK_ID", request.getParameter("TASK_ID"));
            requestObj.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            TaskStatusHandler.removeInputProcessed(requestObj);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, new JSONObject().toString());
        return mapping.findForward(null);
    }

    /**
     * Stores an uploaded CSV, loads its rows as task input, records that input and replies with
     * TASK_INPUT_ID or ERROR. startTask later consumes that id. TASK_ID, O365_ACCOUNT_ID and
     * CONFIGURATIONS are parsed before the try, so if they are missing or malformed the method
     * throws instead of replying with ERROR.
     */
    public ActionForward uploadCSV(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject req = new JSONObject();
        req.put("TASK_ID", Long.parseLong(request.getParameter("TASK_ID")));
        Long accntId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
        req.put("O365_ACCOUNT_ID", accntId);
        req.put("USER_ID", AuthUtil.getUserCredential().getUserId());
        req.put("REPORT_ID", request.getParameter("REPORT_ID"));
        if (request.getParameter("TEMPLATE_ID") != null)
            req.put("TEMPLATE_ID", request.getParameter("TEMPLATE_ID"));
        req.put("CONFIGURATIONS", new JSONArray(request.getParameter("CONFIGURATIONS")));
        // A whitespace-only UI_ELEMENTS value is skipped, because an empty string is not valid
        // JSON array text and would throw.
        if (request.getParameter("UI_ELEMENTS") != null && !request.getParameter("UI_ELEMENTS").trim().isEmpty()) {
            req.put("UI_ELEMENTS", new JSONArray(request.getParameter("UI_ELEMENTS")));
        }
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

        // The form must be a DynaActionForm with an UPLOADED_FILE property. A zero-byte file takes
        // the csv_empty branch and nothing is written to disk.
        FormFile browsedFile = (FormFile) ((DynaActionForm) form).get("UPLOADED_FILE");
        File csvFile = null;
        JSONObject responseObj = new JSONObject();
        try {
            if (browsedFile.getFileSize() != 0) {
                String serverHome = ProductHandler.INSTALL_LOCATION;
                String directory = serverHome + ProductHandler.getRelativeWebappDirectory() + "uploaded";
                // The current milliseconds are put in front of the base name. For example, 123 and
                // users.csv give 123users.csv, so repeated uploads of one file name get different
                // stored names.
                Long curr = System.currentTimeMillis();
                // Keep only the base name so the upload stays inside the directory
                String name = curr + FilenameUtils.getName(browsedFile.getFileName());
                PersonalizeHandler.storeFile(browsedFile, directory, name);
                // The same path goes into CSV_PATH so the input handler can read the file. csvFile
                // keeps it so the finally block can delete it.
                String fileDir = directory + File.separator + name;
                csvFile = new File(fileDir);
                req.put("CSV_PATH", fileDir);
                req.put("CLIENT_IP", AuthUtil.getUserCredential().getHostName());
                InputHandlerImpl fileInputHandler = new InputHandlerImpl(req);
                // An upload that yields no added rows is rejected. The exception message is a
                // resource key, which the IllegalStateException handler resolves through the
                // bundle.
                if (fileInputHandler.getAddedObjects() < 1) {
                    throw new IllegalStateException("o365.mgmt.invalid_csv.no_data");
                }
                // The id is put in the reply before the remaining steps run. Both catch blocks
                // remove it, so a failure after this point never returns an id.
                responseObj.put("TASK_INPUT_ID", fileInputHandler.getTaskInputId());
                req.put("TASK_INPUT_ID", fileInputHandler.getTaskInputId());
                // Both calls get req after TASK_INPUT_ID has been added to it, so they work on the
                // input just created.
                InputHandlerImpl.checkAndUpdateManagedObjects(req, fileInputHandler.getTaskInputId());
                TaskStatusHandler.addInputProcessedList(req);
            } else {
                responseObj.put("ERROR", rb.getString("o365.admin.manage_license.csv_empty"));
            }
        } catch (IllegalStateException iE) {
            responseObj.remove("TASK_INPUT_ID");
            responseObj.put("ERROR", rb.getString(iE.getMessage()));
            logger.log(Level.INFO, "exception in", iE);
        } catch (Exception e) {
            responseObj.remove("TASK_INPUT_ID");
            responseObj.put("ERROR", rb.getString("o365.mgmt.invalid_csv.no_data"));
            logger.log(Level.INFO, "exception in", e);
        } finally {
            // Runs on success and on failure. deleteQuietly does nothing for a null csvFile, which
            // is the case for empty uploads and for failures before the path was built.
            FileUtils.deleteQuietly(csvFile);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, responseObj.toString());
        return mapping.findForward(null);
    }

    /**
     * Returns the task definition for TASK_ID and the current user, with true passed as is as the
     * third argument. A missing or non-numeric TASK_ID makes new Long throw NumberFormatException
     * out of the method.
     */
    public ActionForward getTaskDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject task = TaskUtils.getTask(new Long(request.getParameter("TASK_ID")), AuthUtil.getUserCredential().getUserId(), true);
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, task.toString());
        return mapping.findForward(null);
    }

    /**
     * A non-null status from TaskStatusHandler means a run of TASK_ID exists for this user and
     * account; it is returned as DETAIL. Any exception, a bad parameter included, is swallowed and
     * reported as IS_RUNNING false, so errors look the same as an idle task.
     */
    public ActionForward getTaskStatusForUser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject object = new JSONObject();
        try {
            JSONObject taskStatus = TaskStatusHandler.getTaskStatusForUser(AuthUtil.getUserCredential().getUserId(), Long.parseLong(request.getParameter("TASK_ID")), Long.parseLong(request.getParameter("O365_ACCOUNT_ID")));
            if (taskStatus != null) {
                object.put("IS_RUNNING", true);
                object.put("DETAIL",
                        taskStatus);
            } else {
                object.put("IS_RUNNING", false);
            }
        } catch (Exception ignored) {
            object.put("IS_RUNNING", false);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, object.toString());
        return mapping.findForward(null);
    }

    /**
     * All five ids are optional BIGINT parameters. Those not sent are left out, and
     * UIBuilder.getUIForTask receives only the ones present plus USER_ID. A non-numeric value
     * throws NumberFormatException from requestToJson.
     */
    public ActionForward getUIComponents(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String[] parms = {"O365_ACCOUNT_ID", "TASK_ID", "FIELD_VALUE_MAP_ID", "TEMPLATE_ID", "TEMPLATE_TYPE_ID"};
        ColumnDataType[] type = {ColumnDataType.BIGINT, ColumnDataType.BIGINT, ColumnDataType.BIGINT, ColumnDataType.BIGINT, ColumnDataType.BIGINT};

        JSONObject requestObj = requestToJson(request, parms, type);
        requestObj.put("USER_ID", AuthUtil.getUserCredential().getUserId());

        JSONObject ui = UIBuilder.getUIForTask(requestObj);

        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, ui.toString());
        return mapping.findForward(null);
    }

    /**
     * REQUEST_DETAILS must be JSON object text. The credential's USER_ID replaces any USER_ID the
     * client put inside it.
     */
    public ActionForward getComponentDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestObj = new JSONObject(request.getParameter("REQUEST_DETAILS"));
        requestObj.put("USER_ID", AuthUtil.getUserCredential().getUserId());
        JSONObject component = UIBuilder.getComponent(requestObj);
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, component.toString());
        return mapping.findForward(null);
    }

    /**
     * Builds the config from request parameters, loads the class named by COMPONENT_HANDLER and
     * creates it through its public no-argument constructor. With initialize set to false, static
     * setup waits until the instance is created. asSubclass throws ClassCastException for a class
     * that is not a ComponentDataProvider before any constructor runs.
     */
    public ActionForward getReportComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject config = processRequest(request);
        // Only component data providers may be instantiated from the request
        ComponentDataProvider provider = Class.forName(config.getString("COMPONENT_HANDLER"), false, TasksAction.class.getClassLoader()).asSubclass(ComponentDataProvider.class).getConstructor().newInstance();
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, provider.getReportData(config).toString());
        return mapping.findForward(null);
    }

    /**
     * Turns component parameters into a config object. O365_ACCOUNT_ID is always required. A
     * SelectComponent handler adds only DATA_TYPE. Any other handler also needs PAGE,
     * RECORDS_PER_PAGE, DISPLAY_COLUMNS, FIELD_ID and REPORT_ID, whose parsing throws when they
     * are missing; the filter and column extras are added only when sent.
     */
    public JSONObject processRequest(HttpServletRequest request) throws Exception {
        JSONObject config = new JSONObject();
        request.getParameterMap();
        config.put("COMPONENT_HANDLER", request.getParameter("COMPONENT_HANDLER"));
        config.put("O365_ACCOUNT_ID", Long.parseLong(request.getParameter("O365_ACCOUNT_ID")));
        // If COMPONENT_HANDLER was not sent, put with null left no key, and getString throws
        // JSONException. The test is a substring match, so any handler name that contains
        // SelectComponent takes this branch.
        if (config.getString("COMPONENT_HANDLER").contains("SelectComponent")) {
            config.put("DATA_TYPE", request.getParameter("DATA_TYPE"));
        } else {
            config.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            config.put("PAGE", Integer.parseInt(request.getParameter("PAGE")));
            config.put("RECORDS_PER_PAGE", Integer.parseInt(request.getParameter("RECORDS_PER_PAGE")));
            // A missing IS_REAL_TIME parses as false. DISPLAY_COLUMN, IDENTITY_COLUMN and
            // SORT_COLUMN drop out of config when not sent, because put with a null value stores
            // no key.
            config.put("IS_REAL_TIME", Boolean.parseBoolean(request.getParameter("IS_REAL_TIME")));
            config.put("DISPLAY_COLUMN", request.getParameter("DISPLAY_COLUMN"));
            // The JSON array text is turned into a List through CollectionUtil before it is
            // stored.
            config.put("DISPLAY_COLUMNS", CollectionUtil.jsonArrayToList(new JSONArray(request.getParameter("DISPLAY_COLUMNS"))));
            config.put("IDENTITY_COLUMN", request.getParameter("IDENTITY_COLUMN"));
            config.put("SORT_COLUMN", request.getParameter("SORT_COLUMN"));

            if (request.getParameter("IS_FILTER") != null) {
                config.put("IS_FILTER", Boolean.valueOf(request.getParameter("IS_FILTER")));
            }
            if (request.getParameter("FILTER_ARRAY") != null) {
                config.put("FILTER_ARRAY", new JSONArray(request.getParameter("FILTER_ARRAY")));
            }
            if (request.getParameter("COLUMNS") != null) {
                config.put("COLUMNS", new JSONArray(request.getParameter("COLUMNS")));
            }
            if (request.getParameter("FILTER_COLUMN") != null) {
                config.put("FILTER_COLUMN", new JSONObject(request.getParameter("FILTER_COLUMN")));
            }
            if (request.getParameter("DATA_TYPE") != null) {
                config.put("DATA_TYPE", request.getParameter("DATA_TYPE"));
            }

            // A missing FIELD_ID throws NullPointerException from toString before parsing is
            // reached.
            config.put("FIELD_ID", Long.parseLong(request.getParameter("FIELD_ID").toString()));
            config.put("REPORT_ID", Long.parseLong(request.getParameter("REPORT_ID")));
        }
        return config;
    }

    /**
     * Returns one page of the summary table for prepared input and passes along the client's
     * current selection. TASK_INPUT_ID and TASK_ID are required; PAGE and ROW_COUNT are optional.
     * getSummaryTable gets null as its second argument and the bundle for the current user id.
     * Null is returned after the body is written.
     */
    public ActionForward getTableForCSV(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject requestDetails = new JSONObject();

        requestDetails.put("TASK_INPUT_ID", Long.parseLong(request.getParameter("TASK_INPUT_ID")));
        requestDetails.put("TASK_ID", Long.parseLong(request.getParameter("TASK_ID")));

        if (request.getParameter("PAGE") != null) {
            requestDetails.put("PAGE", Integer.parseInt(request.getParameter("PAGE")));
        }
        if (request.getParameter("ROW_COUNT") != null) {
            requestDetails.put("ROW_COUNT", Integer.parseInt(request.getParameter("ROW_COUNT")));
        }

        // Store the selection state in the request object
        if (StringUtils.isNotBlank(request.getParameter("SELECTED_OBJECTS")))
            requestDetails.put("SELECTED_OBJECTS", new JSONArray(request.getParameter("SELECTED_OBJECTS")));
        if (StringUtils.isNotBlank(request.getParameter("DESELECTED_OBJECTS")))
            requestDetails.put("DESELECTED_OBJECTS", new JSONArray(request.getParameter("DESELECTED_OBJECTS")));
        if (StringUtils.isNotBlank(request.getParameter("SELECT_ALL")))
            requestDetails.put("SELECT_ALL", request.getParameter("SELECT_ALL"));

        JSONObject result = InputHandlerImpl.getSummaryTable(requestDetails, null, HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId()));

        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, result.toString());
        return null;
    }

    /**
     * Returns DATA with one page of processed rows and IS_RUNNING for the execution. RESULT starts
     * as true and becomes false on any exception, which is logged at SEVERE level. DATA and
     * IS_RUNNING may then be missing.
     */
    public ActionForward getProcessedRows(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject res = new JSONObject();
        res.put("RESULT", true);
        try {
            JSONObject requestDetails = new JSONObject();

            if (request.getParameter("PAGE") != null) {
                requestDetails.put("PAGE", Integer.parseInt(request.getParameter("PAGE")));
            }
            if (request.getParameter("ROW_COUNT") != null) {
                requestDetails.put("ROW_COUNT", Integer.parseInt(request.getParameter("ROW_COUNT")));
            }
            requestDetails.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            requestDetails.put("TASK_EXECUTION_ID", Long.parseLong(request.getParameter("TASK_EXECUTION_ID")));
            requestDetails.put("TASK_INPUT_ID", Long.parseLong(request.getParameter("TASK_INPUT_ID")));
            requestDetails.put("TASK_ID", Long.parseLong(request.getParameter("TASK_ID")));
            // Defaults to true when the parameter is not sent, because Optional.or supplies the
            // text true. Only a sent value other than true, in any letter case, turns it off.
            requestDetails.put("HAS_INPUT_PREVIEW", Boolean.parseBoolean(Optional.fromNullable(request.getParameter("HAS_INPUT_PREVIEW")).or("true")));
            JSONObject result = InputHandlerImpl.getProcessedRows(requestDetails);
            res.put("DATA", result);
            // Read after the rows are fetched. If this call throws, DATA is already in the reply
            // while RESULT becomes false.
            res.put("IS_RUNNING", TaskStatusHandler.isTaskRunning(Long.parseLong(request.getParameter("TASK_EXECUTION_ID"))));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "getProcessedRows", e);
            res.put("RESULT", false);
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, res.toString());
        return null;
    }


    /**
     * Replies with only the TECHNICIAN_DETAILS array. getJSONArray throws JSONException if that
     * key is missing.
     */
    public ActionForward getTechnicians(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONArray technicians = TechnicianUserHandler.getTechnicians().getJSONArray("TECHNICIAN_DETAILS");
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, technicians.toString());

        return null;
    }

    /**
     * Hands the response itself to ManagementExportHandler.exportRows so the handler can write to
     * it; this method writes nothing and returns null. IS_PRINT is true only for the text true, in
     * any letter case. MAIL_SETTINGS, when sent, must be JSON object text.
     */
    public ActionForward export(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject exportDetails = new JSONObject();
        exportDetails.put("USER_ID", AuthUtil.getUserCredential().getUserId());
        exportDetails.put("TASK_EXECUTION_ID", Long.parseLong(request.getParameter("TASK_EXECUTION_ID")));
        exportDetails.put("TASK_INPUT_ID", Long.parseLong(request.getParameter("TASK_INPUT_ID")));
        exportDetails.put("FILE_FORMAT", request.getParameter("FILE_FORMAT"));
        exportDetails.put("IS_PRINT", "true".equalsIgnoreCase(request.getParameter("IS_PRINT")));
        if (request.getParameter("MAIL_SETTINGS") != null) {
            JSONObject mailSettings = new JSONObject(request.getParameter("MAIL_SETTINGS"));
            exportDetails.put("MAIL_SETTINGS", mailSettings);
        }
        ManagementExportHandler.exportRows(exportDetails, response);
        return null;
    }

    /**
     * Writes the desc parameter to CUSTOM_DESC of the O365MgmtTasks row that matches TASK_ID.
     * Replies with sSTATUS on success, or eSTATUS when updateRow returns false or anything throws,
     * such as a non-numeric TASK_ID.
     */
    public ActionForward exportSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        JSONObject settings = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

        try {
            settings.put("CUSTOM_DESC", request.getParameter("desc"));
            Long taskId = Long.parseLong(request.getParameter("TASK_ID"));
            Criteria crit = new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"), taskId, 0);
            if (com.calvodex.ads.fw.util.CommonUtil.updateRow("O365MgmtTasks", crit, settings)) {
                status.put("sSTATUS", rb.getString("o365.admin.personalize.updated_success"));
            } else {
                status.put("eSTATUS", rb.getString("o365.admin.personalize.failed_to_update"));
            }
        } catch (Exception e) {
            status.put("eSTATUS", rb.getString("o365.admin.personalize.failed_to_update"));
            logger.log(Level.INFO, e.getMessage(), e);
        }

        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, status.toString());
        return null;
    }

    /**
     * Looks up a task id by TASK_NAME. On failure only the message is logged. If the lookup fails
     * or returns null, the reply is an empty object, so callers must handle a missing TASK_ID.
     */
    public ActionForward resolveTaskName(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONObject resp = new JSONObject();
        try {
            resp.put("TASK_ID", TaskUtils.getTaskId(request.getParameter("TASK_NAME")));
        } catch (Exception e) {
            logger.log(Level.INFO, " Error while resolving the task Name : " + e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, resp.toString());
        return mapping.findForward(null);
    }

    /**
     * Copies each listed parameter that the request holds into a JSONObject, parsed by the type at
     * the same index; types must be at least as long as parms. Parameters not sent, and types
     * other than the six handled, are left out. For example, TASK_ID=42 typed BIGINT gives a Long
     * 42, while TASK_ID=abc throws NumberFormatException.
     */
    public static JSONObject requestToJson(HttpServletRequest request, String[] parms, ColumnDataType[] types) throws JSONException {
        JSONObject reqObj = new JSONObject();

        for (int i = 0; i < parms.length; i++) {
            if (request.getParameter(parms[i]) != null) {
                switch (types[i]) {
                    case INTEGER:
                        reqObj.put(parms[i], Integer.parseInt(request.getParameter(parms[i])));
                        break;
                    case BIGINT:
                        reqObj.put(parms[i], Long.parseLong(request.getParameter(parms[i])));
                        break;
                    case NCHAR:
                        reqObj.put(parms[i], request.getParameter(parms[i]));
                        break;
                    // Both JSON types parse the parameter text and throw JSONException when it is
                    // malformed.
                    case JSONObject:
                        reqObj.put(parms[i], new JSONObject(request.getParameter(parms[i])));
                        break;
                    case JSONArray:
                        reqObj.put(parms[i], new JSONArray(request.getParameter(parms[i])));
                        break;
                    case BOOLEAN:
                        // Never throws: any text other than true, in any letter case, becomes
                        // false.
                        reqObj.put(parms[i], Boolean.parseBoolean(request.getParameter(parms[i])));
                        break;
                    default:
                        break;
                }
            }
        }
        return reqObj;
    }

    /**
     * Lists the tasks and categories for the user on an account. It passes TaskUtils the user's
     * delegated task ids for that account, the default-admin flag from HDTAuthObject and the
     * user's bundle. A missing O365_ACCOUNT_ID throws NumberFormatException from Long.valueOf.
     */
    public ActionForward getTasksAndCategories(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        Long userId = AuthUtil.getUserCredential().getUserId();
        Long accountId = Long.valueOf(request.getParameter("O365_ACCOUNT_ID"));

        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);

        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        HashSet<Long> delegatedTasks = authObject.getDelegatedTasks(accountId);

        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, TaskUtils.getTasksAndCategories(accountId, userId, delegatedTasks, authObject.isDefaultAdmin, rb).toString());

        return mapping.findForward(null);
    }

    /**
     * Takes no parameters and passes nothing user-specific to TaskUtils.
     */
    public ActionForward getOperationsAndCategories(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, TaskUtils.getOperationsAndCategories().toString());
        return mapping.findForward(null);
    }

    /**
     * Sets the MODULE request attribute to MANAGEMENT and then hands the same request and response
     * to ReportsAction.getTableData. On failure the error is only logged and this method writes
     * nothing.
     */
    public ActionForward getReportData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            request.setAttribute("MODULE", "MANAGEMENT");
            JSONObject tableData = new ReportsAction().getTableData(request, response);
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, tableData.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Does the same as getReportData, but leaves the MODULE attribute as the request already has
     * it.
     */
    public ActionForward generateReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject tableData = new ReportsAction().getTableData(request, response);
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, tableData.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    // Template operations
    public ActionForward doOperations(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject templateProps = new JSONObject();
            JSONObject status = new JSONObject();
            JSONObject requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS"));
            String operation = requestDetails.getString("OPERATION");
            Long templateId = requestDetails.getLong("TEMPLATE_ID");
            Long userId = AuthUtil.getUserCredential().getUserId();
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            templateProps.put("USER_ID", userId);
            // The account id is optional for the audit entry. The copy branch reads it with
            // getLong, though, so a copy without it ends in the copy failure branch.
            if (requestDetails.has("O365_ACCOUNT_ID")) {
                templateProps.put("O365_ACCOUNT_ID", requestDetails.getLong("O365_ACCOUNT_ID"));
            }
            templateProps.put("CLIENT_IP", AuthUtil.getUserCredential().getHostName());
            templateProps.put("TEMPLATE_NAME", requestDetails.getString("TEMPLATE_NAME"));
            if (operation.equalsIgnoreCase("SET_DEFAULT")) {
                try {
                    Long templateTypeId = requestDetails.getLong("TEMPLATE_TYPE_ID");
                    Template.setAsDefault(templateTypeId, templateId);
                    status.put("sSTATUS", rb.getString("o365.mgmt.template.msg.updation_success"));
                } catch (Exception e) {
                    status.put("eSTATUS", rb.getString("o365.mgmt.template.msg.updation_failed"));
                }
            } else if (operation.equalsIgnoreCase("copyTemplate")) {
                templateProps.put("ACTIVITY_TYPE_ID", HDTAuditHandler.COPIED);
                try {
                    // A copy passes true as the third argument, while saveTemplate passes IS_NEW.
                    // A false result is reported with the duplicate_name message and audited as a
                    // failure.
                    if (Template.isAllowedToAdd(requestDetails.getString("TEMPLATE_NAME"), templateId, true) == false) {
                        status.put("eSTATUS", rb.getString("o365.mgmt.template.msg.error.duplicate_name"));
                        templateProps.put("STATUS_MSG", "o365.common.text.failure");
                    } else {
                        Long templateTypeId = requestDetails.getLong("TEMPLATE_TYPE_ID");
                        Long accountId = requestDetails.getLong("O365_ACCOUNT_ID");
                        Template.copyTemplate(templateTypeId, templateId, accountId, requestDetails.getString("TEMPLATE_NAME"));
                        status.put("sSTATUS", rb.getString("o365.mgmt.template.msg.creation_success"));
                        templateProps.put("STATUS_MSG", "o365.common.text.success");
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                    status.put("eSTATUS", rb.getString("o365.mgmt.template.msg.creation_failed"));
                    templateProps.put("STATUS_MSG", "o365.common.text.failure");
                }
                // Runs after the inner try, so both success and failure are audited. If the audit
                // call throws, the reply is skipped and the outer catch only logs the error.
                TemplateActionHandler.updateHDTAuditActivity(templateProps);
            } else if (operation.equalsIgnoreCase("DELETE")) {
                templateProps.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
                try {
                    Template.deleteTemplate(templateId);
                    status.put("sSTATUS", rb.getString("o365.mgmt.template.msg.deletion_success"));
                    templateProps.put("STATUS_MSG", "o365.common.text.success");
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                    status.put("eSTATUS", rb.getString("o365.mgmt.template.msg.deletion_failed"));
                    templateProps.put("STATUS_MSG", "o365.common.text.failure");
                }
                TemplateActionHandler.updateHDTAuditActivity(templateProps);
            }
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, status.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Returns the templates for TASK_ID on the account for the current user. Errors, including
     * non-numeric ids, are logged and no reply is written.
     */
    public ActionForward getAllTemplates(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long taskId = Long.parseLong(request.getParameter("TASK_ID"));
            Long accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject templates = TemplateActionHandler.getAllTemplates(taskId, accountId, userId);
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, templates.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * A missing or non-numeric TEMPLATE_TYPE_ID is logged and no reply is written.
     */
    public ActionForward getTemplateTypeDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long templateTypeId = Long.parseLong(request.getParameter("TEMPLATE_TYPE_ID"));
            JSONObject templateType = Template.getTemplateTypeDetails(templateTypeId);
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, templateType.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * params must be JSON object text. USER_ID is overwritten with the credential's id before
     * Template.getTemplates reads the object.
     */
    public ActionForward getTemplates(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject requestObj = new JSONObject(request.getParameter("params"));
            requestObj.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            JSONObject templates = Template.getTemplates(requestObj);
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, templates.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Saves a template built from LAYOUT_DETAILS after the name is checked with isAllowedToAdd.
     * The same Template(requestObj).saveTemplate call serves new and existing templates, and
     * IS_NEW only chooses the ADDED or EDITED audit type and the messages; a missing IS_NEW counts
     * as an edit. O365_ACCOUNT_ID and TEMPLATE_NAME are read before the inner try, so if either is
     * missing nothing is audited or written, and the error is only logged.
     */
    public ActionForward saveTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject templateProps = new JSONObject();
            JSONObject status = new JSONObject();
            JSONObject requestObj = new JSONObject(request.getParameter("LAYOUT_DETAILS"));
            Long userId = AuthUtil.getUserCredential().getUserId();
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            templateProps.put("USER_ID", userId);
            templateProps.put("O365_ACCOUNT_ID", requestObj.getLong("O365_ACCOUNT_ID"));
            templateProps.put("CLIENT_IP", AuthUtil.getUserCredential().getHostName());
            templateProps.put("TEMPLATE_NAME", requestObj.getString("TEMPLATE_NAME"));
            try {
                if (requestObj.optBoolean("IS_NEW")) {
                    templateProps.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
                } else {
                    templateProps.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
                }
                // TEMPLATE_ID is needed even for a new template, because getLong throws when it is
                // missing and that lands in the failure branch below.
                if (Template.isAllowedToAdd(requestObj.getString("TEMPLATE_NAME"), requestObj.getLong("TEMPLATE_ID"), requestObj.optBoolean("IS_NEW")) == false) {
                    templateProps.put("STATUS_MSG", "o365.common.text.failure");
                    status.put("eSTATUS", rb.getString("o365.mgmt.template.msg.error.duplicate_name"));
                } else {
                    Template newTemplate = new Template(requestObj);
                    newTemplate.saveTemplate();
                    if (requestObj.optBoolean("IS_NEW")) {
                        templateProps.put("STATUS_MSG", "o365.common.text.success");
                        status.put("sSTATUS", rb.getString("o365.mgmt.template.msg.creation_success"));
                    } else {
                        templateProps.put("STATUS_MSG", "o365.common.text.success");
                        status.put("sSTATUS", rb.getString("o365.mgmt.template.msg.updation_success"));
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
                if (requestObj.optBoolean("IS_NEW")) {
                    templateProps.put("STATUS_MSG", "o365.common.text.failure");
                    status.put("eSTATUS", rb.getString("o365.mgmt.template.msg.creation_failed"));
                } else {
                    templateProps.put("STATUS_MSG", "o365.common.text.failure");
                    status.put("eSTATUS", rb.getString("o365.mgmt.template.msg.updation_failed"));
                }
            }
            // Audits every outcome of the inner try (success, duplicate name or failure) before
            // the status is written.
            TemplateActionHandler.updateHDTAuditActivity(templateProps);
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, status.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Builds the field tray for a template type, with an empty set passed as the second argument
     * to UIBuilder.getFieldTray.
     */
    public ActionForward getFieldTray(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long templateTypeId = Long.parseLong(request.getParameter("TEMPLATE_TYPE_ID"));
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, UIBuilder.getFieldTray(templateTypeId, new HashSet<>()).toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Replies with the default field values of TEMPLATE_ID. A bad id is logged and no reply is
     * written.
     */
    public ActionForward getFieldValues(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long templateId = Long.parseLong(request.getParameter("TEMPLATE_ID"));
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, Template.getDefaultFieldValues(templateId).toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * REQUEST_DETAILS must be JSON object text. The credential's user id is added before
     * DelayTaskUtil.getDelayedTask runs, and any error is only logged with no reply written.
     */
    public ActionForward getDelayedTask(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS"));
            requestDetails.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, DelayTaskUtil.getDelayedTask(requestDetails).toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Malformed REQUEST_DETAILS fails in the outer try and no reply is written. An error from
     * doOperation is reported as eSTATUS. The status texts here are fixed English strings, not
     * bundle lookups.
     */
    public ActionForward delayTaskOperations(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONObject status = new JSONObject();
        try {
            JSONObject requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS"));
            try {
                requestDetails.put("USER_ID", AuthUtil.getUserCredential().getUserId());
                DelayTaskUtil.doOperation(requestDetails);
                status.put("sSTATUS", "Successfully updated");
            } catch (Exception e) {
                status.put("eSTATUS", "Failed to update");
                logger.log(Level.INFO, e.getMessage(), e);
            }
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, status.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }
}
