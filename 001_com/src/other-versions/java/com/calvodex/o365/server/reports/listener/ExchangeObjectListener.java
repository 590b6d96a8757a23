/*
 * Produces a mailbox statistics report by paging through the account's managed mailboxes and
 * running one Exchange PowerShell command per mailbox. run first builds the report command only to
 * learn whether it filters on user or shared mailboxes, and narrows the query from getSelectQuery
 * to match. Each page of 500 rows yields commands with the mailbox UPN substituted in; successes
 * go to updateData, and failures are retried once after the page. At the end the error message is
 * cleared and the report completed, or on an exception it is completed with the error.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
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

    /**
     * Reports the listener's own thread state as returned by getState.
     */
    @Override
    public Thread.State getReportStatus() {
        return getState();
    }

    public void run() {
        try {
            String command = CommandHandler.buildCommand(reportId, loginId, reportProps);
            logger.log(Level.INFO, "ExchangeObjectListener - Executing report..");

            // The first branch wins if the command mentions both mailbox types; if it mentions
            // neither, no extra filter is added.
            Criteria modCrit = null;
            if (command.contains("-RecipientTypeDetails") && command.contains("UserMailBox")) {
                modCrit = new Criteria(Column.getColumn("O365MailBoxes", "RECIPIENT_TYPE_DETAILS"), "UserMailBox", 0, false);
            }else if(command.contains("-RecipientTypeDetails") && command.contains("SharedMailbox")){
                modCrit = new Criteria(Column.getColumn("O365MailBoxes", "RECIPIENT_TYPE_DETAILS"), "SharedMailBox", 0, false);
            }

            SelectQuery selectQuery = getSelectQuery();
            if(modCrit != null) {
                // The extra filter is ANDed onto the managed/account criteria that getSelectQuery
                // already set, so it narrows the query rather than replacing it.
                modCrit = selectQuery.getCriteria().and(modCrit);
                selectQuery.setCriteria(modCrit);
            }

            // The command built above is used only for the type check; the per-mailbox command is
            // this template, with '%MAILBOX_UPN%' filled in for each row.
            command = "Get-MailBoxStatistics -Identity '%MAILBOX_UPN%'";
            String[] columns = CommandHandler.getColumns(reportId);
            command = CommandHandler.selectColumns(command, columns);
            HashMap<String, String> paramMap = new HashMap<>();
            // The key is the placeholder name inside the percent signs, and the value is the row
            // column that supplies its text.
            paramMap.put("MAILBOX_UPN","MAILBOX_UPN");

            Hashtable tableProps = getQueueProps();
            // Registration happens before any result is passed to updateData.
            queue.registerForUpdation(baseTableName, generationId, tableProps);
            int totalCount = DBUtil.getQueryResultCount(selectQuery);
            int recPerBatch = 500;
            int batchNav = 1;
            // Ceiling division gives the page count, e.g. 1234 mailboxes give (1234 + 499) / 500 =
            // 3 pages; zero mailboxes give 0 pages and the loop is skipped.
            int maxPage = (totalCount + recPerBatch - 1) / recPerBatch;
            while(batchNav <= maxPage) {
                // Page starts are 1-based: pages 1, 2 and 3 start at 1, 501 and 1001.
                int startCount = totalCount != 0? 1 + (recPerBatch*batchNav - recPerBatch) : 0;
                startCount = startCount < 0? 0 : startCount;
                Range range = new Range(startCount, recPerBatch);
                selectQuery.setRange(range);
                DataObject dataSrc = CommonUtil.getPersistence().get(selectQuery);
                batchNav++;
                Iterator<Row> iterator = dataSrc.getRows("O365MailBoxes");
                // Collects commands that failed on this page, so they are retried only after every
                // row of the page has been tried once.
                ArrayList<String> list = new ArrayList<>();
                while (iterator.hasNext()) {
                    Row row = iterator.next();

                    NativeException exception = new NativeException();
                    String modCommand = command;
                    Row dataRow = row;
                    for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                        // Single quotes are doubled because the UPN is placed inside a
                        // single-quoted PowerShell string.
                        modCommand = modCommand.replace("%" + entry.getKey() + "%", ((String) dataRow.get(entry.getValue())).replace("'", "''"));
                    }
                    logger.log(Level.FINE, modCommand);
                    // Checked for every row, so once the session is invalid or a stop is
                    // requested, later rows and pages are still read but no commands run, and the
                    // report still completes normally.
                    if(sessionInfo.isValid() && !isStopInvoked) {
                        Object result = PSNativeHandler.executeExchangeCommandSyncHashTable(modCommand, columns, sessionInfo.credential.getCreds(),
                                sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), exception, PSNativeHandler.proxyConfigured);
                        if (exception.getErrors() == null) {
                            updateData(result);
                        } else {
                            logger.log(Level.INFO, modCommand);
                            logger.log(Level.INFO, exception.getErrorMessage().toString());
                            list.add(modCommand);
                        }
                    }
                }
                // Each failed command is retried exactly once; a second failure is only logged and
                // does not fail the report.
                for(String comnd : list) {
                    if(sessionInfo.isValid() && !isStopInvoked) {
                        NativeException exception = new NativeException();
                        Object result = PSNativeHandler.executeExchangeCommandSyncHashTable(comnd, columns, sessionInfo.credential.getCreds(),
                                sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), exception, PSNativeHandler.proxyConfigured);
                        if (exception.getErrors() == null) {
                            updateData(result);
                        } else {
                            logger.log(Level.INFO, "Retry failed for{0}", comnd);
                            logger.log(Level.INFO, exception.getErrorMessage().toString());
                        }
                    }
                }
            }
            logger.log(Level.FINE, "calling exchange setErrorMessage called");
            // A null message marks the run as free of a fatal error, even if single mailboxes
            // failed.
            setErrorMessage(generationId, null);
            updateQueue();
            completeReport();
            triggerLifeCycleEvents();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Falls back to a message key when the exception carries no message.
                setErrorMessage(generationId, new JSONObject().put("NATIVE_ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : "o365.native.exception.unknown_error"));
                completeReport();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Unable to complete report after error", ex);
            }
        } finally {
            // Runs on success and on failure, so the session and the running-report entry are
            // always released.
            sessionInfo.releaseSession();
            removeRunningReportForUser(loginId, accountId, reportId, isGraph);
        }
    }

    public SelectQuery getSelectQuery() {
        // Selects managed mailboxes of this account, sorted by UPN so that consecutive ranges in
        // run neither overlap nor skip rows.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MailBoxes"));
        selectQuery.addSelectColumn(Column.getColumn("O365MailBoxes", "MAILBOX_DN"));
        selectQuery.addSelectColumn(Column.getColumn("O365MailBoxes", "MAILBOX_UPN"));
        selectQuery.addSelectColumn(Column.getColumn("O365MailBoxes", "OBJECT_ID"));
        Criteria criteria =  new Criteria(Column.getColumn("O365MailBoxes", "MANAGED"), Boolean.valueOf(true), QueryConstants.EQUAL);
        criteria =  criteria.and(new Criteria(Column.getColumn("O365MailBoxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        SortColumn sortColumn = new SortColumn(Column.getColumn("O365MailBoxes", "MAILBOX_UPN"), true);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

}
