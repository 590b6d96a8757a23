/*
 * Runs one mail content search for a report profile and records which messages matched. For each
 * target mailbox, run lists the mail folders, adds the recoverable-deletions folder, and pulls
 * message deltas per folder from Graph, with this object as the data listener. updateData
 * transforms each message, checks it against the profile rule, tags it and hands matches to the
 * superclass. A change notifier on the mail table mirrors each added or updated row into a
 * per-profile O365ReportProfileResultMap instance, whose updater merges rows through add. Delta
 * links are saved per folder so a later run resumes. run must set rule, job, messageApi,
 * mailboxUpn and parentFolderName before collection calls updateData.
 */
package com.calvodex.o365.server.security.content;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.db.DBChangeNotifier;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBTableUpdater;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.profiles.ReportProfileType;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPILifeCycleListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIUtil;
import com.calvodex.o365.server.rules.Rule;
import com.calvodex.o365.server.rules.RuleUtil;
import com.calvodex.o365.server.security.ContentSearchJob;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailContentListener extends ContentAbstractListener implements RestAPILifeCycleListener, RestAPIDataListener  {

	/**
	 * Loaded in run from RULE_ID. validate checks complete messages and validatePartially checks
	 * items that lack createdDateTime.
	 */
	Rule rule = null;
	JSONTransformer jsonTransformer = null;
	/**
	 * Taken from ContentSearchQueue.jobReference by report profile id. It counts matches and
	 * carries the stop flag that both the folder loop and isStopped read.
	 */
	ContentSearchJob job = null;
	/**
	 * GET_MESSAGE request that updateData uses to fetch a full message when a delta item passes
	 * only the partial rule check.
	 */
	RestAPIRequest messageApi = null;
	/**
	 * Set per target in run before its folders are collected. It is stamped on each matching
	 * message and is used as {user_id} when a full message is fetched.
	 */
	private String mailboxUpn = null;
	/**
	 * Display name of the folder being collected, written into every message passed to updateData.
	 */
	private String parentFolderName = null;
	private Long reportProfileId;
	/**
	 * Captured once when the object is created. Every result row gets the same value in
	 * LAST_UPDATED_TIME_FLAG, and the same value goes to the admin notification and the generation
	 * status.
	 */
	private Long lastModified = System.currentTimeMillis();

	/**
	 * Merges a batch of result rows into stored rows with one read and one write. A row with an
	 * empty INTERNET_MESSAGE_ID is matched by HASH_ID and can only update an existing row. A row
	 * with an internet id is matched by that id and is inserted when absent. Any failure is logged
	 * at INFO and the whole batch is dropped.
	 */
	public static void  add(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap) {
		try {
			Set<Object> pks = rowsMap.keySet();
			int hashIdIndex = table.getSchema().get("HASH_ID");
			int internetMessageIdIndex = table.getSchema().get("INTERNET_MESSAGE_ID");
			int parentFolderIdIndex = table.getSchema().get("PARENT_FOLDER_ID");
			Hashtable<String, Integer> schema = table.getSchema();
			HashSet internetIds = new HashSet();
			HashSet messageIds = new HashSet();

			// Splits the batch by how each row is identified. Example: rows with internet ids X
			// and EMPTY give internetIds {X} and messageIds {that row's HASH_ID}.
			for (Object o : pks) {
				DBTable.DBTableRow dbTableRow1 = rowsMap.get(o);
				Object[] row = dbTableRow1.getValues();
				if (row[internetMessageIdIndex].equals(DBTable.EMPTY)) {
					messageIds.add(row[hashIdIndex]);
				} else {
					internetIds.add(row[internetMessageIdIndex]);
				}
			}

			Criteria c = new Criteria(Column.getColumn(table.getTableName(), "HASH_ID"), messageIds.toArray(), 8);
			// The two id sets are joined with OR, so a single read fetches every stored row that
			// any row in the batch could match.
			c = c.or(new Criteria(Column.getColumn(table.getTableName(), "INTERNET_MESSAGE_ID"), internetIds.toArray(), 8));
			
			// For the result map this is the REPORT_PROFILE_ID criteria set in run, so only this
			// profile's rows are read and changed.
			Criteria defaultCriteria = table.getDefaultCriteria();
			if(defaultCriteria !=null)
			c = c.and(defaultCriteria);

			DataObject oldDo = CommonUtil.getPersistenceLite().get(table.getTableName(), c);

			for (DBTable.DBTableRow dbTableRow : rowsMap.values()) {
				Object[] values = dbTableRow.getValues();

				Object messageId = values[hashIdIndex];
				Object internetMessageId = values[internetMessageIdIndex];

				// Without an internet id an unmatched row is ignored: this branch updates existing
				// rows and never adds one.
				if (internetMessageId.equals(DBTable.EMPTY)) {
					Row oldDoRow = oldDo.getRow(table.getTableName(), new Criteria(Column.getColumn(table.getTableName(), "HASH_ID"), messageId, 0));
					try {
						if (oldDoRow != null) {
							for (String s : schema.keySet()) {
								int i = schema.get(s);
								// Columns holding DBTable.EMPTY are skipped, so the placeholders
								// that the row listeners put in unused columns leave stored values
								// intact.
								if ((DBTable.EMPTY != values[i])) {
									oldDoRow.set(s, values[i]);
								}
							}
							oldDo.updateRow(oldDoRow);
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, "", e);
					}
				} else{

					Row oldDoRow = oldDo.getRow(table.getTableName(), new Criteria(Column.getColumn(table.getTableName(), "INTERNET_MESSAGE_ID"), internetMessageId, 0));
					// No stored row has this internet id, so a new row is built from the non-empty
					// values only.
					if (oldDoRow == null) {
						oldDoRow = new Row(table.getTableName());
						for (String s : schema.keySet()) {
							int i = schema.get(s);
							if (!DBTable.EMPTY.equals(values[i])) {

								oldDoRow.set(s, values[i]);
							}
						}
						oldDo.addRow(oldDoRow);
					} else {
						// Stored and incoming folder ids decide the branch. Stored A with incoming
						// A is a plain update; incoming B goes to the moved branch.
						if (oldDoRow.get("PARENT_FOLDER_ID").equals(values[parentFolderIdIndex])) {
							for (String s : schema.keySet()) {
								int i = schema.get(s);
								if (!DBTable.EMPTY.equals(values[i])) {
									oldDoRow.set(s, values[i]);
								}
							}
							oldDo.updateRow(oldDoRow);
						} else {
							// same internet message id in another folder: the mail was moved
							for (String s : schema.keySet()) {
								int i = schema.get(s);
								if (!DBTable.EMPTY.equals(values[i])) {
									oldDoRow.set(s, values[i]);
								}
							}
							// Set after the copy loop, so "moved" replaces whatever REMOVED value
							// the incoming row carried, such as "new".
							oldDoRow.set("REMOVED", "moved");
							oldDo.updateRow(oldDoRow);
						}
					}

				}
			}

			// All inserts and updates collected above are written in one call.
			CommonUtil.getPersistenceLite().update(oldDo);

		} catch (Exception e) {
			logger.log(Level.INFO, table.getTableName() + ":" + e.getMessage(), e);
		}
	}

	/**
	 * Builds a transformer from the profile's column rows that have a SERVER_TRANSFORMER_MODEL.
	 * "key=expr" maps key to expr. "n.key=expr" also inserts key at position n of keyOrder, so
	 * "2.subject=x" gives i=2 and key "subject". A key that ends with "." stays whole, so "2.=x"
	 * keeps key "2.". A value without "=" is stored under the lowercased attribute name. If the
	 * profile has no rows, jsonTransformer is left unchanged.
	 */
	public void setJsonTransformer() throws Exception {
		List<String> tables = new ArrayList<>();
		tables.add("O365ProfileVsColumns");
		tables.add("O365ProfileColumnDetails");
		tables.add("O365AttributeDetails");
		DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("O365ProfileVsColumns", "PROFILE_ID"), auditProps.get("PROFILE_ID"), 0));
		if (!dataObject.isEmpty()) {
			Iterator<Row> rows = dataObject.getRows("O365ProfileVsColumns");
			JSONObject model = new JSONObject();
			ArrayList<String> keyOrder = new ArrayList<>();
			while (rows.hasNext()) {
				Row r = rows.next();
				Row attribute = dataObject.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), r.get("ATTRIB_ID"), 0));
				if (r.get("SERVER_TRANSFORMER_MODEL") != null) {
					String attrib = (String) attribute.get("ATTRIB_NAME");
					attrib = attrib.replaceFirst(attrib.substring(0, 1), attrib.substring(0, 1).toLowerCase());
					String v = (String) r.get("SERVER_TRANSFORMER_MODEL");
					if (v.contains("=")) {
						String key = v.substring(0, v.indexOf("="));
						if (key.contains(".")) {
							// A non-numeric prefix throws NumberFormatException, which leaves this
							// method through its throws clause.
							int i = Integer.valueOf(key.substring(0, key.indexOf(".")));
							if (!key.endsWith(".")) {
								key = key.substring(key.indexOf(".") + 1);
							}
							// List.add with an index needs n to be no larger than the number of
							// keys already in keyOrder, so the row order matters.
							keyOrder.add(i, key);
						} else {
							keyOrder.add(key);
						}
						model.put(key, v.substring((v.indexOf("=") + 1)));
					} else {
						model.put(attrib.toLowerCase(), v);

					}
				}
			}

			jsonTransformer = new JSONTransformer(model, keyOrder);
		}
	}

	/**
	 * Called for each collected message item. An item with createdDateTime is validated as it is.
	 * Any other item must first pass validatePartially; the full message is then fetched by id,
	 * transformed again and validated in full. The count, tags and the superclass call apply only
	 * to messages that pass the full rule.
	 */
	@Override
	public void updateData(JSONObject data) {
		try {
			transformAndAddFolder(data);

			if (data.has("createdDateTime")) {
				if (rule.validate(data)) {
					job.increaseCount();
					// The mailbox, profile and account tags are added only after validation, just
					// before the hand-off.
					data.put("mailBoxUpn", mailboxUpn);
					data.put("reportProfileId", auditProps.getLong("REPORT_PROFILE_ID"));
					data.put("o365accountid", auditProps.getLong("O365_ACCOUNT_ID"));
					super.updateData(data);						
				}
			} else {
				if (rule.validatePartially(data)) {
					messageApi.setPathValue("{user_id}", mailboxUpn);
					messageApi.setPathValue("{message_id}", data.getString("id"));
					// The fetched object replaces data, so the transform and parentFolderName
					// are applied to it again.
					data = MSRestAPIDataCollector.getInstance().getObject(messageApi);
					transformAndAddFolder(data);
					if (rule.validate(data)) {
						job.increaseCount();
						data.put("mailBoxUpn", mailboxUpn);
						data.put("reportProfileId", auditProps.getLong("REPORT_PROFILE_ID"));
						data.put("o365accountid", auditProps.getLong("O365_ACCOUNT_ID"));
						super.updateData(data);							
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "", e);
		}
	}

	/**
	 * A transform failure is logged and the folder name is still added, so the message can go on
	 * untransformed.
	 */
	private void transformAndAddFolder(JSONObject data) {
		try {
			jsonTransformer.transformInOld(data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "", e);
		}
		data.put("parentFolderName", parentFolderName);
	}

	/**
	 * Steps
	 * Get profile, accounts mbx Sync,RuleId
	 * Using Graph api,Get Mail Ids and store in ReportProfileResultMap
	 */
	@Override
	public void run() {
		// Stays null until the end of the try; the catch sets ERROR, and finally records whichever
		// value was reached.
		String status= null;
		try {
			reportProfileId = auditProps.getLong("REPORT_PROFILE_ID");
			// The job must already be registered under this profile id; run only reads it.
			job = ContentSearchQueue.jobReference.get(reportProfileId);
			job.setReportProfileType(ReportProfileType.getReportProfileType(ProfileConstants.MAIL_CONTENT_PROFILE.intValue()));
			getQueueProps();
			// The first key of TABLE_DETAILS names the mail table; the same lookup in finally
			// flushes it.
			final DBTable dbTable = queue.registerTable(auditProps.getJSONObject("TABLE_DETAILS").keys().next().toString());
			// notifyAddRow and notifyUpdateRow return true and notifyUpdateColumn returns false,
			// so adds and updates reach the two row listeners. columnUpdate only logs a folder
			// change.
			dbTable.setChangeNotifier(new DBChangeNotifier() {
				@Override
				public boolean rowAdd(String table, Row row) {
					newMailsListener(table, row);
					return false;
				}

				@Override
				public boolean rowUpdate(DBTable table, Row oldRow, Row newRow, Object[] values) {
					oldMailsListener(table, newRow, oldRow, values);
					return false;
				}

				@Override
				public boolean columnUpdate(String table, String column, Row oldRow, Object oldValue, Object newValue) {
					if(column.equalsIgnoreCase("PARENT_FOLDER_ID")){
						logger.info("Mail Moved");
					}					
					return false;
				}

				@Override
				public boolean notifyUpdateColumn() {
					return false;
				}

				@Override
				public boolean notifyAddRow() {
					return true;
				}

				@Override
				public boolean notifyUpdateRow() {
					return true;
				}
			});

			// Registered per report profile id; the listeners look it up by that id and finally
			// flushes it by that id.
			DBTable dbTableResultMap=queue.registerTableWithInstance("O365ReportProfileResultMap",reportProfileId);
			// Maps result map columns to attribute names. The primary key is MESSAGE_ID, while the
			// row listeners key rows by HASH_ID.
			dbTableResultMap.setColumnAttribute("HASH_ID", "uniqueId");
			dbTableResultMap.setColumnAttribute("REPORT_PROFILE_ID", "reportProfileId");
			dbTableResultMap.setColumnAttribute("PARENT_FOLDER_ID", "reportProfileId");
			dbTableResultMap.setColumnAttribute("INTERNET_MESSAGE_ID", "internetMessageId");
			dbTableResultMap.setColumnAttribute("LAST_UPDATED_TIME_FLAG", "LAST_UPDATED_TIME_FLAG");
			dbTableResultMap.setColumnAttribute("REMOVED", "@removed");
			dbTableResultMap.setPkColumn("MESSAGE_ID");



			Criteria defaultCriteria = new Criteria(Column.getColumn("O365ReportProfileResultMap", "REPORT_PROFILE_ID"), reportProfileId, 0);
			dbTableResultMap.setDefaultCriteria(defaultCriteria);

			// Every flush of this table goes through add.
			dbTableResultMap.setDbTableUpdater(getMailsTableUpdater(reportProfileId));

			RestAPIRequest mailDelta = RestAPIUtil.getRestAPIRequest("MAIL_DELTA");
			RestAPIRequest folderReq = RestAPIUtil.getRestAPIRequest("MAILBOX_FOLDERS");
			RestAPIRequest recoverableFolderReq = RestAPIUtil.getRestAPIRequest("GET_MAILBOX_FOLDER");
			messageApi = RestAPIUtil.getRestAPIRequest("GET_MESSAGE");

			Long accountId = auditProps.getLong("O365_ACCOUNT_ID");
			ApplicationTokenCredentials applicationTokenCredentials = MSRestAPIAuthentication.getAppToken(accountId, null, true);
			String env = Office365Handler.getAccountsCache(accountId).getString("AZURE_ENVIRONMENT");

			// For Graph requests the public Graph host in the URL is replaced with the endpoint
			// configured for the account's AZURE_ENVIRONMENT. The same step repeats for the other
			// two requests; messageApi is not rewritten.
			if(mailDelta.getName().equalsIgnoreCase("GRAPH_API")){
				mailDelta.setBaseUrl(MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(env).getString("GRAPH_ENDPOINT"));
				mailDelta.setUrl(mailDelta.getUrl().replace("https://graph.microsoft.com",mailDelta.getBaseUrl()));
			}
			if(folderReq.getName().equalsIgnoreCase("GRAPH_API")){
				folderReq.setBaseUrl(MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(env).getString("GRAPH_ENDPOINT"));
				folderReq.setUrl(folderReq.getUrl().replace("https://graph.microsoft.com",folderReq.getBaseUrl()));
			}

			if(recoverableFolderReq.getName().equalsIgnoreCase("GRAPH_API")){
				recoverableFolderReq.setBaseUrl(MSRestAPIAuthentication.environmnetVsEndpointsMap.getJSONObject(env).getString("GRAPH_ENDPOINT"));
				recoverableFolderReq.setUrl(recoverableFolderReq.getUrl().replace("https://graph.microsoft.com",recoverableFolderReq.getBaseUrl()));
			}



			// One token, fetched for the mail delta base URL, is set on all four requests and
			// reused for every target.
			String token = applicationTokenCredentials.getToken(mailDelta.getBaseUrl());
			mailDelta.setHeader("BEARER_TOKEN", token);
			mailDelta.setHeader("Prefer","odata.maxpagesize=250");
			folderReq.setHeader("BEARER_TOKEN", token);
			messageApi.setHeader("BEARER_TOKEN", token);
			recoverableFolderReq.setHeader("BEARER_TOKEN", token);
			mailDelta.setQuery("$top","250");
			// Kept before any folder overwrites the URL, so folders without a stored delta link
			// start from the initial delta URL.
			String mailDeltaUrl = mailDelta.getUrl();
			ArrayList<JSONObject> targets = ProfileHandler.getProfileTargets(auditProps.getLong("REPORT_PROFILE_ID"));
			rule = RuleUtil.getRuleById(auditProps.getLong("RULE_ID"));
			jsonTransformer = ProfileHandler.getJSONTransformer((Long)auditProps.get("PROFILE_ID"));
			for (JSONObject target : targets) {
				// Each target has its own try, so one failing mailbox is logged and the rest still
				// run.
				try {
					Criteria c = new Criteria(Column.getColumn("O365MbxFoldersDeltaSync", "REPORT_PROFILE_ID"), reportProfileId, 0);
					c = c.and(new Criteria(Column.getColumn("O365MbxFoldersDeltaSync", "OBJECT_ID"), target.get("OBJECT_ID"), 0));
					DataObject deltaDo = CommonUtil.getPersistenceLite().get("O365MbxFoldersDeltaSync", c);
					// Maps folder id to its stored sync row as JSON; after collection each entry
					// holds the link the next run resumes from.
					JSONObject folderDeltaMap = new JSONObject();
					if (!deltaDo.isEmpty()) {
						Iterator<Row> deltas = deltaDo.getRows("O365MbxFoldersDeltaSync");
						while (deltas.hasNext()) {
							Row r = deltas.next();
							folderDeltaMap.put((String)r.get("MAILBOX_FOLDER_ID"), DBUtil.rowToJson(r));
						}
					}
					folderReq.setPathValue("{user_id}", target.getString("USER_PRINCIPAL_NAME"));
					mailDelta.setPathValue("{user_id}", target.getString("USER_PRINCIPAL_NAME"));
					recoverableFolderReq.setPathValue("{user_id}",target.getString("USER_PRINCIPAL_NAME"));
					recoverableFolderReq.setPathValue("{folder_id}","recoverableitemsdeletions");
					mailboxUpn = target.getString("USER_PRINCIPAL_NAME");
					JSONArray folders = MSRestAPIDataCollector.getInstance().getObjects(folderReq.clone());
					// The recoverable-deletions folder is appended after the listed folders, so it
					// is collected last.
					folders.put(MSRestAPIDataCollector.getInstance().getObject(recoverableFolderReq.clone()));

					// Stops between folders once the job is stopped; links gathered so far are
					// still saved below.
					for (int i = 0; i < folders.length() && !job.isStopped(); i++) {
						try {
							JSONObject folder = folders.getJSONObject(i);
							logger.info(folder.toString());
							mailDelta.setPathValue("{folder_id}", folder.getString("id"));
							parentFolderName = folder.getString("displayName");


							// A known folder resumes from its stored DELTA_URL and the returned
							// DELTA_LINK is written back into the same JSON entry. An unknown
							// folder starts from the initial URL and its entry becomes the bare
							// link string.
							if (folderDeltaMap.has(folder.getString("id"))) {
								mailDelta.setUrl(folderDeltaMap.getJSONObject(folder.getString("id")).getString("DELTA_URL"));
								JSONObject deltaDetails = MSRestAPIDataCollector.getInstance().collectData(mailDelta.clone(), this, applicationTokenCredentials);
								folderDeltaMap.getJSONObject(folder.getString("id")).put("DELTA_URL", deltaDetails.getString("DELTA_LINK"));

							} else {
								mailDelta.setUrl(mailDeltaUrl);
								JSONObject deltaDetails = MSRestAPIDataCollector.getInstance().collectData(mailDelta.clone(), this, applicationTokenCredentials);
								folderDeltaMap.put(folder.getString("id"), deltaDetails.getString("DELTA_LINK"));
							}
						}catch(Exception e){
							logger.log(Level.INFO,"Exception getting mails:::",e);
						}
					}

					// Existing sync rows get the new DELTA_URL. Folders without a row get a new
					// one, using the folder id as MAILBOX_FOLDER_NAME too.
					Iterator<String> keys = folderDeltaMap.keys();
					while (keys.hasNext()) {
						String id = keys.next();
						Row r = deltaDo.getRow("O365MbxFoldersDeltaSync", new Criteria(Column.getColumn("O365MbxFoldersDeltaSync", "MAILBOX_FOLDER_ID"), id, 0));
						if (r != null) {
							r.set("DELTA_URL", folderDeltaMap.getJSONObject(id).get("DELTA_URL"));
							deltaDo.updateRow(r);
						} else {
							r = new Row("O365MbxFoldersDeltaSync");
							r.set("DELTA_URL", folderDeltaMap.get(id));
							r.set("MAILBOX_FOLDER_ID", id);
							r.set("OBJECT_ID", target.get("OBJECT_ID"));
							r.set("REPORT_PROFILE_ID", reportProfileId);
							r.set("MAILBOX_FOLDER_NAME", id);
							r.set("O365_ACCOUNT_ID", accountId);
							deltaDo.addRow(r);
						}
					}
					CommonUtil.getPersistenceLite().update(deltaDo);
				}
				catch (Exception e){
					logger.log(Level.INFO,"Exception getting folders:::",e);
				}
			}
			countIds = 0;

			
			if (job.isStopped()) {
				status= "STOPPED";
			} else {
				status= "SUCCESS";
			}


		} catch (Exception e) {
			logger.log(Level.INFO, "Report Profile Id:" + reportProfileId + " Profile Name:" + auditProps.optString("REPORT_PROFILE_NAME"), e);
			// The job ends with the MSRestAPIException custom message, or with a generic key for
			// any other exception. The return still runs finally.
			job.completeJobWithError(e instanceof MSRestAPIException ? ((MSRestAPIException) e).getCustomMessage() : "o365.job.unexpected_exception", true);
			status = "ERROR";
			return;

		} finally {
			try {
			// Runs on success, stop and error alike: both tables are flushed, the admin is
			// notified when anything matched, the job is completed and the status is recorded.
			queue.updateTable(queue.getRegisteredTable(auditProps.getJSONObject("TABLE_DETAILS").keys().next().toString()));
			} catch (JSONException e) {
				logger.log(Level.INFO,"Update Table",e);
			}
			queue.updateTableInstance(reportProfileId);
			try{
			// Notification failures are caught, so completeJob and the status update still run.
			if (job.getCount() > 0) {
				new EmailNotificationHandler().notifyAdmin(reportProfileId, lastModified, auditProps);
			}
			}catch(Exception e){
				logger.log(Level.INFO,"Exception in notification",e);
			}
			job.completeJob();
			// lastModified is recorded only when at least one message matched; otherwise null is
			// passed.
			ProfileHandler.updateProfileGenerationStatus(reportProfileId, job.getGenerationId(), status, job.getCount() > 0 ? lastModified : null);

		}
	}

	/**
	 * Routes every flush of the result map instance to the static add merge.
	 */
	private DBTableUpdater getMailsTableUpdater(Long reportProfileId) {
		return new DBTableUpdater() {
			private Long id = reportProfileId;
			@Override
			public void addOrUpdate(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap) {
				MailContentListener.add(table, rowsMap);
			}


		};
	}

	/**
	 * Answers from the job's stop flag.
	 */
	@Override
	public boolean isStopped() {
		return job.isStopped();
	}

	/**
	 * Mirrors a newly added mail row into a result row. HASH_ID, INTERNET_MESSAGE_ID and
	 * PARENT_FOLDER_ID come from the added row, REMOVED is "new", the shared lastModified is the
	 * time flag, and every other column is EMPTY so add leaves it alone. The row is queued under
	 * its HASH_ID.
	 */
	private void newMailsListener(String table, Row row) {
		DBTable dbTable = queue.getRegisteredTableWithInstance("O365ReportProfileResultMap", reportProfileId);
		Object[] objects = new Object[dbTable.getSchema().size()];
		Hashtable<String, Integer> hashtable = dbTable.getSchema();
		for (String s : hashtable.keySet()) {
			switch(s){
				case "HASH_ID":
					objects[hashtable.get(s)] = row.get("HASH_ID");
					break;
				case "REPORT_PROFILE_ID":
					objects[hashtable.get(s)] = reportProfileId;
					break;
				case "INTERNET_MESSAGE_ID":
					objects[hashtable.get(s)] = row.get("INTERNET_MESSAGE_ID");
					break;
				case "REMOVED":
					objects[hashtable.get(s)] = "new";
					break;
				case "PARENT_FOLDER_ID":
					objects[hashtable.get(s)] = row.get("PARENT_FOLDER_ID");
					break;
				case "LAST_UPDATED_TIME_FLAG":
					objects[hashtable.get(s)] = lastModified;
					break;
				default:
					objects[hashtable.get(s)] = DBTable.EMPTY;
					break;
			}
		}
		Object pk = objects[hashtable.get("HASH_ID")];
		DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(pk, objects, false);
		queue.addTableRow(dbTable, dbTableRow, pk);
	}

	/**
	 * Mirrors an updated mail row. HASH_ID and PARENT_FOLDER_ID come from the old row, while
	 * INTERNET_MESSAGE_ID and REMOVED come from the new values, looked up through the mail table's
	 * schema.
	 */
	private void oldMailsListener(DBTable table, Row newRow, Row row, Object[] values) {
		DBTable dbTable = queue.getRegisteredTableWithInstance("O365ReportProfileResultMap", reportProfileId);
		Object[] objects = new Object[dbTable.getSchema().size()];
		Hashtable<String, Integer> hashtable = dbTable.getSchema();
		Hashtable<String, Integer> schema = table.getSchema();
		for (String s : hashtable.keySet()) {
			switch(s){
				case "HASH_ID":
					objects[hashtable.get(s)] = row.get("HASH_ID");
					break;
				case "REPORT_PROFILE_ID":
					objects[hashtable.get(s)] = reportProfileId;
					break;
				case "INTERNET_MESSAGE_ID":
					objects[hashtable.get(s)] = values[schema.get("INTERNET_MESSAGE_ID")];
					break;
				case "REMOVED":
					// An EMPTY value means no removal marker and gives "new". Otherwise the value
					// is parsed as JSON and its reason is taken, so {"reason":"deleted"} gives
					// "deleted".
					Object v = values[schema.get("REMOVED")];
					if (DBTable.EMPTY.equals(v)) {
						objects[hashtable.get(s)] = "new";
					} else {
						try {
							JSONObject rem = new JSONObject(v.toString());
							objects[hashtable.get(s)] = rem.get("reason");
						} catch (JSONException e) {
							// On a parse failure the slot stays null rather than EMPTY, and add
							// treats null as a value to write.
							logger.log(Level.SEVERE, "", e);
						}
					}
					break;
				case "PARENT_FOLDER_ID":
					objects[hashtable.get(s)] = row.get("PARENT_FOLDER_ID");
					break;
				case "LAST_UPDATED_TIME_FLAG":
					objects[hashtable.get(s)] = lastModified;
					break;
				default:
					objects[hashtable.get(s)] = DBTable.EMPTY;
					break;
			}
		}
		// Keyed by HASH_ID, as in newMailsListener, so an add and an update of the same mail share
		// one queue key.
		Object pk = objects[hashtable.get("HASH_ID")];
		DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(pk, objects, false);
		queue.addTableRow(dbTable, dbTableRow, pk);
	}
}
