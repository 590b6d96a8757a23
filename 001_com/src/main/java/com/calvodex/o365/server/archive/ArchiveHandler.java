/*
 * Moves aged audit rows out of archive tables into password-protected zip files, and loads them
 * back into restore tables on demand. archiveTablesToFile loads enabled archive configurations
 * together with their profile settings. For each profile it builds criteria for matching
 * operations older than a day threshold for one account, copies the matching rows to a CSV in a
 * timestamped temp folder, adds that CSV to the configured zip, and deletes the rows once the file
 * record is updated. restoreFromFiles and restoreFileToTable extract a named CSV from the zip and
 * bulk-load it into a new restore meta table; dropRestoredFile drops that table again. The SYNC
 * lock guards the single-run archive flag and the shared fileIds set, so two restore or drop calls
 * cannot work on the same file id at once.
 */
package com.calvodex.o365.server.archive;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.alert.AlertListener;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.common.ZipUtil;
import com.calvodex.o365.server.db.DBMetaDataHandler;
import com.calvodex.o365.server.db.DBQuery;
import com.calvodex.o365.server.db.DBQueryBuilder;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.core.ZipFile;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class ArchiveHandler
{
    /**
     * Holds one row per archived CSV; the restore methods look rows up by account and file name,
     * or by ARCHIVED_FILE_ID.
     */
    public static final String ARCHIVE_FILE_TABLE = "O365ArchivedFiles";
    /**
     * Monitor taken around the check-then-set of the archive flag and around each contains, add
     * and remove on fileIds in this class.
     */
    private static final Object SYNC = new Object();

    /**
     * Ids of archived files that a restore or drop call is currently working on. While an id is in
     * this set, a second restore or drop of that file returns without doing any work. The field is
     * public and static, so code outside this class can also reach it.
     */
    public static volatile HashSet<Long> fileIds = new HashSet<Long>();
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * True from the moment one archiveTablesToFile call claims it until that call finishes. A
     * concurrent call that sees true returns at once.
     */
    private static boolean isArchiveToFileInProgress = false;
    /**
     * Volatile so that the double-checked test in getInstance only ever sees a fully constructed
     * object.
     */
    private static volatile ArchiveHandler instance = null;

    /**
     * The outer null test skips locking once the instance exists. The inner test, under the class
     * lock, stops two threads that both saw null from creating two instances.
     */
    public static ArchiveHandler getInstance()
    {
        if (instance == null)
        {
            synchronized (ArchiveHandler.class)
            {
                if (instance == null)
                {
                    instance = new ArchiveHandler();
                }
            }
        }
        return instance;
    }

    /**
     * A null archiveConfigId archives every enabled configuration; a non-null id limits the load
     * to that one configuration. If another run holds the flag, the call returns with no effect.
     * Otherwise any failure becomes a message key, which is thrown as an Exception only after the
     * flag is released.
     */
    public void archiveTablesToFile(Long archiveConfigId) throws Exception
    {
        // Holds a resource key: set when a CSV cannot be copied or zipped, and replaced by the
        // catch blocks on an exception.
        String error = null;
        File tempFolder = null;
        // The check and the set share one lock, so two callers cannot both see false and both
        // start archiving.
        synchronized (SYNC)
        {
            if (isArchiveToFileInProgress)
            {
                return;
            }
            else
            {
                isArchiveToFileInProgress = true;
            }
        }
        try
        {
            DataArchiver inst = DataArchiver.getInstance();
            // Polls every 5 seconds with no timeout. The call blocks for as long as any one of
            // these four conditions stays true.
            while (inst.isDataArchiveInProgress() || ArchiveUtil.isMigratingData || NativeExecutionQueue.isQueueRunning || AlertListener.isAlertRunning)
            {
                Thread.sleep(5000);
            }
            DBQueryBuilder dbQueryBuilder = DBUtil.getQueryBuilder();
            //to get all tables participating in this relation
            List<String> tables = new ArrayList<String>();
            tables.add("O365ProfileArchiveSettings");
            tables.add("O365ArchiveConfiguration");
            tables.add("O365AccountConfiguration");
            tables.add("O365ProfileDetails");
            tables.add("O365ProfileVsTables");
            tables.add("O365ProfileVsColumns");
            tables.add("O365ProfileColumnDetails");
            tables.add("O365ProfileCriteriaMap");
            tables.add("O365AuditVsActions");
            tables.add("O365Parameters");
            tables.add("O365ParameterValues");
            // Only profiles with archiving enabled and criteria-map rows of type 1 are loaded;
            // when archiveConfigId is given, only that configuration's rows are loaded.
            Criteria criteria = new Criteria(Column.getColumn("O365ProfileArchiveSettings", "PROFILE_ARCHIVE_ENABLED"), true, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ProfileCriteriaMap", "CRITERIA_TYPE"), 1L, 0));
            if(archiveConfigId != null)
            {
            	 criteria = criteria.and(new Criteria(Column.getColumn("O365ArchiveConfiguration", "ARCHIVE_CONFIG_ID"), archiveConfigId, 0));
            }
            // A single fetch loads every listed table for the matching rows. The later getRow and
            // getRows calls search this in-memory DataObject rather than querying again.
            DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, criteria);
            if (!dataObject.isEmpty())
            {
            	// Disabled configurations are still in dataObject but are skipped here, so their
            	// LAST_ARCHIVE columns stay unchanged.
            	Criteria configCrit = new Criteria(Column.getColumn("O365ArchiveConfiguration", "ARCHIVE_ENABLED"), true, 0);
                Iterator<Row> configs = dataObject.getRows("O365ArchiveConfiguration", configCrit);
                while(configs.hasNext())
                {
                	Row archiveConfigRow = configs.next();
                	// The parameter variable is reused: from here on it holds the current
                	// configuration's id, which getArchiveFileId and updateFileName receive.
                	archiveConfigId = (Long) archiveConfigRow.get("ARCHIVE_CONFIG_ID");
                	Long accountId = (Long) archiveConfigRow.get("O365_ACCOUNT_ID");
                	 String password = (String) archiveConfigRow.get("ARCHIVE_PASSWORD");
                	 String orgfolderpath = (String) archiveConfigRow.get("ARCHIVE_TO_DIRECTORY");
                	 // The zip sits directly in the archive directory, while each CSV is first
                	 // written to the temp subfolder built below.
                	 String zipFile = archiveConfigRow.get("ARCHIVE_ZIP_FILE_NAME")+".zip";
                	 // The temp folder is the archive directory plus the current millisecond
                	 // count, for example "<dir>/<millis>", giving each configuration in the run
                	 // its own folder.
                	 String folderpath = orgfolderpath + File.separator + System.currentTimeMillis();
                     tempFolder = new File(folderpath);
                     // forceMkdir also creates missing parents. If the folder cannot be made it
                     // throws an IOException, which the catch below maps to the permission error
                     // key.
                     FileUtils.forceMkdir(tempFolder);
                     Iterator<Row> rows = dataObject.getRows("O365ProfileArchiveSettings", new Criteria(Column.getColumn("O365ProfileArchiveSettings", "ARCHIVE_CONFIG_ID"), archiveConfigId, 0));
                     while(rows.hasNext())
                     {
                         Row r = rows.next();
                        
                         Long profileId = (Long) r.get("PROFILE_ID");
                         Long profileArchiveConfigId = (Long) r.get("PROFILE_ARCHIVE_CONFIG_ID");
                         // getRow returns the first matching row. The profile's criteria-map row
                         // points at a column detail whose TABLE_NAME is the source table and
                         // whose COLUMN_NAME is the operation column.
                         Row crit = dataObject.getRow("O365ProfileCriteriaMap", new Criteria(Column.getColumn("O365ProfileCriteriaMap", "PROFILE_ID"), r.get("PROFILE_ID"), 0));
                         Row columnRow = dataObject.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), crit.get("COLUMN_ID"), 0));
                         String table = (String) columnRow.get("TABLE_NAME");
                         Long days = (Long) r.get("ARCHIVE_DAYS_THRESHOLD");
                         // Cutoff time in milliseconds. For example, days = 30 gives 30 *
                         // 86,400,000 = 2,592,000,000 ms before now. Because days is a Long, the
                         // product is computed in long arithmetic.
                         Long daysInMillis = System.currentTimeMillis() - (days * 24 * 60 * 60 * 1000);
                         // Archive meta tables that belong to the source table; each one is
                         // filtered, exported and purged separately below.
                         ArrayList<String> archivedTables = DBMetaDataHandler.getInstance().getMetaTableNames(table, null, null, DBMetaDataHandler.MetaTable.archive);
                         String operation = (String) columnRow.get("COLUMN_NAME");
                         //get event column
                         Criteria criteria1 = new Criteria(Column.getColumn("O365ProfileVsColumns", "EVENT_DATE_COLUMN"), true, 0);
                         criteria1 = criteria1.and(new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileId, 0));
                         // The column flagged EVENT_DATE_COLUMN is the profile's date column. Its
                         // name is compared with the cutoff in each archive table and passed on to
                         // getArchiveFileId.
                         crit = dataObject.getRow("O365ProfileVsColumns", criteria1);
                         columnRow = dataObject.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), crit.get("COLUMN_ID"), 0));
                         String eventColumn = (String) columnRow.get("COLUMN_NAME");
                        
                         // Selects the profile's columns from the source table, each aliased
                         // "table/column". It is used only to get the count checked against 1000.
                         SelectQuery selectUnion = new SelectQueryImpl(Table.getTable(table, table));
                         Column c;
                         
                         Iterator<Row> columns = dataObject.getRows("O365ProfileVsColumns", new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileId, 0));
                         while(columns.hasNext())
                         {
                        	 Row columnObj = dataObject.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), columns.next().get("COLUMN_ID"), 0));
                        	 String col = (String)columnObj.get("COLUMN_NAME");
                        	 String tab = (String)columnObj.get("TABLE_NAME");
                        	 // Columns of type 4 go through the MAX_VARCHAR function, typed 12,
                        	 // which is java.sql.Types.VARCHAR. They keep the same alias as plain
                        	 // columns.
                        	 if(Objects.equals(4l, columnObj.get("COLUMN_TYPE")))
                        	 {
                        		 Function column = Column.createFunction("MAX_VARCHAR", new Object[]{Column.getColumn(tab, col, tab+"/"+col)});
                        		 column.setType(12);
                                 column.setColumnAlias(tab+"/"+col);
                                 selectUnion.addSelectColumn(column);
                        	 }
                        	 else
                        	 {
                        		 c = Column.getColumn(tab, col, tab+"/"+col);
                        		 selectUnion.addSelectColumn(c);
                        	 }
                         }
                        DBQuery dbQuery = new DBQuery(selectUnion);
                        // Archive tables are processed only when the DBQuery count is above 1000;
                        // at exactly 1000 this profile is skipped for this run.
                        if(dbQuery.getCount() > 1000)
                        {
	                         for (String archiveTable : archivedTables)
	                         {
	                             TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(archiveTable);
	                             // Archive table names that have no table definition are skipped.
	                             if (tableDefinition != null)
	                             {
	                                 Column operationCol = Column.getColumn(archiveTable, operation);
	                                 Criteria operationsCrit = null;
	                                 // Each audit action of the profile adds one OR branch on the
	                                 // operation column. The comparator passed is 12, or 0 when
	                                 // the value's VALUE_TYPE is 2.
	                                 Iterator<Row> it = dataObject.getRows("O365AuditVsActions", new Criteria(Column.getColumn("O365AuditVsActions", "PROFILE_ID"), r.get("PROFILE_ID"), 0));
	                                 while (it.hasNext())
	                                 {
	                                     Row auditParam = it.next();
	                                     Row param = dataObject.getRow("O365ParameterValues", new Criteria(Column.getColumn("O365ParameterValues", "PARAMETER_VALUE_ID"), auditParam.get("PARAMETER_VALUE_ID"), 0));
	
	                                     int queryConst = 12;
	                                     if (param.get("VALUE_TYPE").equals(2L))
	                                     {
	                                         queryConst = 0;
	                                     }
	                                     if (operationsCrit == null)
	                                     {
	                                         operationsCrit = new Criteria(operationCol, param.get("PARAMETER_VALUE"), queryConst);
	                                     }
	                                     else
	                                     {
	                                         operationsCrit = operationsCrit.or(new Criteria(operationCol, param.get("PARAMETER_VALUE"), queryConst));
	                                     }
	                                 }
	                                 // Criteria.and wraps the whole OR chain, so the result reads
	                                 // (action1 OR action2 ...) AND the date condition against the
	                                 // cutoff AND the account. These same criteria are used to
	                                 // select, to record and to delete the rows.
	                                 operationsCrit = operationsCrit.and(new Criteria(Column.getColumn(archiveTable, eventColumn), new Timestamp(daysInMillis), 6));
	                                 operationsCrit = operationsCrit.and(new Criteria(Column.getColumn(archiveTable, "O365_ACCOUNT_ID"), accountId, 0));
	
	                                 SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(archiveTable, archiveTable));
	
	                                 // The Row is built only to get the source table's column
	                                 // names. The archive table is selected with those names, so
	                                 // the CSV column order follows the source table.
	                                 Row archiveRow = new Row(table);
	                                 for (String col : archiveRow.getColumns())
	                                 {
	                                	 c = Column.getColumn(archiveTable, col);
	                                     selectQuery.addSelectColumn(c);
	                                 }
	                                 selectQuery.setCriteria(operationsCrit);
	
	                                 // When the count is zero, nothing is created for this archive
	                                 // table: no file record, no CSV and no deletion.
	                                 int count = DBUtil.getQueryResultCount(selectQuery);
	                                 if (count > 0)
	                                 {
	                                    
	                                     //create or get file details table
	                                     Long fileId = ArchiveUtil.getArchiveFileId(archiveConfigId, orgfolderpath, table, archiveTable, profileId, count, accountId, zipFile, password,profileArchiveConfigId, eventColumn, operationsCrit);
	                                     
	                                     // For example, archive table "AuditArc1", profile 5 and
	                                     // file id 42 give "AuditArc1_5_42.csv".
	                                     String fileName = archiveTable + "_" + profileId + "_" + fileId + ".csv";

	                                     logger.log(Level.INFO, "Moving data to " + fileName);
	                                     String path = folderpath + File.separator + fileName;

	                                     // The query is turned into SQL text so that
	                                     // copySelectToFile can write its result set straight to
	                                     // the CSV path.
	                                     String query = RelationalAPI.getInstance().getSelectSQL(selectQuery);
	                                     boolean isSuccess = dbQueryBuilder.copySelectToFile(query, path, null, null, null);
	                                     boolean isAddedToZip = false;
	                                     if (isSuccess)
	                                     {
	                                         File dat = new File(path);
	                                         ArrayList files = new ArrayList<File>();
	                                         files.add(dat);
	                                         File zFile = new File(orgfolderpath + File.separator + zipFile);
	                                         // Adds the one CSV to the configuration's zip,
	                                         // protected with the configured password.
	                                         ZipUtil.makeZip(zFile, files, password);
	                                         isAddedToZip = ArchiveUtil.updateFileName(fileName, fileId, archiveConfigId, orgfolderpath, table, archiveTable, profileId, count, accountId, zipFile, password,profileArchiveConfigId);
	                                         logger.log(Level.INFO, fileName + " added to zip " + orgfolderpath + File.separator + zipFile + " " + isAddedToZip);
	                                     }
	                                     else
	                                     {
	                                         logger.log(Level.INFO, "Failed copy to " + fileName);
	                                     }
	                                     // Rows leave the archive table only when both the copy
	                                     // and the file-name update succeeded. Otherwise the file
	                                     // record is removed, the failure key is kept, and the
	                                     // loop moves on to the next archive table with the data
	                                     // still in place.
	                                     if (isAddedToZip && isSuccess)
	                                     {
	                                         // Deletes exactly the rows matched by the criteria
	                                         // that selected the CSV contents.
	                                         CommonUtil.getPersistenceLite().delete(operationsCrit);
	                                     }
	                                     else
	                                     {
	                                         ArchiveUtil.deleteArchiveFile(fileId);
	                                         logger.log(Level.INFO, "Deleted file Id " + fileId);
	                                         error = "o365.common.text.failure";
	                                     }
	                                 }
	                             }
	                         }
                        }
                     }
                    
                     // The temp folder is removed after each configuration, so the exported data
                     // then exists only inside the zip.
                     FileUtils.deleteDirectory(tempFolder);
                     archiveConfigRow.set("LAST_ARCHIVE_TIME", new Timestamp(System.currentTimeMillis()));
                     // error is not reset between configurations, so a failure in an earlier
                     // configuration of the same run also marks later ones with the failure key.
                     archiveConfigRow.set("LAST_ARCHIVE_STATUS", error != null ? error : "o365.common.text.success");
                     dataObject.updateRow(archiveConfigRow);
                }
                // One update writes every changed configuration row at the end. An exception
                // before this point means no LAST_ARCHIVE values are saved.
                CommonUtil.getPersistenceLite().update(dataObject);
            }
        }
        catch (FileNotFoundException io)
        {
            // FileNotFoundException must be caught before its superclass IOException for Java to
            // compile. Both map to the permission key and replace any earlier failure key.
            io.printStackTrace();
            error = "o365.archive.permission_error";
        }
        catch (IOException io)
        {
            io.printStackTrace();
            error = "o365.archive.permission_error";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            error = "o365.archive.archive_error";
        }
        finally
        {
            // no temp folder exists when nothing was archived
            if (tempFolder != null)
            {
                // deleteQuietly ignores errors. After an exception, this removes only the most
                // recently created temp folder.
                FileUtils.deleteQuietly(tempFolder);
            }
        }
        // The flag is released only after cleanup, so a new run cannot start while this run's
        // folder is still being removed.
        synchronized (SYNC)
        {
            isArchiveToFileInProgress = false;
        }
        if (error != null)
        {
            // The message of the thrown Exception is the resource key chosen above.
            throw new Exception(error);
        }
    }

    /**
     * Restores every file record that matches the account and file name into its own new restore
     * table. Exceptions are printed, not thrown, so the caller gets no failure signal.
     */
    public void restoreFromFiles(Long acountid, String archiveFile, String zipFile, String dir, String password, String dateColumn)
    {
        try
        {
            Criteria c = new Criteria(Column.getColumn(ARCHIVE_FILE_TABLE, "O365_ACCOUNT_ID"), acountid, 0);
            c = c.and(new Criteria(Column.getColumn(ARCHIVE_FILE_TABLE, "ARCHIVED_FILE_NAME"), archiveFile, 0));
            DataObject dataObject = CommonUtil.getPersistenceLite().get(ARCHIVE_FILE_TABLE, c);
            if (!dataObject.isEmpty())
            {
                Iterator<Row> rows = dataObject.getRows(ARCHIVE_FILE_TABLE);
                while (rows.hasNext())
                {
                    Row r = rows.next();
                    // Creates a fresh, empty restore meta table from the record's parent table and
                    // returns its name.
                    String table = DataArchiver.createEmptyMetaTable((String) r.get("ARCHIVED_FILE_PARENT_TABLE"), DBMetaDataHandler.MetaTable.restore);
                    String file = (String) r.get("ARCHIVED_FILE_NAME");
                    File file1 = new File(zipFile);
                    // zip4j needs the password set before extractFile can read an encrypted entry;
                    // the entry is written under dir.
                    ZipFile zip = new ZipFile(file1);
                    zip.setPassword(password);
                    zip.extractFile(file, dir);
                    Row row = new Row(table);
                    // The new meta table's own column list gives the column order used to load the
                    // CSV.
                    boolean isSuccess = DBUtil.getQueryBuilder().copyFileToTable(table, row.getColumns(), dir + File.separator + file, null, null, null);
                    if (isSuccess)
                    {
                        // The restore table is recorded only when the load succeeded; the range
                        // update and the row update below run either way.
                        r.set("ARCHIVED_FILE_RESTORED_TABLE", table);
                    }
                    // The extracted CSV is removed after each load, whatever the result.
                    FileUtils.deleteQuietly(new File(dir + File.separator + file));
                    DBMetaDataHandler.getInstance().updateArchivedTableRange(table, dateColumn);
                    dataObject.updateRow(r);
                }
            }
            // This runs even when no record matched, with the empty DataObject.
            CommonUtil.getPersistenceLite().update(dataObject);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The JSON must carry ARCHIVED_FILE_ID. On success it gains the restore table, a formatted
     * restore date, the restored flag and the status "Restored". IN_USE is true while the call
     * works and false afterwards. Any failure is thrown as an Exception whose message is a key or
     * a resolved text.
     */
    public void restoreFileToTable(JSONObject file) throws Exception
    {
    	String tempFile = null;
        String error = null;
        Long fileID = null;
        try
        {
            fileID = file.getLong("ARCHIVED_FILE_ID");
            // Claims the file id atomically. If another restore or drop already holds it, the call
            // marks IN_USE and returns without an error.
            synchronized (SYNC)
            {
                if (fileIds.contains(fileID))
                {
                    file.put("IN_USE", true);
                    return;
                }
                fileIds.add(fileID);
            }
            file.put("IN_USE", true);
            if (fileID == null)
            {
                error = "o365.archive.restore_error";
            }
            
            List<String> tables = new ArrayList<String>();
            tables.add("O365ArchiveConfiguration");
            tables.add("O365ProfileArchiveSettings");
            tables.add(ARCHIVE_FILE_TABLE);
            tables.add("O365ProfileArchivedFiles");
            List<String> profile = new ArrayList<String>();
            profile.add("O365ProfileDetails");
            profile.add("O365ProfileVsColumns");
            profile.add("O365ProfileColumnDetails");
            
            // A single criteria on the file id loads the file record together with its
            // configuration, profile setting and profile-file link rows.
            Criteria c = new Criteria(Column.getColumn(ARCHIVE_FILE_TABLE, "ARCHIVED_FILE_ID"), fileID, 0);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, c);
            
            if (!dataObject.isEmpty())
            {
                Row r = dataObject.getFirstRow(ARCHIVE_FILE_TABLE);
                Row archiveConfigRow = dataObject.getFirstRow("O365ArchiveConfiguration");
                Row profileArc = dataObject.getFirstRow("O365ProfileArchivedFiles");
                // The link row's PROFILE_ARCHIVE_CONFIG_ID leads to the profile setting, whose
                // PROFILE_ID drives the second fetch.
                Row profileRow = dataObject.getRow("O365ProfileArchiveSettings", new Criteria(Column.getColumn("O365ProfileArchiveSettings", "PROFILE_ARCHIVE_CONFIG_ID"), profileArc.get("PROFILE_ARCHIVE_CONFIG_ID"), 0));
                
                Criteria criteria = new Criteria(Column.getColumn("O365ProfileDetails", "PROFILE_ID"), profileRow.get("PROFILE_ID"), 0);
                DataObject profDO = CommonUtil.getPersistenceLite().get(profile, criteria);
                
                Criteria criteria1 = new Criteria(Column.getColumn("O365ProfileVsColumns", "EVENT_DATE_COLUMN"), true, 0);
                criteria1 = criteria1.and(new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), profileRow.get("PROFILE_ID"), 0));
                // The event date column is found the same way archiving found it, and is used
                // below to update the restored table's range.
                Row crit = profDO.getRow("O365ProfileVsColumns", criteria1);
                Row columnRow = profDO.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), crit.get("COLUMN_ID"), 0));
                // The zip path is the stored path joined with the stored zip name by the file
                // separator, matching how archiving wrote it.
                String path = r.get("ARCHIVED_FILE_PATH") + File.separator + r.get("ARCHIVED_FILE_ZIP_NAME");
                String password = (String) r.get("ARCHIVED_FILE_PASSWORD");
                String fileName = (String) r.get("ARCHIVED_FILE_NAME");
                File zipFile = new File(path);
                if (zipFile.exists())
                {
                    ZipFile zip = new ZipFile(zipFile);
                    zip.setPassword(password);
                    String dir = (String) archiveConfigRow.get("ARCHIVE_TO_DIRECTORY");
                    // The extraction folder is the archive directory plus "//" plus the current
                    // milliseconds, so each call extracts to its own folder.
                    dir = dir + "//" +System.currentTimeMillis();
                    // The zip structure is checked before extraction; a bad file gives the
                    // invalid_zip key and no table is created.
                    if (zip.isValidZipFile())
                    {
                        zip.extractFile(fileName, dir);
                        // The restore table is created only after the CSV has been extracted.
                        String metaTable = DataArchiver.createEmptyMetaTable((String) r.get("ARCHIVED_FILE_PARENT_TABLE"), DBMetaDataHandler.MetaTable.restore);
                        Row row = new Row(metaTable);
                        tempFile =  dir + File.separator + fileName;
                        boolean isSuccess = DBUtil.getQueryBuilder().copyFileToTable(metaTable, row.getColumns(), tempFile, null, null, null);
                        boolean metaUpdated = false;
                        if (isSuccess)
                        {
                            r.set("ARCHIVED_FILE_RESTORED_TABLE", metaTable);
                            r.set("RESTORED_DATE", new Timestamp(System.currentTimeMillis()));
                            r.set("ARCHIVED_FILE_RESTORED", true);
                            r.set("ARCHIVED_FILE_STATUS", "Restored");
                            dataObject.updateRow(r);
                            metaUpdated = DBMetaDataHandler.getInstance().updateArchivedTableRange(metaTable, (String) columnRow.get("COLUMN_NAME"));
                            // The record is saved and the JSON updated only when both the load and
                            // the range update succeeded, so the stored state never points at a
                            // half-built table.
                            if (metaUpdated)
                            {
                                CommonUtil.getPersistenceLite().update(dataObject);
                                file.put("ARCHIVED_FILE_RESTORED_TABLE", metaTable);
                                // The restore date is formatted with the logged-in user's time
                                // zone format.
                                SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());
                                file.put("RESTORED_DATE", sdf.format((Object) r.get("RESTORED_DATE")));
                                file.put("ARCHIVED_FILE_RESTORED", true);
                                file.put("ARCHIVED_FILE_STATUS", "Restored");
                            }
                            else
                            {
                                error = "o365.archive.meta_data_error";
                            }
                        }
                        else
                        {
                            error = "o365.archive.restore_error";
                        }
                        // On either failure the new restore table is dropped, and the changed
                        // record is never saved.
                        if (!isSuccess || !metaUpdated)
                        {
                            DBMetaDataHandler.getInstance().dropMetaTable(metaTable);
                        }
                        // Removes the whole per-call extraction folder, including the CSV.
                        FileUtils.deleteQuietly(new File(dir));
                    }
                    else
                    {
                        error = "o365.archive.invalid_zip";
                    }
                }
                else
                {
                    // This branch stores text already resolved from the resource bundle rather
                    // than a bare key.
                    error = HDTAuthHandler.getDefaultADSResourceBundle().getString("o365.archive.exception.file_not_found");
                }
            }
            // The claim is released before the throw below. That Exception lands in the catch,
            // which removes the id again with no effect and rethrows with the same error text.
            file.put("IN_USE", false);
            synchronized (SYNC)
            {
                fileIds.remove(fileID);
            }
            if (error != null)
            {
                throw new Exception(error);
            }
        }
        catch (Exception e)
        {
            synchronized (SYNC)
            {
                fileIds.remove(fileID);
            }
            file.put("IN_USE", false);
            e.printStackTrace();
            // An earlier error text is kept; only unexpected exceptions get the generic
            // restore_error key.
            error = error != null ? error : "o365.archive.restore_error";
            throw new Exception(error);
        }
    }

    /**
     * Drops the restore table named on the file record and resets both the record and the JSON to
     * the "Archived" state.
     */
    public void dropRestoredFile(JSONObject file) throws Exception
    {
        Long fileID = null;
        try
        {
            fileID = file.getLong("ARCHIVED_FILE_ID");
            // IN_USE is set before the claim check, so the early return for an id that is already
            // claimed leaves IN_USE true in the JSON.
            file.put("IN_USE", true);
            synchronized (SYNC)
            {
                if (fileIds.contains(fileID))
                {
                    return;
                }
                fileIds.add(fileID);
            }
            if (fileID == null)
            {
                throw new Exception("Empty file id");
            }

            Criteria c = new Criteria(Column.getColumn(ARCHIVE_FILE_TABLE, "ARCHIVED_FILE_ID"), fileID, 0);
            DataObject dO = CommonUtil.getPersistenceLite().get(ARCHIVE_FILE_TABLE, c);
            if (!dO.isEmpty())
            {
                Row r = dO.getFirstRow(ARCHIVE_FILE_TABLE);
                String metaTable = (String) r.get("ARCHIVED_FILE_RESTORED_TABLE");
                // The table is dropped before the record is reset; if the drop throws, the record
                // is left unchanged.
                DBMetaDataHandler.getInstance().dropMetaTable(metaTable);
                r.set("ARCHIVED_FILE_RESTORED_TABLE", null);
                r.set("ARCHIVED_FILE_RESTORED", false);
                r.set("ARCHIVED_FILE_STATUS", "Archived");
                r.set("RESTORED_DATE", null);
                file.put("ARCHIVED_FILE_RESTORED_TABLE", (Object) null);
                file.put("ARCHIVED_FILE_RESTORED", false);
                file.put("RESTORED_DATE", "-");
                file.put("ARCHIVED_FILE_STATUS", "Archived");
                dO.updateRow(r);
                // Saves the reset record, so the file shows as archived and can be restored again.
                CommonUtil.getPersistenceLite().update(dO);
            }
            synchronized (SYNC)
            {
                fileIds.remove(fileID);
            }
            file.put("IN_USE", false);
        }
        catch (Exception e)
        {
            // Releases the claim and clears IN_USE, then rethrows the original exception
            // unchanged.
            file.put("IN_USE", false);
            synchronized (SYNC)
            {
                fileIds.remove(fileID);
            }
            throw e;
        }
    }

    /**
     * Reads the flag without taking SYNC.
     */
    public boolean isIsArchiveToFileInProgress()
    {
        return isArchiveToFileInProgress;
    }

    /**
     * Writes the flag directly without SYNC. Setting it to false lets a new archiveTablesToFile
     * run start even while another is active.
     */
    public static void setIsArchiveToFileInProgress(boolean isArchiveToFileInProgress)
    {
        ArchiveHandler.isArchiveToFileInProgress = isArchiveToFileInProgress;
    }
}
