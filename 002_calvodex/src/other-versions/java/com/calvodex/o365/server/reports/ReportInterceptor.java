/*
 * Lets per-report handler classes adjust a report's SelectQuery before it runs. The base
 * modifyQuery changes nothing and returns true. Executor loads the handler classes recorded for a
 * report id in the O365ReportInterceptors table, but only for report types in a fixed set, and
 * calls them in table order until one returns false.
 */
package com.calvodex.o365.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class ReportInterceptor
{
    private static Logger logger = Logger.getLogger("O365Logger");
    
    /**
     * The return value drives chaining: true lets Executor call the next handler, and false stops
     * the chain.
     */
    public boolean modifyQuery(Long o365AccountId,Long userId, String reportType,JSONObject ouFilterDetails, SelectQuery selectQuery)
            throws Exception{
        return true;
    }

    /**
     * Report types that may have interceptors; for any other type, Executor loads no handlers and
     * its modifyQuery leaves the query untouched.
     */
    private static HashSet<String> executableReportTypes;

    static {
        executableReportTypes = new HashSet<String>();
        executableReportTypes.add("USER");
        executableReportTypes.add("MAILBOX");
        executableReportTypes.add("GROUP");
        executableReportTypes.add("CAS_MAILBOX");
        executableReportTypes.add("GROUP_MEMBER");
        executableReportTypes.add("UNLICENSED_USER");
        executableReportTypes.add("ARCHIVE_MAILBOX");
        executableReportTypes.add("SHARED_MAILBOX");
        executableReportTypes.add("MBX_FOLDER_PERMISSION");
        executableReportTypes.add("CALENDAR_FOLDER");
        executableReportTypes.add("SYNCED_USER");
        executableReportTypes.add("EX_USER");
        executableReportTypes.add("MANAGER_USER");
        executableReportTypes.add("AAD_USER");
        executableReportTypes.add("EX_RECIPIENTS");
    }

    public static class Executor extends ReportInterceptor
    {
        private ArrayList<ReportInterceptor> handlers = new ArrayList<>();
        private Long reportId;

        /**
         * Handlers are loaded once, here, so table changes made later do not affect an existing
         * Executor.
         */
        public Executor ( Long reportId,String reportType )
        {
            this.reportId = reportId;

            if (executableReportTypes.contains(reportType)) {
                initHandlers();
            }
        }

        private void initHandlers()
        {
            // 0 = equal comparison
            Criteria criteria=new Criteria(Column.getColumn("O365ReportInterceptors","REPORT_ID"), this.reportId,0);
            try
            {
            DataObject dataObject= CommonUtil.getPersistence().get("O365ReportInterceptors",criteria);
                // Rows are sorted on PRIORITY before iteration, so handlers run in that column's
                // order; the false flag sets the sort direction.
                dataObject.sortRows("O365ReportInterceptors", new SortColumn[]{new SortColumn("O365ReportInterceptors","PRIORITY",false)});
                if (!dataObject.isEmpty())
                {
                    Iterator itr=dataObject.getRows("O365ReportInterceptors");
                    while(itr.hasNext()) {
                        Row row=(Row)itr.next();
                        // Each row's HANDLER_CLASS is created through its no-argument constructor
                        // and must extend ReportInterceptor.
                        Class<?> handlerClass = Class.forName( (String) row.get("HANDLER_CLASS") );
                        handlers.add((ReportInterceptor) handlerClass.newInstance());
                    }
                }
            }
            catch (Exception e)
            {
                logger.log(Level.INFO,e.getMessage(),e);
            }
        }

        @Override
        public boolean modifyQuery(Long o365AccountId, Long userId, String reportType,JSONObject ouFilterDetails, SelectQuery selectQuery)
                throws Exception{

            // The first handler that returns false ends the loop, and exceptions from handlers
            // propagate to the caller.
            for (ReportInterceptor handler : handlers) {
                if (!handler.modifyQuery(o365AccountId, userId, reportType,ouFilterDetails, selectQuery)){
                    break;
                }
            }
            // Returns false after the loop, whatever the handlers returned.
            return false;
        }
    }

}
