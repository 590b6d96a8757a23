/*
 * Builds the JSON payloads used for Office 365 backup and restore notification mails.
 * setOffice365MailInfo fills the shared placeholder map under "commonData", and the backup and
 * restore helpers add a "backupData" map to a JSON object passed in. setOffice365ScheduledMailInfo
 * queries the backup and restore operation tables per tenant for a date range and tallies success
 * and failure counts. The remaining helpers map operation statuses and notification types onto
 * mail status and operation-type values. Errors are logged, and each method returns null, the
 * input object, or whatever was built so far.
 */
package com.calvodex.rmp.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.office365.OperationInfo;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailInfoOffice365 {
	
	/**
	 * Returns an object holding the status ordinal under "operation_status" and a "%…%"
	 * placeholder map under "commonData". It returns null if anything throws, so callers must
	 * check the result.
	 */
	public static JSONObject setOffice365MailInfo(NotificationType notificationType, OperationInfo data) {
		LogWriter.general.info("MailInfoOffice365.setOffice365MailInfo()");
		try {

			RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
			JSONObject notificationData = new JSONObject();
			JSONObject commonData = new JSONObject();
			OperationStatus status = data.getOperationStatus();
			notificationData.put("operation_status", data.getOperationStatus().ordinal());

			// Exchange type 1 yields "Tenant"; any other value yields "Organization".
			commonData.put("%ORG_TYPE%",
					(data.getExchangeType() == 1) ? "Tenant"
							: "Organization");

			commonData.put("%TOTAL_COUNT%", data.getTotalCount());
			commonData.put("%START_TIME%", MailTemplate.getMailDateFormat().format(data.startTime));
			commonData.put("%STATUS%", data.operationStatus.toString());
			commonData.put("%INITIATED_BY%", data.getInitiator());
			commonData.put("%TENANT_NAME%", data.getTenantName());

			// An interrupted run has no meaningful duration, so the placeholder shows "-" instead
			// of a formatted time.
			if (status == OperationStatus.Interrupted) {
				commonData.put("%TIME_TAKEN%", "-");
			} else {
				commonData.put("%TIME_TAKEN%", GeneralUtil.formatTimeUnit(data.getTimeTaken()));
			}

			String message = "";
			String operation = MailTemplate.getOperationNameFromNotificationType(notificationType);

			// For PartiallyCompleted the message is only the bundle text, with no operation name
			// in front. Any status not matched here, including Failed, also adds the failure
			// message and additional info placeholders.
			if (status == OperationStatus.Completed) {
				message = operation + " " + resBundle.getString("rmp.mail.common.operation_completed");
			} else if (status == OperationStatus.PartiallyCompleted) {
				message = resBundle.getString("rmp.mail.common.backup_operation_completed_partially");
			} else if (status == OperationStatus.Interrupted) {
				message = operation + " " + resBundle.getString("rmp.mail.common.operation_interrupted");
			} else {
				message = operation + " " + resBundle.getString("rmp.mail.common.operation_failed");
				commonData.put("%FAILURE_MESSAGE%", data.getFailureMessage());
				commonData.put("%ADDITIONAL_INFO%", data.getAdditionalInfo());
			}

			commonData.put("%MESSAGE%", message);
			commonData.put("%OPERATION%", operation);
			notificationData.put("commonData", commonData);

			return notificationData;
		} catch (Exception e) {
			LogWriter.general.severe("MailInfoOffice365.setOffice365MailInfo : " + LogWriter.getStackTrace(e));
			return null;
		}
	}
	
	/**
	 * Adds a "backupData" map to the given object and returns that same object. If reading the
	 * completed info throws, the map is not added but the object is still returned. The success
	 * count is read from the total count, and the failure count from the "failed" key of the
	 * completed info.
	 */
	public static JSONObject setOffice365BackupMailInfo(OperationInfo data, JSONObject dataObject) {
		LogWriter.general.info("MailInfoOffice365.setOffice365BackupMailInfo()");
		try {

			JSONObject backupData = new JSONObject();
			backupData.put("%MAILBOX_COUNT%", data.getMailboxCount());
			
			backupData.put("%SUCCESS_COUNT%", data.getTotalCount());
			backupData.put("%BACKUP_SIZE%", GeneralUtil.formatSize(data.getBackupSize()));
			backupData.put("%FAILURE_COUNT%", data.getCompletedInfo().getInt("failed"));
			dataObject.put("backupData", backupData);

		} catch (Exception e) {
			LogWriter.general.severe("MailTemplate.setOffice365BackupMailInfo " + LogWriter.getStackTrace(e));
		}
		return dataObject;
	}
	
	/**
	 * Works like the backup variant but reads success, failed and skipped counts as longs from the
	 * completed info. It stores them under the same "backupData" key.
	 */
	public static JSONObject setOffice365RestoreMailInfo(OperationInfo data, JSONObject dataObject) {
		LogWriter.general.info("MailInfoOffice365.setOffice365RestoreMailInfo()");
		try {

			JSONObject backupData = new JSONObject();
			backupData.put("%MAILBOX_COUNT%", data.getMailboxCount());
			backupData.put("%SUCCESS_COUNT%", data.getCompletedInfo().getLong("success"));
			backupData.put("%FAILED_COUNT%", data.getCompletedInfo().getLong("failed"));
			backupData.put("%SKIPPED_COUNT%", data.getCompletedInfo().getLong("skipped"));
			dataObject.put("backupData", backupData);

		} catch (Exception e) {
			LogWriter.general.severe("MailTemplate.setOffice365RestoreMailInfo " + LogWriter.getStackTrace(e));
		}
		return dataObject;
	}
	
	/**
	 * Maps an operation status to its mail notification status. PartiallyCompleted becomes
	 * PartiallyCompleted only when the type equals the ExchangeBackup ordinal; for example, a
	 * restore type yields Failure. Any status not listed returns null.
	 */
	public static OperationstatusMailnotification getOffice365OperationstatusMailnotification(int notificationType,
			OperationStatus  operationStatus) {

		switch (operationStatus) {
		case Completed:
			return OperationstatusMailnotification.Success;
		case Interrupted:
			return OperationstatusMailnotification.Interrupted;
		case Failed:
			return OperationstatusMailnotification.Failure;
		case PartiallyCompleted:
			if (notificationType == NotificationType.ExchangeBackup.ordinal())
				return OperationstatusMailnotification.PartiallyCompleted;
			else
				return OperationstatusMailnotification.Failure;
		default:
			break;
		}
		return null;
	}
	
	/**
	 * Returns one entry per tenant shaped as {domainName, operationDetails:[{operation,
	 * totalCount, successCount, failureCount}]}. The first exception stops the loop, so the array
	 * may hold only the tenants processed before the failure.
	 */
	public static JSONArray setOffice365ScheduledMailInfo(boolean isAllTenantsSelectedExchange, JSONArray exchangeDomains,
			JSONArray exchangeOperationsConfigured, Date fromDate, Date toDate) {

		LogWriter.general.info("API Called: MailInfoOffice365.setExchangeScheduledMailData()");

		JSONArray exchangeMailData = new JSONArray();
		try {
			// When all tenants are selected, the passed domain list is ignored and replaced by
			// every tenant ID.
			if (isAllTenantsSelectedExchange) {
				exchangeDomains = MailTemplate.getAllTenantIDs();
			}
			for (int i = 0; i < exchangeDomains.length(); i++) {

				long domainID = exchangeDomains.getLong(i);
				JSONObject domainData = new JSONObject();
				domainData.put("domainName",
						TenantConfigurationServer.getO365AccountProps(domainID).getProperty("O365_ACCOUNT"));
				JSONArray operationDetails = new JSONArray();
				// These flags are overwritten for every row, so no value carries over between rows
				// or operations.
				boolean isSuccessCondition = false;
				boolean isFailureCondition = false;
				Iterator rows = null;
				DataObject data = null;

				// Each entry of exchangeOperationsConfigured is a notification type ordinal.
				// ExchangeBackup selects the backup tables; every other value falls through to the
				// restore table.
				for (int j = 0; j < exchangeOperationsConfigured.length(); j++) {

					JSONObject operationData = new JSONObject();
					int notificationType = exchangeOperationsConfigured.getInt(j);
					int totalCount = 0;
					int successCount = 0;
					int failureCount = 0;

					if (notificationType == NotificationType.ExchangeBackup.ordinal()) {
						// Backups are tied to a tenant only through their schedule. The schedule
						// table is therefore joined to the operation table on BACKUP_ID and
						// filtered by account ID and the BACKUP_TIME range.
						Criteria tenantIdCriteria = new Criteria(
								Column.getColumn("RMPO365BackupSchedule", "O365_ACCOUNT_ID"), domainID,
								0);
						
						Criteria joinCriteria = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"),
								Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), 0);
						
						Criteria fromDateCriteria = new Criteria(
								Column.getColumn("RMPO365BackupOperation", "BACKUP_TIME"),
								new java.sql.Timestamp(fromDate.getTime()), 5);

						Criteria toDateCriteria = new Criteria(
								Column.getColumn("RMPO365BackupOperation", "BACKUP_TIME"), new java.sql.Timestamp(toDate.getTime()),
								7);

						Criteria finalCriterion = tenantIdCriteria.and(fromDateCriteria).and(toDateCriteria);

						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupSchedule"));
						selectQuery.addJoin(new Join("RMPO365BackupSchedule","RMPO365BackupOperation",joinCriteria,2));
						selectQuery.setCriteria(finalCriterion);
						selectQuery.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"));
						selectQuery.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"));
						data = DataAccess.get(selectQuery);
						rows = data.getRows("RMPO365BackupOperation");

					} else {
						// Restore operations carry the account ID themselves, so no join is
						// needed.
						Criteria tenantIdCriteria = new Criteria(
								Column.getColumn("RMPO365RestoreOperation", "O365_ACCOUNT_ID"), domainID,
								0);
						Criteria fromDateCriteria = new Criteria(
								Column.getColumn("RMPO365RestoreOperation", "RESTORE_TIME"),
								new java.sql.Timestamp(fromDate.getTime()), 5);

						Criteria toDateCriteria = new Criteria(
								Column.getColumn("RMPO365RestoreOperation", "RESTORE_TIME"), new java.sql.Timestamp(toDate.getTime()),
								7);

						Criteria finalCriterion = tenantIdCriteria.and(fromDateCriteria).and(toDateCriteria);

						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365RestoreOperation"));
						selectQuery.setCriteria(finalCriterion);
						selectQuery.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "RESTORE_IDENTIFIER"));
						selectQuery.addSelectColumn(Column.getColumn("RMPO365RestoreOperation", "STATUS"));
						data = DataAccess.get(selectQuery);
						rows = data.getRows("RMPO365RestoreOperation");

					}
					// Logs only whether the query result is empty.
					LogWriter.general.info(String.valueOf(data.isEmpty()));
					while (rows.hasNext()) {
						Row row = (Row) rows.next();
						// The status column name depends on which table was queried. The cast
						// unboxes the value, so a non-Integer value throws and ends the whole
						// scheduled run.
						int status = (int) row.get(notificationType == NotificationType.ExchangeBackup.ordinal() ? "BACKUP_STATUS" : "STATUS");

						// Status codes of each run: 1 and 2 count as success, -2 and -1 are not finished runs
						if (notificationType == NotificationType.ExchangeBackup.ordinal()) {
							isSuccessCondition = status == 1
									|| status == 2;
							
							isFailureCondition = (status != -2
									&& status != -1
									&& status == 6)
									|| status == 0
									|| status == 4
									|| status == 5
									|| status == 3
									|| status == 7;

						} else {
							isSuccessCondition = status == 1
									|| status == 2;
							
							isFailureCondition = status != -2
									&& status != -1
									|| status == 0
									|| status == 4
									|| status == 5
									|| status == 3;
						}
						// Success is tested first, so a row matching both conditions counts only
						// as a success. totalCount is the sum of successes and failures, not the
						// number of rows.
						if (isSuccessCondition) {
							successCount++;
							totalCount++;
						} else if (isFailureCondition) {
							failureCount++;
							totalCount++;
						}
					}

					operationData.put("operation", notificationType);
					operationData.put("totalCount", totalCount);
					operationData.put("successCount", successCount);
					operationData.put("failureCount", failureCount);
					operationDetails.put(operationData);
				}

				domainData.put("operationDetails", operationDetails);
				exchangeMailData.put(domainData);
			}
		} catch (Exception e) {
			LogWriter.general
					.severe("MailInfoOffice365.setExchangeScheduledMailData " + LogWriter.getStackTrace(e));
		}
		return exchangeMailData;
	}

	/**
	 * ExchangeBackup maps to two operation-type ordinals, Backup and FullBackup, and
	 * ExchangeRestore maps to Restore only. Any other type yields an empty list. A null argument
	 * makes the switch throw, which is caught, and the empty list is returned.
	 */
	public static ArrayList<Integer> getExchangeOperationTypeFromNotificationType(NotificationType notificationType) {
		ArrayList<Integer> operationTypeArray = new ArrayList<>();

		try {
			switch (notificationType) {
			case ExchangeBackup:
				operationTypeArray.add(OperationType.Backup.ordinal());
				operationTypeArray.add(OperationType.FullBackup.ordinal());
				break;
			case ExchangeRestore:
				operationTypeArray.add(OperationType.Restore.ordinal());
				break;
			default:
				break;
			}
		} catch (Exception e) {
			LogWriter.general.severe(
					"NotificationAPI.getExchangeOperationTypeFromNotificationType " + LogWriter.getStackTrace(e));
		}
		return operationTypeArray;
	}
}
