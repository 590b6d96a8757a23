/*
 * Lets a report's query be changed by a chain of pluggable handlers before it runs. Subclasses
 * override modifyQuery and return false to stop the chain. The base version changes nothing and
 * returns true. Executor loads the handler classes recorded for one report id and calls each of
 * them in turn on the same SelectQuery.
 */
package com.calvodex.o365.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public abstract class ReportInterceptor {

	public boolean modifyQuery(Long o365AccountId, Long userId, String table, JSONObject ouFilterDetails, SelectQuery query) throws Exception {
		return true;
	}

	public static class Executor extends ReportInterceptor {
		private ArrayList<ReportInterceptor> handlers = new ArrayList<ReportInterceptor>();
		private Long reportId;
		public Executor(Long reportId, String type) {
			this.reportId = reportId;
			// Handlers are loaded only for the seven listed object types, compared ignoring case.
			// For any other type the list stays empty and modifyQuery does nothing.
			if (type.equalsIgnoreCase("USER")
					|| type.equalsIgnoreCase("MAILBOX")
					|| type.equalsIgnoreCase("GROUP")
					|| type.equalsIgnoreCase("CAS_MAILBOX")
					|| type.equalsIgnoreCase("GROUP_MEMBER")
					|| type.equalsIgnoreCase("UNLICENSED_USER")
					|| type.equalsIgnoreCase("ARCHIVE_MAILBOX")
			) {
				initHandlers();
			}
		}

		private void initHandlers() {
			Criteria c = new Criteria(Column.getColumn("O365ReportInterceptors", "REPORT_ID"), this.reportId, QueryConstants.EQUAL);
			try {
				DataObject DO = CommonUtil.getPersistence().get("O365ReportInterceptors", c);
				// Rows are ordered by PRIORITY before the classes are created, so this sort order
				// is the order the handlers run in.
				DO.sortRows("O365ReportInterceptors", new SortColumn[]{
						new SortColumn("O365ReportInterceptors", "PRIORITY", false)
				});
				if (!DO.isEmpty()) {
					Iterator rows = DO.getRows("O365ReportInterceptors");
					while (rows.hasNext()) {
						Row row = (Row) rows.next();
						// Each HANDLER_CLASS must name a class that extends ReportInterceptor and
						// has a public no-argument constructor. The first failure stops loading,
						// and the handlers already added are kept.
						Class clazz = Class.forName((String) row.get("HANDLER_CLASS"));
						this.handlers.add((ReportInterceptor) clazz.newInstance());
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public boolean modifyQuery(Long o365AccountId, Long userId, String table, JSONObject ouFilterDetails, SelectQuery query) throws Exception {
			for (ReportInterceptor handler: this.handlers) {
				boolean isContinuable = handler.modifyQuery(o365AccountId, userId, table, ouFilterDetails, query);
				if (!isContinuable) {
					break;
				}
			}
			// Always returns false, whether or not a handler stopped the chain.
			return false;
		}
	}

}
