/*
 * Shared names for the management persistence tables and columns, plus one static helper that
 * lists the data tables used by UI template components. Classes such as ManagementTaskHandler
 * implement the interface so they can use these names without a prefix. Several column names also
 * serve as JSON keys. ManagementTaskHandler puts O365_ACCOUNT_ID, USER_ID and TASK_EXECUTION_ID
 * into the task JSON, and ManagementTask reads them back with matching literal strings. Changing
 * one of these values therefore has to be matched in both places.
 */
package com.calvodex.o365.server.management;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every field here is implicitly public, static and final because it is declared in an interface,
 * so implementing a class adds no instance state.
 */
public interface DBConstants {
    /**
     * Table names, used with Column.getColumn and DataAccess lookups.
     */
    public static final String O365_CMDLETS = "O365Cmdlets";
    public static final String O365_ATTRIBUTES = "O365AttributeDetails";
    public static final String O365_MGMT_OPERATIONS = "O365MgmtOperations";   /*No I18N*/
    public static final String O365_MGMT_OPS_VS_INPUT_ATTRIBS = "O365MgmtOpsVsInputParams";/*No I18N*/
    public static final String O365_MGMT_OPS_VS_OUTPUT_ATTRIBS = "O365MgmtOpsVsOutputAttribs";
    public static final String O365_MGMT_OPS_VS_CMDLETS = "O365MgmtOpsVsCmdlets"; /*No I18N*/
    public static final String O365_MGMT_TASKS = "O365MgmtTasks";          /*No I18N*/
    public static final String O365_MGMT_TASKS_VS_OPERATIONS = "O365MgmtTasksVsOperations"; /*No I18N*/
    public static final String O365_MGMT_TASKS_VS_DEPENDANT_REPORT = "O365MgmtTasksVsDependantReport"; /*No I18N*/
    public static final String O365_MGMT_PANEL_MENUS = "O365MgmtLHSPanelMenus";             /*No I18N*/
    public static final String O365_REPORT_COL_VS_ATTRIB_MAPPING = "O365ReportColVsAttribMapping"; /*No I18N*/
    public static final String O365_TASK_EXECUTION_DETAILS = "O365TaskExecutionDetails";     /*No I18N*/
    public static final String O365_MGMT_TASK_UI_INPUT_DETAILS  = "O365MgmtTaskUIInputDetails";/*No I18N*/
    public static final String O365_MGMT_TASK_INPUT_VS_OBJS  = "O365MgmtTaskInputVsObjs";      /*No I18N*/
    public static final String O365_REPORT_COLUMN_DETAILS = "O365ReportColumnDetails";         /*No I18N*/
    public static final String O365_PARAMETERS = "O365Parameters"; /*No I18N*/
    /*******%common properties for all modification ops*****/
    public static final String O365_MGMT_USER_MODIFICATION = "O365MgmtUserModification";/*No I18N*/
    public static final String O365_MGMT_MAILBOX_MODIFICATION = "O365MgmtMailboxModification"; /*No I18N*/
    public static final String O365_MGMT_CONTACTS_MODIFICATION = "O365MgmtContactsModification"; /*No I18N*/
    public static final String O365_MGMT_PUBLIC_FOLDER_MODIFICATION = "O365MgmtFolderModification";/*No I18N*/
    public static final String O365_MGMT_GROUP_MODIFICATION = "O365MgmtGroupModification";  /*No I18N*/
    /**
     * Column names shared by several tables. Some are also used as keys in task JSON objects.
     */
    public static final String TASK_EXECUTION_ID = "TASK_EXECUTION_ID";
    public static final String TASK_ID = "TASK_ID";
    public static final String USER_ID = "USER_ID";
    public static final String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";
    public static final String GENERATION_TIME = "GENERATION_TIME";
    public static final String STATUS_CODE = "STATUS_CODE";
    public static final String STATUS_MSG = "STATUS_MSG";
    public static final String DATA_TABLE_NAME = "DATA_TABLE_NAME";
    public static final String OBJECT_GENERATION_ID = "OBJECT_GENERATION_ID";
    public static final String IS_PROCESSED = "IS_PROCESSED" ;
    public static final String ERROR = "ERROR";
    public static final String OBJECT_NAME = "OBJECT_NAME";
    public static final String PARM_NAME = "PARM_NAME";
    public static final String PARM_VALUE = "PARM_VALUE";
    public static final String PARM_DISPLAY_NAME = "PARM_DISPLAY_NAME";
    public static final String TASK_NAME = "TASK_NAME";
    public static final String OPERATION_ID = "OPERATION_ID";
    public static final String PRIORITY = "PRIORITY";
    public static final String IS_SELECTED = "IS_SELECTED";

    /**
     * Tables where template components keep their values: the distinct non-null DATA_TABLE_NAME
     * of ADSUIComponents. A failed read is logged and gives an empty list.
     */
    public static List<String> getTemplateTables() {
        List<String> tables = new ArrayList<String>();
        // The source table is named by a literal here rather than by one of the constants above.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUIComponents"));
        selectQuery.addSelectColumn(Column.getColumn("ADSUIComponents", DATA_TABLE_NAME));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSUIComponents", DATA_TABLE_NAME), null, QueryConstants.NOT_EQUAL));
        // Distinct, so a table shared by many components is listed once.
        selectQuery.setDistinct(true);
        // Declared before the try so the finally block can release whatever was opened before a
        // failure.
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                // Rows are added in whatever order the database returns, because no sort column is
                // set.
                tables.add(dataSet.getAsString(DATA_TABLE_NAME));
            }
        } catch (Exception e) {
            Logger.getLogger("O365Logger").log(Level.SEVERE, "DBConstants -> getTemplateTables()", e);
        } finally {
            // Runs on both success and failure, so the connection is not held after this method
            // returns.
            DBUtil.safeClose(connection, dataSet);
        }
        // If an exception is thrown partway through the loop, the tables read before it stay in
        // the returned list.
        return tables;
    }
}
