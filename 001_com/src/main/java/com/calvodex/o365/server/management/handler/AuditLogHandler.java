/*
 * Serves the audit view of one management task execution. It collects the execution's UI inputs:
 * the account first, then stored parameters that have a display name and are not passwords. It
 * attaches these inputs to the CSV table of processed rows and groups the per-object results by
 * translated status. It also exports the execution's object rows as a report, streamed to the HTTP
 * response or mailed. getUIInputs feeds both getProcessedRows and exportRows, and exportRows turns
 * each input into a report header line through processUIInputsForExport. The export query is only
 * built in exportRows and is run later by the exporter through a DataProvider callback.
 */
package com.calvodex.o365.server.management.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.o365.client.management.TasksAction;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.management.DBConstants;
import com.calvodex.o365.server.management.ObjectType;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.handler.input.CSVInputHandler;
import com.calvodex.o365.server.reports.db.DataHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditLogHandler implements DBConstants 
{
	private static Logger logger = TasksAction.logger;
	/**
	 * Returns the account entry first, followed by one entry per matching stored parameter. Any
	 * exception is printed and swallowed, so a failure returns whatever was collected so far,
	 * which may be an empty or partial list.
	 */
	private static ArrayList<JSONObject> getUIInputs(Long taskExecutionId,Long accountId,Long userId) {
		ArrayList<JSONObject> result = new ArrayList<>();
		try{
			JSONObject accountDetails = new JSONObject();
			accountDetails.put("PARM_DISPLAY_NAME", HDTAuthHandler.getDefaultADSResourceBundle(userId).getString("o365.common.text.office365_account"));
			accountDetails.put("PARM_VALUE", Office365Handler.getAccountDetails(accountId).getString("O365_ACCOUNT"));
			accountDetails.put("COMPONENT_NAME", "O365_ACCOUNT");
			result.add(accountDetails);
			// Rows of this execution are kept only when PARM_DISPLAY_NAME is set and DATA_TYPE is
			// not PASSWORD, so password parameters never reach the UI or the export header.
			DataObject uiInputs = DataAccess.get("O365MgmtTaskUIInputDetails",new Criteria(
													Column.getColumn("O365MgmtTaskUIInputDetails","TASK_EXECUTION_ID"),taskExecutionId,QueryConstants.EQUAL)
													.and(Column.getColumn("O365MgmtTaskUIInputDetails","PARM_DISPLAY_NAME"),null,QueryConstants.NOT_EQUAL)
													.and(Column.getColumn("O365MgmtTaskUIInputDetails","DATA_TYPE"),"PASSWORD",QueryConstants.NOT_EQUAL));
			if(!uiInputs.isEmpty()){
				Iterator rows = uiInputs.getRows("O365MgmtTaskUIInputDetails");
				while(rows.hasNext()){
					Row row= (Row) rows.next();
					JSONObject parm = new JSONObject();
					parm.put("PARM_DISPLAY_NAME", row.get("PARM_DISPLAY_NAME"));
					// PARM_VALUE holds the user-facing form produced for the parameter's data type
					// and component, while UNMODIFIED_PARM_VALUE keeps the stored database string.
					parm.put("PARM_VALUE",UIDataHandler.getDisplayValueForDBValue((String)row.get("DATA_TYPE"),(String)row.get("PARM_VALUE"),userId,(Long)row.get("COMPONENT_ID")));
					parm.put("UNMODIFIED_PARM_VALUE",row.get("PARM_VALUE"));
					parm.put("COMPONENT_NAME",row.get("COMPONENT_NAME"));
					parm.put("DATA_TYPE",row.get("DATA_TYPE"));
					result.add(parm);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Both USER_ID and TASK_EXECUTION_ID are required, because getLong throws a JSONException when
	 * either is absent. Any failure is printed and rethrown to the caller.
	 */
	public static JSONObject getProcessedRows(JSONObject request) throws Exception {
		long userId = request.getLong("USER_ID");
		long taskExecutionId = request.getLong("TASK_EXECUTION_ID");
		try{
			JSONObject taskExecutionDetails=TaskUtils.getTaskExecutionDetail(taskExecutionId);
			long accountId = taskExecutionDetails.getLong("O365_ACCOUNT_ID");
			ArrayList<JSONObject> uiInputs = getUIInputs(taskExecutionId,accountId,userId);
			JSONObject object = CSVInputHandler.getCSVTableForExecution(request, uiInputs);
			// getUIInputs adds the account entry before reading the database, so the list is empty
			// only when the account lookup itself failed.
			if(!uiInputs.isEmpty()){
				object.put("UI_ELEMENTS", new JSONArray(uiInputs));
			}
			return object;
		}
		catch (Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Groups this execution's rows by (STATUS, OBJECT_NAME) and then folds the groups per
	 * translated status label. COUNT is the number of distinct object names under a status, not
	 * COUNT_COLUMN. For example, the groups (SUCCESS,a), (SUCCESS,b) and (FAILED,c) give
	 * [{STATUS:tr(SUCCESS), OBJECTS:[a,b], COUNT:2}, {STATUS:tr(FAILED), OBJECTS:[c], COUNT:1}]
	 * under ERRORS. Errors are printed, and the partly filled result is returned.
	 */
	public static JSONObject getExecutionSummaryByStatus(Long execId){
		DataSet ds=null;
		Connection con = null;
		JSONObject result = new JSONObject();
		JSONArray details = new JSONArray();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));
			sq.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs","STATUS"));
			sq.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"));
			Column countColumn = new Column(null,"*").count();
			countColumn.setColumnAlias("COUNT_COLUMN");
			sq.addSelectColumn(countColumn);
			sq.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs","TASK_EXECUTION_ID"),execId,QueryConstants.EQUAL));
			List<Column> columns=new ArrayList<>();
			columns.add(Column.getColumn("O365MgmtTaskInputVsObjs", "STATUS"));
			columns.add(Column.getColumn("O365MgmtTaskInputVsObjs", "OBJECT_NAME"));
			GroupByClause gr= new GroupByClause(columns);
			sq.setGroupByClause(gr);
			RelationalAPI relApi=RelationalAPI.getInstance();
			con=relApi.getConnection();
			ds = relApi.executeQuery(sq,con);
			JSONObject status = new JSONObject();
			// Maps each translated status label to its position in details, while i is the next
			// free position. Two raw statuses that translate to the same label therefore merge
			// into one entry.
			JSONObject indx = new JSONObject();
			int i=0;
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			while(ds.next()){
				String o= ds.getAsString("STATUS");
				// The raw STATUS value is used as a resource-bundle key, and the translated text
				// becomes the grouping key.
				o=rb.getString(o);
				if(indx.has(o)){
					int in = indx.getInt(o);
					JSONObject s= (JSONObject) details.get(in);
					JSONArray objects = s.getJSONArray("OBJECTS");
					objects.put(ds.getValue("OBJECT_NAME"));
					Long c=s.getLong("COUNT") + 1;
					s.put("COUNT",c);

				}
				else
				{
					JSONObject s=new JSONObject();
					JSONArray objects = new JSONArray();
					objects.put(ds.getValue("OBJECT_NAME"));
					s.put("OBJECTS",objects);
					s.put("COUNT",1);
					s.put("STATUS",o);
					details.put(i,s);
					indx.put(o,i);
					i++;
				}
			}
			result.put("ERRORS",details);
			result.put("STATUS",status);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally {
			// Runs on both success and failure, so the connection and data set are released even
			// when the loop throws.
			DBUtil.safeClose(con,ds);
		}
		return result;
	}


	/**
	 * A missing TASK_EXECUTION_ID or USER_ID falls back to 1, and a missing FILE_FORMAT falls back
	 * to ".pdf". The execution must exist, because its TASK_ID and O365_ACCOUNT_ID are read with
	 * getLong.
	 */
	public static void exportRows(JSONObject exportDetails,HttpServletResponse response) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		Long taskExecutionId = exportDetails.optLong("TASK_EXECUTION_ID", 1L);
		Long userId = exportDetails.optLong("USER_ID", 1L);
		String fileFormat = exportDetails.optString("FILE_FORMAT", ".pdf");
		JSONObject taskExecutionDetails = TaskUtils.getTaskExecutionDetail(taskExecutionId);
		JSONObject taskDetails = TaskUtils.getTask(taskExecutionDetails.getLong("TASK_ID"));
		String generationTime = TimeZoneHandler.getCurrentTime(userId);
		Long accountId = taskExecutionDetails.getLong("O365_ACCOUNT_ID");
		// The title is the translated TASK_TITLE key. The description is CUSTOM_DESC when the task
		// has one, otherwise the translated TASK_DESC key. The file name is TASK_NAME, an
		// underscore and the current epoch milliseconds, which keeps repeated exports of the same
		// task apart.
		ReportExporter.ExportConfig config = new ReportExporter.ExportConfig(rb.getString(taskDetails.getString("TASK_TITLE")), userId, accountId)
				.setLogoPath(JRDesignUtil.getLogoPath(userId))
				.addHeaderProperty(rb.getString("o365.common.text.description"), taskDetails.has("CUSTOM_DESC") ? taskDetails.getString("CUSTOM_DESC") : rb.getString(taskDetails.getString("TASK_DESC")))
				.addHeaderProperty(rb.getString("o365.common.text.generation_time"), generationTime)
				.setExportType(fileFormat)
				.setExportType(fileFormat)
				.setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, taskDetails.getString("TASK_NAME") + "_" + System.currentTimeMillis())
				.setUserId(userId);
		config.print = exportDetails.optBoolean("IS_PRINT");
		List<ReportExporter.ExportColumn> exportColumns = new ArrayList<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtTaskInputVsObjs"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtTaskInputVsObjs","TASK_EXECUTION_ID"), taskExecutionId, QueryConstants.EQUAL));
		JSONArray columnsToDisplay = new JSONArray();
		// Rows come out ordered by STATUS, so objects with the same result sit together in the
		// report.
		selectQuery.addSortColumn(new SortColumn("O365MgmtTaskInputVsObjs","STATUS",true));
		selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs","OBJECT_GENERATION_ID"));
		selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs","HAS_ERROR"));
		JSONObject operationDetail = TaskUtils.getOperationDetailsForTask(taskExecutionDetails.getLong("TASK_ID"));
		ArrayList<JSONObject> uiInputs = getUIInputs(taskExecutionId,taskExecutionDetails.getLong("O365_ACCOUNT_ID"),userId);
		// Each UI input adds one header line, in list order, after the description and
		// generation-time lines.
		for (int i = 0; i < uiInputs.size(); i++) {
			JSONObject uiInput = uiInputs.get(i);
			processUIInputsForExport(config,uiInput,rb);
		}
		// When the execution recorded DATA_COLUMNS, a JSON string of {TABLE, COLUMN} objects, only
		// those columns are exported, in that order. Otherwise every column from the operation's
		// display-name map is exported, in the map's iteration order.
		if (taskExecutionDetails.has("DATA_COLUMNS") && taskExecutionDetails.get("DATA_COLUMNS") != null) {
			ArrayList<Long> operationIDs = new ArrayList<>();
			Join objectDetailsJoin = new Join("O365MgmtTaskInputVsObjs", operationDetail.getString("DATA_TABLE_NAME"), new String[]{"OBJECT_GENERATION_ID"}, new String[]{"OBJECT_GENERATION_ID"}, 2);
			selectQuery.addJoin(objectDetailsJoin);
			operationIDs.add(operationDetail.getLong("OPERATION_ID"));
			HashMap<String,String> attribsColMap = TaskUtils.getDataTableColDisplayNameMap(operationIDs.toArray(new Long[operationIDs.size()]));
			JSONArray selectColumns = new JSONArray(taskExecutionDetails.getString("DATA_COLUMNS")); //No I18N
			for (int i = 0; i < selectColumns.length() ; i++){
				JSONObject selectColumn = selectColumns.getJSONObject(i);
				// Each column is aliased to its own COLUMN name, so the data provider can later
				// find it with dataSet.indexOf(columnName).
				selectQuery.addSelectColumn(Column.getColumn(selectColumn.getString("TABLE"), selectColumn.getString("COLUMN"), selectColumn.getString("COLUMN")));
				columnsToDisplay.put(attribsColMap.get(selectColumn.getString("COLUMN")));
				// The ExportColumn index is the current list size, so each column's index equals
				// its position in exportColumns and in the vals array built later.
				exportColumns.add(new ReportExporter.ExportColumn(selectColumn.getString("COLUMN"), rb.getString(attribsColMap.get(selectColumn.getString("COLUMN"))), exportColumns.size()));
			}
		}
		else {
			Join objectDetailsJoin = new Join("O365MgmtTaskInputVsObjs", operationDetail.getString("DATA_TABLE_NAME"), new String[]{"OBJECT_GENERATION_ID"}, new String[]{"OBJECT_GENERATION_ID"}, 2);
			selectQuery.addJoin(objectDetailsJoin);
			HashMap<String,String> attribsColMap = TaskUtils.getDataTableColDisplayNameMap(new Long[]{operationDetail.getLong("OPERATION_ID")});
			for (Map.Entry<String, String> attribCol : attribsColMap.entrySet()) {
				selectQuery.addSelectColumn(Column.getColumn(operationDetail.getString("DATA_TABLE_NAME"), attribCol.getKey(), attribCol.getKey()));
				columnsToDisplay.put(attribCol.getValue());
				exportColumns.add(new ReportExporter.ExportColumn(attribCol.getKey(), rb.getString(attribCol.getValue()), exportColumns.size()));
			}
		}
		// STATUS is always the last column, labelled with the literal "Status". Its values are
		// translated in handleValue.
		selectQuery.addSelectColumn(Column.getColumn("O365MgmtTaskInputVsObjs","STATUS"));
		columnsToDisplay.put("Status");
		exportColumns.add(new ReportExporter.ExportColumn("STATUS", "Status", exportColumns.size()));
		// The query runs only when the exporter calls onStart. Each result row becomes an Object[]
		// in exportColumns order and is pushed with onNext, and onComplete follows the last row.
		// The connection and data set live in the anonymous object's fields so that both onStart
		// and onException can close them.
		config.dataProvider = new ExportInterface.DataProvider() {
			RelationalAPI relationalAPI = null;
			Connection connection = null;
			DataSet dataSet = null;
			@Override
			public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
				relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(selectQuery,connection);
				while (dataSet.next()) {
					Object[] vals = new Object[exportColumns.size()];
					for (int i = 0; i < exportColumns.size(); i++) {
						ReportExporter.ExportColumn exportColumn = exportColumns.get(i);
						vals[i] = dataSet.getValue(dataSet.indexOf(exportColumn.columnName));
					}
					exportConfig.getReportExporter().onNext(vals);
				}
				exportConfig.getReportExporter().onComplete();
				// This point is reached only after onComplete returns. If anything throws earlier,
				// the resources are closed in onException instead.
				DBUtil.safeClose(connection, dataSet);
			}

			@Override
			public void onException(Exception e) {
				e.printStackTrace();
				DBUtil.safeClose(connection, dataSet);
			}
		};
		config.dataHandler = new ExportInterface.DataHandler() {
			@Override
			public String handleValue(String columnName, String columnDisplayName, Object value, ReportExporter.ExportConfig exportConfig) {
				if (value == null) {
					return "-";
				}
				else if (columnName.equals("STATUS")) {
					return rb.getString((String)value);
				}
				return value.toString();
			}
		};
		config.exportColumns = exportColumns;
		// With MAIL_SETTINGS present, the report is built and mailed through export(). Otherwise
		// it is written to the HTTP response. DESCRIPTION becomes MESSAGE, TO_MAIL becomes
		// TO_ADDRESSES, and a missing MAIL_PRIORITY is passed to getMailPriority as 0.
		if (exportDetails.has("MAIL_SETTINGS")) {
			JSONObject mailSettings = exportDetails.getJSONObject("MAIL_SETTINGS");
			config.setMailSettings(new JSONArray().put(new JSONObject().put("SUBJECT", mailSettings.getString("SUBJECT")).put("MESSAGE", mailSettings.getString("DESCRIPTION")).put("TO_ADDRESSES", mailSettings.getString("TO_MAIL")).put("PRIORITY", ReportExporter.ExportConfig.getMailPriority(mailSettings.optInt("MAIL_PRIORITY")))));
			config.export();
		}
		else {
			config.export(response);
		}
	}

	/**
	 * PARM_DISPLAY_NAME is used as a bundle key for the header label. Only the O365_LICENSES type
	 * gets special formatting, and every other input uses its PARM_VALUE string as is.
	 */
	private static void processUIInputsForExport(ReportExporter.ExportConfig config,JSONObject uiInput,ADSResourceBundle rb) throws JSONException {
		if(ObjectType.isValidEnum(uiInput.optString("DATA_TYPE"))){
			try {
				switch (ObjectType.valueOf(uiInput.getString("DATA_TYPE"))){
					case O365_LICENSES:
						// Builds "SKU (service,service)" for each checked license, joined by " ,".
						// For example, A with services x and y checked, then B with z checked,
						// gives "A (x,y,) ,B (z,)", and the replace below turns this into "A (x,y)
						// ,B (z)". A license with no checked services gives "A ()".
						StringBuilder builder = new StringBuilder();
						JSONArray licenses = new JSONArray(uiInput.getString("PARM_VALUE"));
						for(int i=0;i<licenses.length();i++){
							JSONObject license = licenses.getJSONObject(i);
							if(license.optBoolean("IS_CHECKED")){
								builder.append(rb.getString(DataHandler.getDispNameForAccountSKU(license.getString("SERVER_VALUE"))));
								JSONArray services = licenses.getJSONObject(i).getJSONArray("SERVICES");
								builder.append(" ").append("(");
								for(int i1=0;i1<services.length();i1++){
									if(services.getJSONObject(i1).optBoolean("IS_CHECKED"))
										builder.append(services.getJSONObject(i1).get("CLIENT_VALUE")).append(",");
								}
								builder.append(")");
								if(i<licenses.length()-1)
									builder.append(" ,");
							}
						}
						config.addHeaderProperty(rb.getString(uiInput.getString("PARM_DISPLAY_NAME")),builder.toString().replace(",)",")"));
						break;
					default:
						config.addHeaderProperty(rb.getString(uiInput.getString("PARM_DISPLAY_NAME")),uiInput.getString("PARM_VALUE"));
						break;
				}
			}
			catch (JSONException e){
				e.printStackTrace();
				config.addHeaderProperty(rb.getString(uiInput.getString("PARM_DISPLAY_NAME")),uiInput.getString("PARM_VALUE"));
			}
		}
		else{
			config.addHeaderProperty(rb.getString(uiInput.getString("PARM_DISPLAY_NAME")),uiInput.getString("PARM_VALUE"));
		}
	}
	}
