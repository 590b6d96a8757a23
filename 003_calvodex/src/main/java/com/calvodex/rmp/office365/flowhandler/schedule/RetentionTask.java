/*
 * Deletes mailbox items whose LAST_MODIFICATION_TIME is older than a retention cutoff from a
 * backup schedule's Elasticsearch indices, then clears the stored TOTAL_COUNT of the folders and
 * mailbox summaries those items belonged to. deleteOldMailboxItems works out the cutoff and calls
 * getOldMailboxItems once per configured mailbox. That method lists the indices that exist,
 * records the parent folders of the matching items, sends a retried delete-by-query, and queues
 * the count resets. The resets go through one shared ESIndexer, which is closed in
 * deleteOldMailboxItems' finally block, so an instance serves a single run.
 */
package com.calvodex.rmp.office365.flowhandler.schedule;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.office365.backup.O365BackupServer;
import com.calvodex.rmp.office365.backup.O365BackupUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class RetentionTask {
	Long backupId = null;
	JSONObject backupDetails = null;
	Date retentionStartTime = null;
	ESIndexer indexer;
	/**
	 * Counts only hits from indices starting with o365mailbox_, summed over every mailbox. It is
	 * tallied before the delete is sent, so it is the number of matches found, not of deletions
	 * confirmed.
	 */
	long itemsCountToBeDeleted = 0;
	BackupCollector backupCollector;

	public RetentionTask(Long backupId, JSONObject backupDetails, Date backupStartTime, BackupCollector backupCollector) {
		LogWriter.office365.info("API called: RetentionTask.RetentionTask(Long backupId, JSONObject backupDetails, Date backupStartTime)");
		this.backupId = backupId;
		this.backupDetails = backupDetails;
		this.retentionStartTime = backupStartTime;
		// All folder and mailbox count resets in this run are queued on this one indexer.
		indexer = new ESIndexer("retention_" + backupId);
		this.backupCollector = backupCollector;
		LogWriter.office365.info("RetentionTask object created");
	}

	public long getItemsCountToBeDeleted() {
		return itemsCountToBeDeleted;
	}

	/**
	 * Nothing happens when backupDetails is null. If getRetentionDate returns null, no mailbox is
	 * touched, but the indexer is still closed in finally.
	 */
	public void deleteOldMailboxItems() {
		if (backupDetails != null) {
			try {
				Date dateToCheck = O365BackupUtil.getRetentionDate(backupDetails, retentionStartTime);
				LogWriter.office365.info("Retention date to check for backupId : " + this.backupId + " is = " + dateToCheck);
				if (dateToCheck != null) {
					JSONArray configuredMbxs = O365BackupServer.getConfiguredMailboxes(backupId);
					for (int i = 0; i < configuredMbxs.length(); i++) {
						JSONObject mbxInfo = configuredMbxs.getJSONObject(i);
						Long mailboxId = mbxInfo.getLong("MAILBOX_ID");

						getOldMailboxItems(mailboxId, dateToCheck);
					}
					// Pending updates must finish before the finally block closes the indexer.
					indexer.waitForCompletion();
				}
			} catch (Exception ex) {
				LogWriter.office365.severe("RetentionTask.deleteOldMailboxItems: Exception Stack Trace : " + LogWriter.getStackTrace(ex));
			} finally {
				indexer.close();
			}
		}
	}

	/**
	 * Builds a comma-separated index list from the mailbox's two indices plus one temp index per
	 * backup identifier, keeping only those that exist. Example: mailbox 5, schedule 9,
	 * identifiers [100, 101], all present, gives
	 * "o365mailbox_5_9,o365mailboxdata_5_9,temp_o365mailbox_100,temp_o365mailbox_101". Any
	 * exception is logged and swallowed, so the caller's loop continues with the next mailbox.
	 */
	private void getOldMailboxItems(Long mailboxId, Date dateToCheck) {
		String indices = "";
		try {
			ArrayList<String> indicesArray = new ArrayList<String>();

			if (ESIndexer.indexExitsWithRetry("o365mailbox_" + mailboxId + "_" + backupId)) {
				indicesArray.add("o365mailbox_" + mailboxId + "_" + backupId);
			}
			if (ESIndexer.indexExitsWithRetry("o365mailboxdata_" + mailboxId + "_" + backupId)) {
				indicesArray.add("o365mailboxdata_" + mailboxId + "_" + backupId);
			}
			ArrayList<Long> backupIdentifiers = O365BackupUtil.getAllBackupIdentifiers(backupId);
			for (long backupIdentifier : backupIdentifiers) {
				if (ESIndexer.indexExitsWithRetry("temp_o365mailbox_" + backupIdentifier)) {
					indicesArray.add("temp_o365mailbox_" + backupIdentifier);
				}
			}
			for (String indexName : indicesArray) {
				// A comma is added only once the string is non-empty, so the list has no leading
				// comma.
				indices = indices + ((indices.equalsIgnoreCase("")) ? "" : ",") + indexName ;
			}

			Response response = null;
			HashMap<Long, HashSet<String>> foldersToBeUpdated = new HashMap<Long, HashSet<String>>();
			if (!indices.equalsIgnoreCase("")) {
				ESRetriever retriever = new ESRetriever(indicesArray.toArray(new String[0]));

				// Parent folders are read before the delete, because the matching documents are
				// gone afterwards.
				retriever.setIncludeAndExcludeFields(new String[] {"BACKUP_IDENTIFIER","PARENT_FOLDER_ID"}, new String[0]);
				retriever.setQuery(ESQueryUtil.getLessThanRangeQueryBuilder("LAST_MODIFICATION_TIME", dateToCheck.getTime()));
				ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();

				for (SearchHit searchHit : searchHits) {
					if (searchHit.getIndex().startsWith("o365mailbox_")) {
						itemsCountToBeDeleted++;
					}
					Map<String, Object> source = searchHit.getSourceAsMap();
					// Every hit must carry BACKUP_IDENTIFIER and PARENT_FOLDER_ID. A missing field
					// throws into the outer catch, which abandons this mailbox before any delete
					// is sent.
					long backupIdentifier = Long.parseLong(source.get("BACKUP_IDENTIFIER").toString());
					if (!foldersToBeUpdated.containsKey(backupIdentifier)) {
						foldersToBeUpdated.put(backupIdentifier, new HashSet<String>());
					}
					foldersToBeUpdated.get(backupIdentifier).add(source.get("PARENT_FOLDER_ID").toString());
				}
					
				// This is the same condition as the retriever query. "lt" is strict, so an item
				// modified exactly at the cutoff is kept.
				JSONObject query = new JSONObject().put("range", new JSONObject().put("LAST_MODIFICATION_TIME", new JSONObject().put("lt", dateToCheck.getTime())));
				JSONObject requestBody = new JSONObject().put("query", query);
				HttpEntity entity = new NStringEntity(requestBody.toString(),ContentType.APPLICATION_JSON);
				Map<String, String> params = Collections.emptyMap();
				RestClient restClient = ESUtil.getRestClient();
				boolean alwaysRetry = true;
				boolean isRetryableException = false;
				boolean stopRetrying = false;
				// Up to three attempts, each with a longer timeout and a fresh client after the first
				for (int i = 0; i < 3; i++) {
					if (i != 0) {
						restClient = ESUtil.getRestClientForRetry(i, isRetryableException);
						LogWriter.office365.severe("Retry delete query in RetentionTask.getOldMailboxItems mailbox [" + mailboxId + "] in schedule [" + backupId + "]. Indices: " + indices);
					}
					try {
						// The timeout grows by attempt: 60s, 120s, then 180s. conflicts=proceed
						// keeps version conflicts from aborting the delete.
						response = restClient.performRequest("POST", indices + "/_delete_by_query?conflicts=proceed&timeout=" + (60 * i + 60) + "s", params, entity, new Header[0]);
					} catch (Exception e) {
						isRetryableException = ESUtil.isRetryableException(e);
						stopRetrying = ESUtil.checkHealthAndStopRetrying(alwaysRetry, indices);
						LogWriter.office365.severe("RetentionTask.getOldMailboxItems 1 mailbox [" + mailboxId + "] in schedule [" + backupId + "]. Indices: " + indices + " isRetryableException: " + isRetryableException + " stopRetrying: " + stopRetrying + (isRetryableException ? (" Exception: " + e) : (" Exception Stack Trace:\n" + LogWriter.getStackTrace(e))));
					}
					// Only the retry clients are closed here. The client from getRestClient on the
					// first attempt is left open.
					if (i != 0) {
						ESUtil.closeClient(restClient);
					}
					// Because alwaysRetry is true, the middle clause never breaks the loop. It
					// ends on a response, on the health check saying stop, or after three
					// attempts, and response can stay null.
					if ((response != null) || ((!isRetryableException) && (!alwaysRetry)) || (stopRetrying)) {
						break;
					}
				}
			}

			String responseString = "";
			boolean needToUpdateFolderCount;
			try {
				// A null response, from no indices or from all attempts failing, throws here. The
				// catch then sets the flag to true, so counts are reset whenever the outcome is
				// unknown. They are skipped only when "deleted" is confirmed as 0; for example, 0
				// gives false and 12 gives true.
				responseString = EntityUtils.toString(response.getEntity());
				JSONObject jsonObject = new JSONObject(responseString);
				needToUpdateFolderCount = Long.compare(Long.parseLong(jsonObject.get("deleted").toString()), 0) > 0;
			} catch (Exception e) {
				needToUpdateFolderCount = true;
			}
			if (needToUpdateFolderCount && (indicesArray.size() > 0)) {
				// The loop runs over backupIdentifiers, so a BACKUP_IDENTIFIER seen in the hits
				// but absent from that list gets no reset.
				for (long backupIdentifier : backupIdentifiers) {
					if (!foldersToBeUpdated.containsKey(backupIdentifier)) {
						continue;
					}
					for (String folderId : foldersToBeUpdated.get(backupIdentifier)) {
						updateFolderCountToNull(mailboxId, backupId, backupIdentifier, folderId);
					}
					Map<String, Object> source = new HashMap<String, Object>();
					source.put("TOTAL_COUNT", null);
					// The mailbox summary document, with id
					// mailbox_<mailboxId>_<backupIdentifier>, also has its TOTAL_COUNT cleared.
					indexer.updateDocument(new ESIndexer.Document("o365mailbox_" + mailboxId + "_" + backupId, "_doc", "mailbox_" + mailboxId + "_" + backupIdentifier).setSource((HashMap) source));
				}
				indexer.waitForCompletion();
			}
			LogWriter.office365.info("RetentionTask: deleted items from mailbox [" + mailboxId + "] in schedule [" + backupId + "]. Indices: " + indices + ". needToUpdateFolderCount: " + needToUpdateFolderCount + ". ES Delete response:\n" + responseString);
		} catch (Exception ex) {
			LogWriter.office365.severe("RetentionTask.getOldMailboxItems mailbox [" + mailboxId + "] in schedule [" + backupId + "]. Indices: " + indices + ": Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Clears TOTAL_COUNT on folder documents that have this FOLDER_ID and a BACKUP_IDENTIFIER at
	 * or above the given one, so later snapshots of the same folder are reset too. Each reset is
	 * reported to backupCollector with the document id and that document's own identifier. Errors
	 * are logged and swallowed.
	 */
	private void updateFolderCountToNull(long mailboxId, long backupId, long backupIdentifier, String folderId) {
		try {
			String indexName = "o365mailbox_" + mailboxId + "_" + backupId;
			ESRetriever retriever = new ESRetriever(indexName);

			BoolQueryBuilder query = new BoolQueryBuilder();
			TermQueryBuilder typeQuery = ESQueryUtil.getTermQueryBuilder("TYPE", "folder");
			query.must(typeQuery);
			RangeQueryBuilder backupIdentifierQuery = ESQueryUtil.getGreaterThanOrEqualToRangeQueryBuilder("BACKUP_IDENTIFIER", backupIdentifier);
			query.must(backupIdentifierQuery);
			TermQueryBuilder folderIdQuery = ESQueryUtil.getTermQueryBuilder("FOLDER_ID", folderId);
			query.must(folderIdQuery);
			
			retriever.setQuery(query);
			retriever.setIncludeAndExcludeFields(new String[] {"BACKUP_IDENTIFIER"}, new String[0]);
			ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
			for (SearchHit searchHit : searchHits) {
				HashMap<String, Object> source = new HashMap<>();
				source.put("TOTAL_COUNT", null);
				indexer.updateDocument(new ESIndexer.Document(indexName, "_doc", searchHit.getId()).setSource(source));
				backupCollector.setFoldersToBeUpdated(mailboxId, folderId, searchHit.getId(), Long.parseLong(searchHit.getSourceAsMap().get("BACKUP_IDENTIFIER").toString()));
			}

		} catch (Exception e) {
			LogWriter.office365.severe("RetentionTask.updateFolderCountToNull: Exception Stack Trace : " + LogWriter.getStackTrace(e));
		}
	}
}
