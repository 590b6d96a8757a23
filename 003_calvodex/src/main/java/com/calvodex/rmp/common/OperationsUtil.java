/*
 * Finds operations in the RMPOperationInfo table whose status is Processing or Initiated,
 * optionally narrowed by domain and operation type, and lets callers block until none remain by
 * polling. getRunningCriteria builds the status and type filter, getRunningOperationDob adds the
 * domain filter and runs the query, isRunningOperations tests whether any rows matched, and
 * waitForRunningOperations sleeps between those checks. Database errors are logged and treated as
 * no running operation.
 */
package com.calvodex.rmp.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;

public class OperationsUtil {
	static String operation = "RMPOperationInfo";
	/**
	 * Default poll interval of ten minutes in milliseconds (10 * 60 * 1000 = 600000).
	 */
	static int sleepTime = 10 * 60 * 1000;
	/**
	 * Type filter for the two-argument wait; it holds only the Retention ordinal.
	 */
	static int[] operationTypes = { OperationType.Retention.ordinal() };
	public static boolean isRunningOperations(long domainId, int[] operationTypes) {
		try {
			// A result containing the table means at least one matching row; a null result from
			// the lookup throws here and ends as false through the catch.
			return getRunningOperationDob(domainId, operationTypes).containsTable(operation);
		} catch (Exception e) {
			LogWriter.general.severe("isRunningOperations,domainId:" + domainId);
			e.printStackTrace();
		}
		return false;
	}

	public static boolean waitForRunningOperations(long domainId) {
		// Passing null types means an operation of any type in the domain keeps the caller
		// waiting.
		return waitForRunningOperations(domainId, sleepTime, null);
	}

	public static boolean waitForRunningOperations(long domainId, int sleepTime) {
		// Here the int argument is the sleep interval, and the type filter is the Retention-only
		// default.
		return waitForRunningOperations(domainId, sleepTime, operationTypes);
	}

	public static boolean waitForRunningOperations(long domainId, long timeout, int[] operationTypes) {
		try {
			while (isRunningOperations(domainId, operationTypes)) {
				LogWriter.general.info("Waiting for running operations to complete: domainId: " + domainId);
				try {
					Thread.sleep(timeout);
				} catch (InterruptedException e) {
					LogWriter.general.severe("Thread interruptedd: domainId: " + domainId + " exception" + e);
					// Restores the interrupt flag before leaving so callers further up can still
					// see the interruption.
					Thread.currentThread().interrupt();
					return false;
				}
			}
		} catch (Exception e) {
			LogWriter.general.severe("waitForRunningOperations,domainId:" + domainId);
			e.printStackTrace();
		}
		return false;
	}

	public static DataObject getRunningOperationDob() {
		try {
			return CommonUtil.getPersistence().get("RMPOperationInfo", getRunningCriteria(null));
		} catch (Exception e) {
			LogWriter.general.severe("getRunningOperationDob");
			e.printStackTrace();
		}
		return null;
	}

	public static DataObject getRunningOperationDob(long domainId, int[] operationTypes) {
		try {
			return CommonUtil.getPersistence().get(operation,
					getRunningCriteria(operationTypes).and(new Criteria(Column.getColumn(operation, "DOMAIN_ID"),
							domainId, QueryConstants.EQUAL)));
		} catch (Exception e) {
			LogWriter.general.severe("getRunningOperationDob,domainId:" + domainId);
			e.printStackTrace();
		}
		return null;
	}
	
	public static Criteria getRunningCriteria(int[] operationTypes) {
		// Statuses are matched by enum ordinal, so the stored values depend on the order in which
		// OperationStatus declares its constants.
		Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"),
				new int[] { OperationStatus.Processing.ordinal(), OperationStatus.Initiated.ordinal() },
				QueryConstants.IN);
		// Null leaves the operation type unrestricted.
		if (operationTypes != null)
			criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), operationTypes,
					QueryConstants.IN));
		return criteria;
	}
}
