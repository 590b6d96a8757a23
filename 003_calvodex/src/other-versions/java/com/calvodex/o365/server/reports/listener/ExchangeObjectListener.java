/*
 * Runs a mailbox quota-usage report by paging through an account's stored mailboxes and running
 * one Exchange PowerShell command per mailbox. The command reads the mailbox statistics and adds
 * the percentage of the send/receive quota in use, and each result is passed to updateData.
 * getSelectQuery builds the base database query, and run narrows it when the built report command
 * filters by recipient type. Commands that fail are retried once at the end of their batch. The
 * queue is registered before any data arrives, updateQueue and completeReport run after the last
 * batch, and the session is released and the running-report entry removed however the run ends.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.CommandHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ExchangeObjectListener extends AbstractListener {

    private static Logger logger = Logger.getLogger("ExchangeObjectListener");

    public Thread.State getReportStatus() {
        return getState();
    }

    @Override
    public void run() {
        try {
            // The built command is only checked for a recipient-type filter; it is replaced by the
            // statistics template further down.
            String command = CommandHandler.buildCommand(reportId, loginId, reportProps);
            logger.log(Level.INFO,"ExchangeObjectListener - Executing report..");
            Criteria modCrit = null;
            // The contains checks are case-sensitive, and a command naming both types gets the
            // user-mailbox filter. The false argument makes the database match case-insensitive.
            if(command.contains("-RecipientTypeDetails") && command.contains("UserMailBox")) {
                modCrit = new Criteria(Column.getColumn("O365MailBoxes","RECIPIENT_TYPE_DETAILS"),"UserMailBox",0,false);
            } else if(command.contains("-RecipientTypeDetails") && command.contains("SharedMailbox")) {
                modCrit = new Criteria(Column.getColumn("O365MailBoxes","RECIPIENT_TYPE_DETAILS"),"SharedMailBox",0,false);
            }
            SelectQuery selectQuery = getSelectQuery();
            if(modCrit != null) {
                // getSelectQuery always sets a criteria, so this ANDs onto the account filter (and
                // the managed filter, if applied) rather than replacing them.
                modCrit = selectQuery.getCriteria().and(modCrit);
                selectQuery.setCriteria(modCrit);
            }

            // %MAILBOX_UPN% and %MAX_ITEM_SIZE% are filled in per row. TotalItemSize is cut to the
            // text inside the parentheses and stripped of non-digits to get bytes. For example,
            // 1073741824 bytes against a quota of 2147483648 gives 50. A quota of $null or 0 fails
            // the -gt 0 test and gives -1.
            command = "Get-MailBoxStatistics -Identity \"%MAILBOX_UPN%\"" +
                    "|%{$ProhibitSendRecieveQuota=%MAX_ITEM_SIZE%;" +
                    "if($ProhibitSendRecieveQuota -gt 0){" +
                    "$totalsize = $_.TotalItemSize -replace '^.+\\((.+\\))','$1' -replace '\\D' -as [long];" +
                    "$maxsize = [long] $ProhibitSendRecieveQuota;" +
                    "$percentageUsed = ($totalsize * 100)/$maxsize;}" +
                    "else{" +
                    "$percentageUsed = -1};" +
                    "$_ | Add-Member NoteProperty ('PercentageQuotaUsed') $percentageUsed;$_}";

            String[] columns = CommandHandler.getColumns(reportId);
            // The same column list is passed to the executor, so the selected properties and the
            // parsed result keys stay in step.
            command = CommandHandler.selectColumns(command, columns);
            HashMap<String, String> paramMap = new HashMap<String, String>();
            HashMap<String, String> propertiesParamMap = new HashMap<String, String>();
            // Each map goes from placeholder name to source column. paramMap reads the mailbox
            // row, and propertiesParamMap reads the joined properties row.
            paramMap.put("MAILBOX_UPN","MAILBOX_UPN");
            propertiesParamMap.put("MAX_ITEM_SIZE", "MAX_ITEM_SIZE");

            String modCommand;
            Row dataRow;
            Hashtable tableProps = getQueueProps();
            // Registration comes before the first updateData call, so every result has a queue
            // entry to land in.
            queue.registerForUpdation(baseTableName, generationId, tableProps);

            // maxPage is the total divided by 500, rounded up. For example, 1201 rows give 3
            // batches and 1000 rows give 2. With 0 rows maxPage is 0, the loop never runs, and the
            // report completes empty.
            int totalCount = DBUtil.getQueryResultCount(selectQuery), recPerBatch = 500, batchNav = 1, maxPage = (totalCount != 0 && totalCount % recPerBatch != 0) ? (totalCount / recPerBatch) + 1 : totalCount / recPerBatch;
            int startCount;
            while(batchNav <= maxPage) {
                // The start is 1-based: batch 1 starts at 1 and batch 2 at 501.
                startCount = totalCount != 0 ? 1 + (((batchNav * recPerBatch) - recPerBatch)) : 0;
                startCount = startCount < 0 ? 0 : startCount;

                selectQuery.setRange(new Range(startCount, recPerBatch));
                DataObject dataSrc = CommonUtil.getPersistence().get(selectQuery);
                // The batch counter moves on as soon as the page is fetched, before its rows are
                // processed.
                batchNav++;
                Iterator<Row> iterator = dataSrc.getRows("O365MailBoxes");

                // Holds this batch's failed commands, so retries happen after the batch and before
                // the next page is read.
                ArrayList<String> list = new ArrayList<String>();
                while(iterator.hasNext()) {
                    Row r = iterator.next();
                    // A fresh NativeException for each mailbox keeps one mailbox's errors from
                    // marking the next one as failed.
                    NativeException ne = new NativeException();
                    modCommand = command;
                    dataRow = r;
                    // The properties row is matched by OBJECT_ID within the same batch result.
                    // With the left join it may be absent; the quota is then set to $null, so the usage is -1.
                    Row propertiesRow = dataSrc.getRow("O365MailboxProperties",new Criteria(Column.getColumn("O365MailboxProperties","OBJECT_ID"),r.get("OBJECT_ID"),0));
                    for(Map.Entry<String, String> entry : paramMap.entrySet()) {
                        String value = (String) dataRow.get(entry.getValue());
                        // escape characters that are special inside a PowerShell double-quoted string
                        modCommand = modCommand.replace("%" + entry.getKey() + "%", value == null ? null : value.replaceAll("([`\"$\u201C\u201D\u201E])", "`$1"));
                    }
                    for(Map.Entry<String,String> entry: propertiesParamMap.entrySet()) {
                        if(propertiesRow != null && propertiesRow.get(entry.getValue())!=null) {
                            modCommand = modCommand.replace("%" + entry.getKey() + "%", propertiesRow.get(entry.getValue()).toString());
                        } else {
                            modCommand = modCommand.replace("%" + entry.getKey() + "%", "$null");
                        }
                    }
                    logger.log(Level.FINE,"Modified Command : " + modCommand);
                    // Once the session is invalid or a stop is requested, no command runs, but the
                    // remaining rows and batches are still read.
                    if( sessionInfo.isValid() && !isStopInvoked ) {
                        Object data = PSNativeHandler.executeExchangeCommandSyncHashTable(modCommand, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), ne, PSNativeHandler.proxyConfigured);
                        // Null errors means success. Otherwise the filled command is kept for one
                        // retry.
                        if(ne.getErrors() == null) {
                            updateData(data);
                        } else {
                            logger.log(Level.INFO, modCommand);
                            logger.log(Level.INFO, ne.getErrorMessage().toString());
                            list.add(modCommand);
                        }
                    }
                }
                // Each failed command is tried exactly once more. A second failure is only logged,
                // and that mailbox gets no row.
                for(String comnd: list) {
                    if( sessionInfo.isValid() && !isStopInvoked ) {
                        NativeException ne = new NativeException();
                        Object data = PSNativeHandler.executeExchangeCommandSyncHashTable(comnd, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), ne,PSNativeHandler.proxyConfigured);
                        if(ne.getErrors() == null) {
                            updateData(data);
                        } else {
                            logger.log(Level.INFO, "Retry failed for{0}", comnd);
                            logger.log(Level.INFO, ne.getErrorMessage().toString());
                        }
                    }
                }
            }

            logger.log(Level.FINE, "calling exchange setErrorMessage called");
            // A null message records the generation as successful. The queue is flushed with
            // updateQueue before completeReport.
            setErrorMessage(generationId, null);
            updateQueue();
            completeReport();

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            try {
                // The exception message, or a fallback key when it is null, is stored as the
                // native error. On this path completeReport runs without updateQueue.
                setErrorMessage(generationId, new JSONObject().put("NATIVE_ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : "o365.native.exception.unknown_error"));
                completeReport();
            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
        }finally{
            // This runs on success and on failure, so the session and the running-report entry are
            // always freed.
            sessionInfo.releaseSession();
            removeRunningReportForUser(loginId, accountId, reportId, isGraph);
        }
    }

    public SelectQuery getSelectQuery() {
        // If the lookup throws, the default of true stays, so the managed-only filter is applied.
        Boolean isManagedCriteriaApplicable = true;
        try {
            isManagedCriteriaApplicable = ReportsActionHandler.isManagedCriteriaApplicable(accountId);
        }
        catch(DataAccessException dx){
            logger.log(Level.INFO,dx.getMessage(),dx);
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MailBoxes"));
        // Join type 1 keeps mailboxes that have no properties row, so their quota comes through as
        // null.
        Join join = new Join("O365MailBoxes","O365MailboxProperties",new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},1);
        selectQuery.addJoin(join);
        selectQuery.addSelectColumn(Column.getColumn("O365MailBoxes","MAILBOX_DN"));
        selectQuery.addSelectColumn(Column.getColumn("O365MailBoxes","MAILBOX_UPN"));
        selectQuery.addSelectColumn(Column.getColumn("O365MailBoxes","OBJECT_ID"));
        // The alias keeps the properties OBJECT_ID separate from the mailbox OBJECT_ID in the
        // result.
        selectQuery.addSelectColumn(Column.getColumn("O365MailboxProperties","OBJECT_ID","MBX_OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365MailboxProperties","MAX_ITEM_SIZE"));
        Criteria criteria = new Criteria(Column.getColumn("O365MailBoxes","O365_ACCOUNT_ID"),accountId,0);
        if(isManagedCriteriaApplicable) {
            criteria = criteria.and(Column.getColumn("O365MailBoxes","MANAGED"),Boolean.valueOf(true),0);
        }
        // Sorting by UPN gives a fixed order, so the ranged batches neither overlap nor skip rows
        // while the data is unchanged.
        SortColumn sortColumn = new SortColumn(Column.getColumn("O365MailBoxes","MAILBOX_UPN"),true);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

}
