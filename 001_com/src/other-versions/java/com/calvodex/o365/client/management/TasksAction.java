/*
 * Serves the management-task pages as a Struts dispatch action. Each public method reads request
 * parameters, builds a JSONObject of inputs, passes it to a server-side handler and writes the
 * JSON or text reply straight to the response. A task starts either from a table selection or from
 * an uploaded CSV. The CSV path first returns a TASK_EXECUTION_ID, and later calls (startTask,
 * getTableForCSV, getProcessedRows, stopTask, export) send that id back to act on the same
 * execution. requestToJson is the shared helper that turns named parameters into typed JSON
 * values, and many methods add the logged-in user's USER_ID before calling a handler.
 */
package com.calvodex.o365.client.management;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.google.common.base.Optional;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.management.ManagementTaskHandler;
import com.calvodex.o365.server.management.ObjectType;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.components.ComponentDataProvider;
import com.calvodex.o365.server.management.components.UIBuilder;
import com.calvodex.o365.server.management.handler.AuditLogHandler;
import com.calvodex.o365.server.management.handler.TaskStatusHandler;
import com.calvodex.o365.server.management.handler.input.CSVInputHandler;
import com.calvodex.o365.server.management.handler.input.TableInputHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.io.File;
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
 * The Struts mapping's dispatch parameter routes a request to one of these methods by name, so
 * each keeps the DispatchAction signature. Every method writes its reply itself, so no page
 * forward is used to render a result.
 */
@SuppressWarnings ( "deprecation" )
public class TasksAction extends DispatchAction
{
	public static Logger logger = Logger.getLogger ( "O365TaskLogger" );

	/**
	 * This method is to start the task
	 *
	 */
	public ActionForward startTask ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		// The reply is {"RESULT":"success"}, or {"RESULT":"failed","MESSAGE":...} when anything in
		// the try block throws, including the connectivity check, so errors reach the client
		// instead of propagating.
		JSONObject result = new JSONObject ();
		try
		{
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle ();
			// This check runs first, so nothing is parsed or started when there is no internet
			// connection; the client gets the localized no_internet text as MESSAGE.
			if ( !PSNativeHandler.hasInternetConnection () )
			{
				throw new Exception ( rb.getString ( "o365.application.no_internet" ) );
			}
			// inputparms and types are parallel arrays: types[i] tells requestToJson how to parse
			// inputparms[i]. Absent parameters are left out, so the has and opt calls below decide
			// which path runs.
			String inputparms[] =
			{ "TASK_ID", "O365_ACCOUNT_ID", "REPORT_ID", "UI_ELEMENTS", "TASK_EXECUTION_ID", "CSV_OPTIONS" };
			ObjectType types[] =
			{ ObjectType.LONG, ObjectType.LONG, ObjectType.LONG, ObjectType.JSON_ARRAY, ObjectType.LONG, ObjectType.JSON };
			JSONObject requestObj = TasksAction.requestToJson ( request, inputparms, types );
			requestObj.put ( "USER_ID", AuthUtil.getUserCredential ().getUserId () );

			// When O365_ACCOUNT_ID was not sent, optLong falls back to the default account id.
			Long accntId = requestObj.optLong ( "O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId () );
			HDTAuthObject authObject = HDTAuthHandler.getAuthObject ();
			// The account's name is the key into accountVsDomains; if it has no entry, no
			// DELEGATED_DOMAINS key is added.
			String accountName = Office365Handler.getAccountDetails ( accntId ).getString ( "O365_ACCOUNT" );
			if ( authObject.accountVsDomains.containsKey ( accountName ) )
			{
				requestObj.put ( "DELEGATED_DOMAINS", authObject.accountVsDomains.get ( accountName ) );
			}
			// A TASK_EXECUTION_ID selects the CSV path, which runs an execution created earlier by
			// uploadCSV against the rows picked in the preview. The picks come as
			// SELECTED_OBJECTS, DESELECTED_OBJECTS or SELECT_ALL, and blank values are left out.
			if ( requestObj.has ( "TASK_EXECUTION_ID" ) )
			{
				if ( StringUtils.isNotBlank ( request.getParameter ( "SELECTED_OBJECTS" ) ) )
				{
					requestObj.put ( "SELECTED_OBJECTS", new JSONArray ( request.getParameter ( "SELECTED_OBJECTS" ) ) );
				}
				if ( StringUtils.isNotBlank ( request.getParameter ( "DESELECTED_OBJECTS" ) ) )
				{
					requestObj.put ( "DESELECTED_OBJECTS", new JSONArray ( request.getParameter ( "DESELECTED_OBJECTS" ) ) );
				}
				if ( StringUtils.isNotBlank ( request.getParameter ( "SELECT_ALL" ) ) )
				{
					requestObj.put ( "SELECT_ALL", request.getParameter ( "SELECT_ALL" ) );
				}

				CSVInputHandler.executeTaskWithSelectedObjects ( requestObj );
			}
			else
			{

				// On the table path SELECT_CRITERIA_INFO is parsed as a JSON object and must be
				// present; the client host name is added as CLIENT_IP.
				requestObj.put ( "SELECT_CRITERIA_INFO", new JSONObject ( request.getParameter ( "SELECT_CRITERIA_INFO" ) ) );
				requestObj.put ( "CLIENT_IP", AuthUtil.getUserCredential ().getHostName () );
				// isValid is called before run, so any exception from validation ends the request
				// as failed before the task starts.
				TableInputHandler handler = new TableInputHandler ( requestObj );
				handler.isValid ();
				handler.run ();
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace ();
			result.put ( "RESULT", "failed" );
			result.put ( "MESSAGE", e.getMessage () );
			CommonUtil.setResponseText ( response, result.toString () );
			return mapping.findForward ( null );
		}
		result.put ( "RESULT", "success" );
		CommonUtil.setResponseText ( response, result.toString () );
		return mapping.findForward ( null );
	}

	/**
	 * This method is to stop the running Task
	 *
	 */
	public ActionForward stopTask ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		// IS_CSV equal to "true" (ignoring case) sends the stop to TaskStatusHandler and then
		// deletes that execution's details; any other value, or none, uses ManagementTaskHandler.
		// A missing TASK_EXECUTION_ID makes parseLong throw out of the method.
		if ( request.getParameter ( "IS_CSV" ) != null && Boolean.parseBoolean ( request.getParameter ( "IS_CSV" ) ) )
		{
			TaskStatusHandler.stopTask ( Long.parseLong ( request.getParameter ( "TASK_EXECUTION_ID" ) ) );
			TaskUtils.deleteTaskExecutionDetails ( Long.parseLong ( request.getParameter ( "TASK_EXECUTION_ID" ) ) );
		}
		else
		{
			ManagementTaskHandler.stopTask ( Long.parseLong ( request.getParameter ( "TASK_EXECUTION_ID" ) ) );
		}
		CommonUtil.setResponseText ( response, new JSONObject ().toString () );
		return mapping.findForward ( null );
	}

	// TASK_ID and O365_ACCOUNT_ID are parsed before the try block, so a missing or non-numeric
	// value throws out of the method rather than producing an ERROR reply.
	public ActionForward uploadCSV ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		JSONObject req = new JSONObject ();
		req.put ( "TASK_ID", Long.parseLong ( request.getParameter ( "TASK_ID" ) ) );
		Long accntId = Long.parseLong ( request.getParameter ( "O365_ACCOUNT_ID" ) );
		req.put ( "O365_ACCOUNT_ID", accntId );
		req.put ( "USER_ID", AuthUtil.getUserCredential ().getUserId () );
		HDTAuthObject authObject = HDTAuthHandler.getAuthObject ();
		String accountName = Office365Handler.getAccountDetails ( accntId ).getString ( "O365_ACCOUNT" );
		if ( authObject.accountVsDomains.containsKey ( accountName ) )
		{
			req.put ( "DELEGATED_DOMAINS", authObject.accountVsDomains.get ( accountName ) );
		}
		// UI_ELEMENTS is added only when it has non-whitespace content, and it is parsed as a JSON
		// array.
		if ( request.getParameter ( "UI_ELEMENTS" ) != null && !request.getParameter ( "UI_ELEMENTS" ).trim ().isEmpty () )
		{
			req.put ( "UI_ELEMENTS", new JSONArray ( request.getParameter ( "UI_ELEMENTS" ) ) );
		}
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle ();
		// The action form must be a DynaActionForm with an UPLOADED_FILE property holding the
		// upload.
		FormFile browsedFile = ( FormFile ) ( ( DynaActionForm ) form ).get ( "UPLOADED_FILE" );

		File csvFile = null;
		JSONObject responseObj = new JSONObject ();
		try
		{
			// A zero-byte upload creates no execution and replies only with the localized
			// csv_empty text under ERROR.
			if ( browsedFile.getFileSize () != 0 )
			{
				// Uploads are stored under <user.dir>/../webapps/o365/uploaded, relative to the
				// server's working directory.
				String serverHome = System.getProperty ( "user.dir" );
				String directory = serverHome + File.separator + ".." + File.separator + "webapps" + File.separator + "o365" + File.separator + "uploaded";

				// The millisecond prefix gives the same client file name a different stored name
				// on each upload; for example, curr 12345 and users.csv give 12345users.csv.
				Long curr = System.currentTimeMillis ();
				// keep only the base name of the client-supplied file name
				String name = curr + FilenameUtils.getName ( browsedFile.getFileName () );
				PersonalizeHandler.storeFile ( browsedFile, directory, name );

				String fileDir = directory + File.separator + name;
				csvFile = new File ( fileDir );
				req.put ( "CSV_PATH", fileDir );
				req.put ( "CLIENT_IP", AuthUtil.getUserCredential ().getHostName () );

				// TASK_EXECUTION_ID goes into the reply before run, so the client has the id to
				// poll. putOpt adds CSV_OPTIONS only when the handler returns a non-null value.
				CSVInputHandler csvInputHandler = new CSVInputHandler ( req );
				csvInputHandler.isValid ();
				responseObj.put ( "TASK_EXECUTION_ID", csvInputHandler.getTaskExecutionId () );
				csvInputHandler.run ();
				responseObj.putOpt ( "CSV_OPTIONS", csvInputHandler.getCSVOptions () );
			}
			else
			{
				responseObj.put ( "ERROR", rb.getString ( "o365.admin.manage_license.csv_empty" ) );
			}
		}
		catch ( Exception e )
		{
			// On failure the execution id is removed, so the client does not continue with it. The
			// exception message is used as a resource-bundle key to get the localized error.
			responseObj.remove ( "TASK_EXECUTION_ID" );
			responseObj.put ( "ERROR", rb.getString ( e.getMessage () ) );
		}
		finally
		{
			// The stored CSV is deleted whether processing succeeded or failed, so run() must read
			// all it needs from the file before returning. deleteQuietly accepts the null left by
			// an empty upload.
			FileUtils.deleteQuietly ( csvFile );
		}
		CommonUtil.setResponseText ( response, responseObj.toString () );
		return mapping.findForward ( null );
	}

	/**
	 * This method is to get the details of a task based on the taskId provided
	 *
	 */

	public ActionForward getTaskDetails ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{

		// The reply is the task's JSON as TaskUtils returns it; a missing TASK_ID makes the Long
		// constructor throw.
		JSONObject task = TaskUtils.getTask ( new Long ( request.getParameter ( "TASK_ID" ) ) );
		CommonUtil.setResponseText ( response, task.toString () );
		return mapping.findForward ( null );
	}

	public ActionForward getTaskStatusForUser ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		JSONObject object;
		try
		{
			object = new JSONObject ();
			// A non-null status means a run of this task on this account exists for the current
			// user. Any exception, including bad parameters, is reported as IS_RUNNING false.
			JSONObject taskStatus = TaskStatusHandler.getTaskStatusForUser ( AuthUtil.getUserCredential ().getUserId (), Long.parseLong ( request.getParameter ( "TASK_ID" ) ), Long.parseLong ( request.getParameter ( "O365_ACCOUNT_ID" ) ) );
			if ( taskStatus != null )
			{
				object.put ( "IS_RUNNING", true );
				object.put ( "DETAIL", taskStatus );
				CommonUtil.setResponseText ( response, object.toString () );
			}
			else
			{
				object.put ( "IS_RUNNING", false );
				CommonUtil.setResponseText ( response, object.toString () );
			}
		}
		catch ( Exception ignored )
		{
			object = new JSONObject ();
			object.put ( "IS_RUNNING", false );
			CommonUtil.setResponseText ( response, object.toString () );
		}
		return mapping.findForward ( null );
	}

	/**
	 * This method is to get the HTML content of UIElements to display inside
	 * the modal.
	 *
	 */
	public ActionForward getUIComponents ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		// Only the account and task ids are read, and either is left out when absent; USER_ID is
		// added so UIBuilder can build the UI for this user.
		String parms[] =
		{ "O365_ACCOUNT_ID", "TASK_ID" };
		ObjectType type[] =
		{ ObjectType.LONG, ObjectType.LONG };
		JSONObject requestObj = requestToJson ( request, parms, type );
		requestObj.put ( "USER_ID", AuthUtil.getUserCredential ().getUserId () );
		String ui = UIBuilder.getUIForTask ( requestObj );
		// When UIBuilder returns no UI the client gets an empty JSON object; otherwise the built
		// text is sent as is.
		if ( ui == null )
		{
			CommonUtil.setResponseText ( response, new JSONObject ().toString () );
		}
		else
		{
			CommonUtil.setResponseText ( response, ui );
		}
		return mapping.findForward ( null );
	}

	/**
	 * This method is to resolve the json of uielements and return the
	 * UIElements which are type of uifield.
	 *
	 */
	public ActionForward resolveUIComponents ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		JSONObject result = new JSONObject ();
		result.put ( "RESULT", "success" );
		// UI_ELEMENTS is parsed as a JSON object here, unlike the array sent to startTask. An
		// empty object skips resolving and returns only RESULT success.
		JSONObject uiElements = new JSONObject ( request.getParameter ( "UI_ELEMENTS" ) );
		if ( uiElements.length () > 0 )
		{
			uiElements.put ( "USER_ID", AuthUtil.getUserCredential ().getUserId () );

			try
			{
				JSONArray elements = UIBuilder.resolveUIInputFields ( uiElements );
				result.put ( "UI_ELEMENTS", elements );
			}
			catch ( Exception e )
			{

				ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle ();
				// RESULT stays success even on failure. The client must check eSTATUS, which holds
				// localized text looked up with the exception message as the key.
				result.put ( "eSTATUS", rb.getString ( e.getMessage () ) );

			}
		}
		CommonUtil.setResponseText ( response, result.toString () );
		return mapping.findForward ( null );
	}

	/**
	 * This method is to get the data for report component from its
	 * corresponding handler class.
	 *
	 */

	public ActionForward getReportComponent ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		JSONObject config = new JSONObject ();
		request.getParameterMap ();
		config.put ( "O365_ACCOUNT_ID", Long.parseLong ( request.getParameter ( "O365_ACCOUNT_ID" ) ) );
		config.put ( "USER_ID", AuthUtil.getUserCredential ().getUserId () );
		// PAGE and RECORDS_PER_PAGE must be integers; IS_REAL_TIME is false when absent or not
		// "true".
		config.put ( "PAGE", Integer.parseInt ( request.getParameter ( "PAGE" ) ) );
		config.put ( "RECORDS_PER_PAGE", Integer.parseInt ( request.getParameter ( "RECORDS_PER_PAGE" ) ) );
		config.put ( "IS_REAL_TIME", Boolean.parseBoolean ( request.getParameter ( "IS_REAL_TIME" ) ) );

		if ( request.getParameter ( "COLUMNS" ) != null )
		{
			config.put ( "COLUMNS", new JSONArray ( request.getParameter ( "COLUMNS" ) ) );
		}
		config.put ( "COMPONENT_ID", Long.parseLong ( request.getParameter ( "COMPONENT_ID" ) ) );
		// COMPONENT_HANDLER is the simple class name of a provider in the components package. The
		// class is loaded without being initialized and must subclass ComponentDataProvider, or
		// asSubclass throws ClassCastException. It also needs a public no-argument constructor.
		Class<? extends ComponentDataProvider> providerClass = Class.forName ( "com.calvodex.o365.server.management.components." + request.getParameter ( "COMPONENT_HANDLER" ), false, TasksAction.class.getClassLoader () ).asSubclass ( ComponentDataProvider.class );
		ComponentDataProvider provider = providerClass.getConstructor ().newInstance ();

		CommonUtil.setResponseText ( response, provider.getReportData ( config ).toString () );
		return mapping.findForward ( null );
	}

	public ActionForward getTableForCSV ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		JSONObject requestDetails = new JSONObject ();

		// Only TASK_EXECUTION_ID is required. The selection parameters are read the same way as on
		// startTask's CSV path, so the preview table reflects the selection the task will run
		// with.
		requestDetails.put ( "TASK_EXECUTION_ID", Long.parseLong ( request.getParameter ( "TASK_EXECUTION_ID" ) ) );
		if ( request.getParameter ( "PAGE" ) != null )
		{
			requestDetails.put ( "PAGE", Integer.parseInt ( request.getParameter ( "PAGE" ) ) );
		}
		if ( request.getParameter ( "ROW_COUNT" ) != null )
		{
			requestDetails.put ( "ROW_COUNT", Integer.parseInt ( request.getParameter ( "ROW_COUNT" ) ) );
		}
		if ( StringUtils.isNotBlank ( request.getParameter ( "SELECTED_OBJECTS" ) ) )
		{
			requestDetails.put ( "SELECTED_OBJECTS", new JSONArray ( request.getParameter ( "SELECTED_OBJECTS" ) ) );
		}
		if ( StringUtils.isNotBlank ( request.getParameter ( "DESELECTED_OBJECTS" ) ) )
		{
			requestDetails.put ( "DESELECTED_OBJECTS", new JSONArray ( request.getParameter ( "DESELECTED_OBJECTS" ) ) );
		}
		if ( StringUtils.isNotBlank ( request.getParameter ( "SELECT_ALL" ) ) )
		{
			requestDetails.put ( "SELECT_ALL", request.getParameter ( "SELECT_ALL" ) );
		}

		JSONObject result = CSVInputHandler.getCSVTableForExecution ( requestDetails, null );
		CommonUtil.setResponseText ( response, result.toString () );
		// The table JSON is already written to the response, so no forward is returned.
		return null;
	}

	public ActionForward getProcessedRows ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		JSONObject res = new JSONObject ();
		res.put ( "RESULT", true );
		try
		{
			JSONObject requestDetails = new JSONObject ();

			if ( request.getParameter ( "PAGE" ) != null )
			{
				requestDetails.put ( "PAGE", Integer.parseInt ( request.getParameter ( "PAGE" ) ) );
			}
			if ( request.getParameter ( "ROW_COUNT" ) != null )
			{
				requestDetails.put ( "ROW_COUNT", Integer.parseInt ( request.getParameter ( "ROW_COUNT" ) ) );
			}
			requestDetails.put ( "USER_ID", AuthUtil.getUserCredential ().getUserId () );
			requestDetails.put ( "TASK_EXECUTION_ID", Long.parseLong ( request.getParameter ( "TASK_EXECUTION_ID" ) ) );
			// HAS_INPUT_PREVIEW defaults to "true" when absent; any value other than "true"
			// (ignoring case) gives false.
			requestDetails.put ( "HAS_INPUT_PREVIEW", Boolean.parseBoolean ( ( String ) Optional.fromNullable ( request.getParameter ( "HAS_INPUT_PREVIEW" ) )
					.or ( "true" ) ) );
			JSONObject result = AuditLogHandler.getProcessedRows ( requestDetails );
			res.put ( "DATA", result );
			// IS_RUNNING lets the client decide whether to keep polling. Any exception sets RESULT
			// to false but keeps keys already put, so DATA may still be present.
			res.put ( "IS_RUNNING", TaskStatusHandler.isTaskRunning ( Long.parseLong ( request.getParameter ( "TASK_EXECUTION_ID" ) ) ) );
		}
		catch ( Exception e )
		{
			res.put ( "RESULT", false );
		}
		CommonUtil.setResponseText ( response, res.toString () );
		return null;
	}

	public ActionForward getTechnicians ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		// Only the TECHNICIAN_DETAILS array is sent, not the surrounding object.
		JSONArray technicians = TechnicianUserHandler.getTechnicians ().getJSONArray ( "TECHNICIAN_DETAILS" );
		CommonUtil.setResponseText ( response, technicians.toString () );
		return null;
	}

	public ActionForward export ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		JSONObject exportDetails = new JSONObject ();
		exportDetails.put ( "USER_ID", AuthUtil.getUserCredential ().getUserId () );
		exportDetails.put ( "TASK_EXECUTION_ID", Long.parseLong ( request.getParameter ( "TASK_EXECUTION_ID" ) ) );
		exportDetails.put ( "FILE_FORMAT", request.getParameter ( "FILE_FORMAT" ) );
		// IS_PRINT is true only for "true" in any case; a missing value gives false.
		exportDetails.put ( "IS_PRINT", "true".equalsIgnoreCase ( request.getParameter ( "IS_PRINT" ) ) );
		// MAIL_SETTINGS is optional and, when sent, must be a JSON object.
		if ( request.getParameter ( "MAIL_SETTINGS" ) != null )
		{
			JSONObject mailSettings = new JSONObject ( request.getParameter ( "MAIL_SETTINGS" ) );
			exportDetails.put ( "MAIL_SETTINGS", mailSettings );
		}
		// exportRows writes the export to the response itself, which is why this returns null.
		AuditLogHandler.exportRows ( exportDetails, response );
		return null;
	}

	public ActionForward exportSettings ( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception
	{
		JSONObject status = new JSONObject ();
		JSONObject settings = new JSONObject ();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle ();
		String msg = rb.getString ( "o365.admin.personalize.failed_to_update" );
		try
		{
			// The desc text is stored as CUSTOM_DESC on the O365MgmtTasks row whose TASK_ID
			// matches. A missing desc or TASK_ID throws and the reply carries the generic
			// failed_to_update text under eSTATUS.
			settings.put ( "CUSTOM_DESC", request.getParameter ( "desc" ).toString () );
			Long taskId = Long.parseLong ( request.getParameter ( "TASK_ID" ) );
			Criteria crit = new Criteria ( Column.getColumn ( "O365MgmtTasks", "TASK_ID" ), taskId, 0 );
			// updateRow returning false gives updated_failure under eSTATUS; success gives
			// updated_success under sSTATUS.
			if ( CommonUtil.updateRow ( "O365MgmtTasks", crit, settings ) )
			{
				status.put ( "sSTATUS", rb.getString ( "o365.admin.personalize.updated_success" ) );
			}
			else
				status.put ( "eSTATUS", rb.getString ( "o365.admin.personalize.updated_failure" ) );

		}
		catch ( Exception e )
		{
			status.put ( "eSTATUS", msg );
			e.printStackTrace ();
		}
		CommonUtil.setResponseText ( response, status.toString () );
		return null;

	}

	// Builds a JSONObject from request parameters named in parms, parsing each value as types[i].
	// types must be at least as long as parms. Absent parameters are skipped, types with no case
	// are dropped, and parse errors propagate to the caller. For example, parms {"TASK_ID"} with
	// types {LONG} and TASK_ID=42 gives {"TASK_ID":42}, or {} when TASK_ID is absent.
	public static JSONObject requestToJson ( HttpServletRequest request, String parms[], ObjectType types[] ) throws JSONException
	{
		JSONObject reqObj = new JSONObject ();
		for ( int i = 0; i < parms.length; i++ )
		{
			if ( request.getParameter ( parms[i] ) != null )
			{
				switch ( types[i] )
				{
					case INT :
						reqObj.put ( parms[i], Integer.parseInt ( request.getParameter ( parms[i] ) ) );
						break;
					case LONG :
						reqObj.put ( parms[i], Long.parseLong ( request.getParameter ( parms[i] ) ) );
						break;
					case STRING :
						reqObj.put ( parms[i], request.getParameter ( parms[i] ) );
						break;
					case JSON :
						reqObj.put ( parms[i], new JSONObject ( request.getParameter ( parms[i] ) ) );
						break;
					case JSON_ARRAY :
						reqObj.put ( parms[i], new JSONArray ( request.getParameter ( parms[i] ) ) );
						break;
					case BOOLEAN :
						reqObj.put ( parms[i], Boolean.parseBoolean ( request.getParameter ( parms[i] ) ) );
						break;
					default :
						break;
				}
			}
		}

		return reqObj;
	}

}
