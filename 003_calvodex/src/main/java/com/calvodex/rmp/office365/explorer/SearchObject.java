/*
 * Runs Elasticsearch searches over the per-mailbox Office 365 backup indices of one backup point,
 * and can copy those mailboxes into one shared temp index so later searches read from it.
 * getSearchHits builds one bool query per mailbox from the item ids that
 * getItemsIdsUsingAggregation picks and from the user's filter groups, which getFilterElementQuery
 * turns into queries. It runs every query on a thread pool and then gathers hits, totals and
 * optional sums. Reindex progress lives in the BackupPoint that the constructor registers, and
 * reindex wraps its work in that point's lockCheck/lockRelease. Static members keep a lazily
 * loaded, LOCK-guarded map of mailbox indices awaiting deletion, stored in table
 * RMPO365MailboxesToBeDeleted, and each new instance drains the entries that match its filter.
 */
package com.calvodex.rmp.office365.explorer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.ClientUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.es.ESRetrieverThread;
import com.calvodex.rmp.es.ESRetrieverThreadPool;
import com.calvodex.rmp.es.MultiSearchAPI;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.office365.backup.O365BackupServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchObject {
	
	private SearchFilter searchFilter;
	/**
	 * Runs one retriever per mailbox in getSearchHits; getSearchHits shuts it down and waits for
	 * it before reading any results.
	 */
	private ESRetrieverThreadPool esRetrieverThreadPool = new ESRetrieverThreadPool(5);
	private String newIndexName;
	/**
	 * Sum of the per-mailbox totals from the latest getSearchHits call; 0 until that call
	 * succeeds.
	 */
	private long totalHits;
	/**
	 * When true, getSearchHits blocks in waitForReindexing for each mailbox before it builds that
	 * mailbox's query.
	 */
	private boolean reindexStrict = false;
	/**
	 * Batch size for copying ids into the temp index, e.g. 4500 ids are copied as slices 0-2000,
	 * 2000-4000 and 4000-4500.
	 */
	private final static int IDS_COUNT_PER_REINDEX_QUERY = 2000;
	/**
	 * Maps a backup id to the mailbox ids whose indices still have to be deleted; null until
	 * initializeFailedToDeleteList loads it, and only read or changed while holding LOCK.
	 */
	private static HashMap<Long, ArrayList<Long>> failedToDeleteList = null;
	private final static Object LOCK = new Object();

	/**
	 * The backup point must be registered first, because every later getBackupPoint call for this
	 * identifier expects it to exist.
	 */
	public SearchObject(SearchFilter searchFilter) {
		this.searchFilter = searchFilter;
		newIndexName = "temp_o365mailbox_" + searchFilter.backupIdentifier;
		BackupPointManager.getInstance().registerBackupPoint(searchFilter.backupIdentifier);
		preCheckForIndicesToBeDeleted();
	}

	/**
	 * Counts documents in the temp index with size 0, so no hits are fetched; -1 counts
	 * everything, otherwise the "index" field, which records each copied document's source index,
	 * limits the count to one mailbox.
	 */
	private Long getNewIndexDocsCount(long mailboxId) {
		ESRetriever retriever = new ESRetriever(newIndexName);
		if (mailboxId != -1) {
			retriever.setQuery(ESQueryUtil.getTermQueryBuilder("index", "o365mailbox_" + mailboxId + "_" + searchFilter.backupId));
		}
		retriever.setSize(0);
		retriever.execute();
		return retriever.getTotalHits();
	}

	/**
	 * Trusts the cached flag first; otherwise compares the temp index count with the count reindex
	 * recorded, e.g. recorded 3000 and 3000 found marks the mailbox complete; no recorded count
	 * means the copy has not reached this mailbox.
	 */
	private boolean isReindexed(long mailboxId) {
		BackupPointManager.BackupPoint backupPoint = BackupPointManager.getInstance().getBackupPoint(searchFilter.backupIdentifier);
		if (backupPoint.isReindexed(mailboxId)) {
			return true;
		}
		Long reindexCount = backupPoint.getReindexCountForMailbox(mailboxId);
		if (reindexCount != null) {
			boolean isReindexed = getNewIndexDocsCount(mailboxId).equals(reindexCount);
			if (isReindexed) {
				backupPoint.setReindexingComplete(mailboxId);
			}
			return isReindexed;
		}
		return false;
	}

	/**
	 * reindex returns at once if the copy is already started or the lock is held elsewhere, so
	 * this polls every 10 ms until the counts match; any exception ends the wait and is only
	 * logged.
	 */
	private void waitForReindexing(long mailboxId) {
		try {
			reindex();
			while (!isReindexed(mailboxId)) {
				Thread.sleep(10);
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in SearchObject.waitForReindexing: " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Copies every mailbox of the backup point into the temp index under the backup point's lock,
	 * recording each mailbox's expected count before its batches are sent so isReindexed can judge
	 * completion.
	 */
	private void reindex() {
		try {
			if (BackupPointManager.getInstance().getBackupPoint(searchFilter.backupIdentifier).lockCheck()) {
				if (BackupPointManager.getInstance().getBackupPoint(searchFilter.backupIdentifier).isReindexingStarted()) {
					return;
				}
				// The routing template is set before the index is created so the new index is
				// placed on the repository's node; if it cannot be set, the exception skips the
				// whole copy and is logged.
				if (!updateRoutingAllocation()) {
					throw new Exception("Temp index routing allocation failed for " + newIndexName);
				}
				ESIndexer.createIndex(newIndexName, null);
				JSONArray mailboxes = O365ExplorerServer.getMailboxes(searchFilter.backupId, searchFilter.backupIdentifier, true);
				ESReindexer reindexer = new ESReindexer();
				for (int j = 0; j < mailboxes.length(); j++) {
					long mailboxId = mailboxes.getLong(j);
					// Only the ids chosen by the aggregation are copied, so the temp index holds
					// the same item versions a direct search would use.
					ArrayList<String> itemIds = getItemsIdsUsingAggregation(mailboxId, null);
					int idsSize = itemIds.size();
					ESRetriever retriever = new ESRetriever("o365mailbox_" + mailboxId + "_" + searchFilter.backupId);
					// Counts how many of these ids exist in the source index; this number, not
					// idsSize, is what isReindexed later compares against.
					retriever.setIncludeAndExcludeFields(new String[] {}, new String[] {});
					retriever.setQuery(ESQueryUtil.getIdsQueryBuilder(itemIds.toArray(new String[0])));
					retriever.setSize(0);
					retriever.executeWithRetry();
					long itemsCountInOriginalIndex = retriever.getTotalHits();
					BackupPointManager.getInstance().getBackupPoint(searchFilter.backupIdentifier).setReindexCountHash(mailboxId, itemsCountInOriginalIndex);
					int itemsPerRequest = IDS_COUNT_PER_REINDEX_QUERY;
					int reindexedItemsCount = 0;
					LogWriter.elasticsearch.info("Office365: Reindexing started - New Index Name: " + newIndexName + ", Mailbox: " + mailboxId + ", Documents count: " + itemsCountInOriginalIndex);
					// The loop ends once reindexedItemsCount reaches idsSize; the last slice is
					// trimmed, e.g. i=4000 with idsSize 4500 gives toIndex 4500.
					for (int i = 0; reindexedItemsCount < idsSize; i = (i + itemsPerRequest)) {
						reindexer.setSourceIndex("o365mailbox_" + mailboxId + "_" + searchFilter.backupId);
						reindexer.setTargetIndex(newIndexName);
						int toIndex = i + itemsPerRequest;
						if (toIndex > idsSize) { // for last iteration of loop
							toIndex = idsSize;
						}
						reindexer.setIdsQuery(new JSONArray(itemIds.subList(i, toIndex)));
						reindexer.reindex();
						reindexedItemsCount += (toIndex - i);
					}
				}
				// Marked started only after every mailbox is copied; if an exception stops the
				// copy, the flag stays unset and a later call tries again.
				BackupPointManager.getInstance().getBackupPoint(searchFilter.backupIdentifier).setReindexingStarted();

			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in SearchObject.reindex: " + LogWriter.getStackTrace(e));
		} finally {
			// Runs on every exit path, including the early return, so the lock is never left held.
			BackupPointManager.getInstance().getBackupPoint(searchFilter.backupIdentifier).lockRelease();
		}
	}

	/**
	 * Returns true only if the repository details name a node and the settings update reports
	 * "Success"; missing details or no NODE_NAME give false.
	 */
	private boolean updateRoutingAllocation() throws JSONException {
		JSONObject repoDetails = O365BackupServer.getRepositoryDetails(searchFilter.backupId);
		if (repoDetails != null && repoDetails.has("NODE_NAME")) {
			String templateName = "routing_allocation_exchange_temp_" + searchFilter.backupIdentifier;
			String nodeName = repoDetails.getString("NODE_NAME");
			JSONArray indexes = new JSONArray();
			indexes.put(newIndexName);
			JSONObject status = UpdateDynamicSettings.updateSettings(templateName, UpdateDynamicSettings.indexRoutingAllocationInclude, nodeName, indexes);
			return status.getString("Status").equalsIgnoreCase("Success");
		}
		return false;
	}

	public long getTotalHits() {
		return totalHits;
	}

	/**
	 * Chooses the newest version of each item at or before the backup point. A cardinality count
	 * first sizes a partitioned terms aggregation on ITEM_ID, and each bucket's top hit, sorted by
	 * BACKUP_IDENTIFIER descending, supplies the id. idPrefix turns ids into temp index ids.
	 */
	private ArrayList<String> getItemsIdsUsingAggregation(long mailboxId, String idPrefix) {
		ArrayList<String> itemIds = new ArrayList<String>();
		try {
			String indexName = "o365mailbox_" + mailboxId + "_" + searchFilter.backupId;
			ESRetriever retriever = new ESRetriever(indexName);
			BoolQueryBuilder query = new BoolQueryBuilder();
			// Either only documents written at exactly this backup point, or every version up to
			// and including it.
			if (searchFilter.includeOnlyChangesAtBackupPoint) {
				query.must(ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", searchFilter.backupIdentifier));
			} else {
				query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_IDENTIFIER", searchFilter.backupIdentifier));
			}
			query.mustNot(ESQueryUtil.getTermQueryBuilder("TYPE", "folder"));
			query.mustNot(ESQueryUtil.getTermQueryBuilder("TYPE", "mailbox"));
			retriever.setQuery(query);
			retriever.setSize(0);
			retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("CARDINALITY", "ITEM_ID"));
			retriever.executeWithRetry();
			Aggregations aggregations = retriever.getAggregations();
			// The cardinality is approximate, so it is raised by 1.5x plus 1, e.g. 12000 becomes
			// 18001 and splits into 2 partitions of at most 10000 buckets each.
			long approximateItems = ((long) Math.ceil(((Cardinality) aggregations.get("CARDINALITY")).getValue() * 1.5)) + 1;
			int numberOfPartitions = (int) Math.ceil((double) approximateItems / 10000);
			if (numberOfPartitions == 0) {
				numberOfPartitions = 1;
			}
			for (int i = 0; i < numberOfPartitions; i++) {
				retriever = new ESRetriever(indexName);
				retriever.setQuery(query);
				retriever.setSize(0);
				// For restore, the top hit carries BACKUP_IDENTIFIER, ID and ITEM_ID in its
				// source; otherwise no source is fetched and only the hit id is used.
				retriever.setAggregation(ESQueryUtil
						.getTermsAggregationBuilder("TERMS", "ITEM_ID", approximateItems, i, numberOfPartitions)
						.subAggregation(searchFilter.forRestore ? ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "BACKUP_IDENTIFIER", "desc", new String[] { "BACKUP_IDENTIFIER", "ID", "ITEM_ID" }, new String[] {}) : ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "BACKUP_IDENTIFIER", "desc", false)));
				retriever.executeWithRetry();
				aggregations = retriever.getAggregations();
				Terms terms = (Terms) aggregations.get("TERMS");
				List termsList = terms.getBuckets();
				JSONArray tempIdsArray = new JSONArray();
				for (int j = 0; j < termsList.size(); j++) {
					TopHits topHits = ((Terms.Bucket) termsList.get(j)).getAggregations().get("TOP_HITS");
					// Each bucket exists because it matched at least one document, so element 0,
					// the newest version, is always present.
					SearchHit hit = topHits.getHits().getHits()[0];
					String docId = hit.getId();
					// A null selectedItems means all items are selected, and a null
					// unselectedItems excludes none.
					if ((searchFilter.selectedItems == null || searchFilter.selectedItems.contains(docId)) && (searchFilter.unselectedItems == null || !searchFilter.unselectedItems.contains(docId))) {
						// Restore needs the data document's id, stored in ID; items without it are
						// queued and resolved below by a lookup in the data index.
						if (searchFilter.forRestore) {
							Map<String, Object> source = hit.getSourceAsMap();
							if (source.get("ID") == null) {
								tempIdsArray.put(new JSONObject().put("id", docId).put("bid", source.get("BACKUP_IDENTIFIER")).put("itemId", source.get("ITEM_ID")));
								continue;
							}
							docId = (String) source.get("ID");
						}
						if (idPrefix != null) {
							docId = idPrefix + docId;
						}
						itemIds.add(docId);
					}
				}
				// Looks up each queued item's data document by ITEM_ID and BACKUP_IDENTIFIER;
				// result j is paired with queue entry j, so results must come back in request
				// order.
				if (tempIdsArray.length() > 0) {
					MultiSearchAPI multiSearchRequest = new MultiSearchAPI(true);
					for (int j = 0; j < tempIdsArray.length(); j++) {
						JSONObject item = tempIdsArray.getJSONObject(j);
						ESRetriever retriever1 = new ESRetriever("o365mailboxdata_" + mailboxId + "_" + searchFilter.backupId);
						BoolQueryBuilder query1 = new BoolQueryBuilder();
						query1.must(ESQueryUtil.getTermQueryBuilder("ITEM_ID", item.getString("itemId")));
						query1.must(ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", item.getLong("bid")));
						retriever1.setQuery(query1);
						retriever1.setSize(1);
						multiSearchRequest.addRetriever(retriever1);
					}
					ArrayList<HashMap<String, Object>> searchResults = multiSearchRequest.executeAndRetrieveHits();
					for (int j = 0; j < searchResults.size(); j++) {
						HashMap<String, Object> searchResult = searchResults.get(j);
						// Failed or empty lookups are dropped, so those items are missing from the
						// returned list.
						if (!(boolean) searchResult.get("failed") && (long) searchResult.get("total") > 0) {
							SearchHit searchHit = ((ArrayList<SearchHit>) searchResult.get("searchHits")).get(0);
							String dataId = searchHit.getId();
							HashMap<String, Object> source = new HashMap<String, Object>();
							source.put("ID", dataId);
							// Stores the data id on the mailbox document, and on its temp copy
							// whose id is the source index name plus "_" plus the original id. It
							// also stores the mailbox id back on the data document, so later calls
							// need no lookup.
							ESIndexer.updateDocumentBulk(new ESIndexer.Document("o365mailbox_" + mailboxId + "_" + searchFilter.backupId, "_doc", tempIdsArray.getJSONObject(j).getString("id")).setSource(source));
							if (isReindexed(mailboxId)) {
								ESIndexer.updateDocumentBulk(new ESIndexer.Document(newIndexName, "_doc", "o365mailbox_" + mailboxId + "_" + searchFilter.backupId + "_" + tempIdsArray.getJSONObject(j).getString("id")).setSource(source));
							}
							source.put("ID", tempIdsArray.getJSONObject(j).getString("id"));
							ESIndexer.updateDocumentBulk(new ESIndexer.Document("o365mailboxdata_" + mailboxId + "_" + searchFilter.backupId, "_doc", dataId).setSource(source));
							itemIds.add(dataId);
						} 
					}
					// Flushes so the queued ID updates are sent before the ids are returned.
					ESIndexer.flushBulkProcessor();
				}
			}
			return itemIds;
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in SearchObject.getItemsIdsUsingAggregation: " + LogWriter.getStackTrace(e));
			// On any failure the error is passed on to the caller instead of returning a partial
			// or empty id list.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns one map per mailbox with mailboxId, items, total and, when needSum is set, sumValue;
	 * any exception is logged and null is returned. Fields come from the explicit list, else the
	 * restore field set, else the folder type's UI fields plus the common ones and Importance.
	 */
	public ArrayList<HashMap<String, Object>> getSearchHits() {
		try {
			HashMap<Long, ESRetriever> retrievers = new HashMap<>();
			JSONArray includeFields;
			if (searchFilter.includeFields != null) {
				includeFields = searchFilter.includeFields;
			} else if (searchFilter.forRestore) {
				includeFields = new JSONArray(MailboxExplorerConstants.restoreDataFields);
			} else {
				JSONObject fieldDetails = MailboxExplorerConstants.fieldDetails.getJSONObject(searchFilter.folderType);
				includeFields = JSONArrayUtil.merge(fieldDetails.getJSONArray("UIFields"), MailboxExplorerConstants.commonUIFields).put("Importance");
			}
			if (searchFilter.advancedSearch) {
				includeFields.put("PARENT_FOLDER_NAME");
			}
			for (Long mailboxId : searchFilter.mailboxes) {
				String indexName = (searchFilter.forRestore ? "o365mailboxdata_" : "o365mailbox_") + mailboxId + "_" + searchFilter.backupId;
				if (reindexStrict) {
					waitForReindexing(mailboxId);
				}
				// The temp index is used only for non-restore searches that need reindexing and
				// whose mailbox copy is complete.
				boolean isReindexed = !searchFilter.forRestore && searchFilter.isReindexingRequired && isReindexed(mailboxId);
				if (isReindexed) {
					indexName = newIndexName;
				}
				ESRetriever retriever = new ESRetriever(indexName);
				BoolQueryBuilder query = new BoolQueryBuilder();
				if (isReindexed) {
					// The temp index mixes all mailboxes, so the "index" term keeps only this
					// mailbox's copies.
					query.must(ESQueryUtil.getTermQueryBuilder("index", "o365mailbox_" + mailboxId + "_" + searchFilter.backupId));
					if (searchFilter.includeOnlyChangesAtBackupPoint) {
						query.must(ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER", searchFilter.backupIdentifier));
					}
				}
				// Copies already hold only the chosen versions, so the id restriction is needed
				// for them only when items are selected or unselected.
				if (!isReindexed || (searchFilter.selectedItems != null || searchFilter.unselectedItems != null)) {
					ArrayList<String> itemIds = getItemsIdsUsingAggregation(mailboxId, isReindexed ? "o365mailbox_" + mailboxId + "_" + searchFilter.backupId + "_" : null);
					query.must(ESQueryUtil.getIdsQueryBuilder(itemIds.toArray(new String[0])));
				}
				if (searchFilter.parentId != null) {
					query.must(ESQueryUtil.getTermQueryBuilder("PARENT_FOLDER_ID", searchFilter.parentId));
				}
				query.mustNot(ESQueryUtil.getTermQueryBuilder("IS_DELETED", "true"));
				query.mustNot(ESQueryUtil.getTermQueryBuilder("TYPE", "folder"));
				query.mustNot(ESQueryUtil.getTermQueryBuilder("TYPE", "mailbox"));
				if (searchFilter.advancedSearch) {
					query.must(ESQueryUtil.getTermQueryBuilder("ITEM_TYPE", searchFilter.folderType));
				}
				// Filter groups fold left to right. Within a group, each element after the first
				// joins what came before with its operator: "and" needs both, anything else needs
				// either. The first element's operator joins the whole group to the previous
				// groups, and "null" replaces them. E.g. [[A null, B or], [C and]] gives (A or B)
				// and C.
				BoolQueryBuilder filterQuery = new BoolQueryBuilder();
				if (searchFilter.filter != null) {
					for (int groupIndex = 0; groupIndex < searchFilter.filter.length(); groupIndex++) {
						BoolQueryBuilder groupQuery = new BoolQueryBuilder();
						JSONArray filterGroup = searchFilter.filter.getJSONArray(groupIndex);
						String groupOperator = null;
						for (int elementIndex = 0; elementIndex < filterGroup.length(); elementIndex++) {
							JSONObject filterElement = filterGroup.getJSONObject(elementIndex);
							BoolQueryBuilder elementQuery = getFilterElementQuery(filterElement);
							String elementOperator = null;
							if (elementIndex == 0) {
								groupOperator = filterElement.getString("operator");
							} else {
								elementOperator = filterElement.getString("operator");
							}
							if (elementOperator == null) {
								groupQuery = elementQuery;
							} else if (elementOperator.equalsIgnoreCase("and")) {
								groupQuery = new BoolQueryBuilder().must(groupQuery).must(elementQuery);
							} else {
								groupQuery = new BoolQueryBuilder().should(groupQuery).should(elementQuery);
							}
						}
						if (groupOperator.equalsIgnoreCase("null")) {
							filterQuery = groupQuery;
						} else if (groupOperator.equalsIgnoreCase("and")) {
							filterQuery = new BoolQueryBuilder().must(filterQuery).must(groupQuery);
						} else {
							filterQuery = new BoolQueryBuilder().should(filterQuery).should(groupQuery);
						}
					}
				}
				// With no filter this adds an empty bool query, which matches every document and
				// so narrows nothing.
				query.must(filterQuery);
				retriever.setQuery(query);
				// Paging applies only when from is set; size is then passed with it.
				if (searchFilter.from != null) {
					retriever.setRange(searchFilter.from, searchFilter.size);
				}
				if (searchFilter.sortField != null) {
					retriever.addSortField(searchFilter.sortField, searchFilter.isAscending);
				}
				retriever.setIncludeAndExcludeFields(JSONArrayUtil.toStringArray(includeFields), new String[] {});
				if (searchFilter.needSum) {
					retriever.setAggregation(ESQueryUtil.getSumAggregationBuilder("sum_aggr", searchFilter.sumField));
				}
				// The query runs on the pool now; its hits are read only after the pool has
				// terminated.
				esRetrieverThreadPool.runTask(new ESRetrieverThread(retriever));
				retrievers.put(mailboxId, retriever);
			}
			// The copy runs on the calling thread while the pooled searches are in flight, so this
			// call searches the original indices and later calls can use the temp index.
			if (searchFilter.isReindexingRequired) {
				reindex();
			}
			esRetrieverThreadPool.shutDown();
			while (!esRetrieverThreadPool.isTerminated()) {
				Thread.sleep(1);
			}
			// Reset before summing so the value reflects only this call.
			totalHits = 0;
			ArrayList<HashMap<String, Object>> returnValue = new ArrayList<HashMap<String, Object>>();
			for (Long mailbox : retrievers.keySet()) {
				HashMap<String, Object> searchResults = new HashMap<>();
				ESRetriever retriever = retrievers.get(mailbox);
				ArrayList<SearchHit> searchHits = retriever.getSearchHits();
				searchResults.put("mailboxId", mailbox);
				searchResults.put("items", searchHits);
				searchResults.put("total", retriever.getTotalHits());
				if (searchFilter.needSum) {
					searchResults.put("sumValue", ((Sum) retriever.getAggregations().get("sum_aggr")).getValue());
				}
				returnValue.add(searchResults);
				totalHits += retriever.getTotalHits();
			}
			return returnValue;
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in SearchObject.getSearchHits: " + LogWriter.getStackTrace(e));
			return null;
		}
	}
	
	/**
	 * Turns one filter element into a bool query using the field's search type from
	 * fieldsSearchType. Unknown types or selection types give an empty query that matches
	 * everything, and so does any exception, so a bad element adds no restriction.
	 */
	private static BoolQueryBuilder getFilterElementQuery(JSONObject filterElement) {
		try {
			BoolQueryBuilder query = new BoolQueryBuilder();
			String selectedField = filterElement.getString("selectedField");
			String fieldType = MailboxExplorerConstants.fieldsSearchType.getString(selectedField);
			String selectionType = filterElement.getString("selectionType");
			Object value = filterElement.get("value");
			switch (fieldType) {
			case "textWithKeyword":
				// Falls through on purpose: text fields are matched on their keyword subfield with
				// the same lowercase term and wildcard rules as keyword fields.
				selectedField += ".keyword";
			case "keyword":
				value = ((String) value).toLowerCase();
				switch (selectionType) {
				case "equals":
					query.must(ESQueryUtil.getTermQueryBuilder(selectedField, value));
					break;
				case "notEquals":
					query.mustNot(ESQueryUtil.getTermQueryBuilder(selectedField, value));
					break;
				case "contains":
					query.must(ESQueryUtil.getContainsWildcardQueryBuilder(selectedField, (String) value));
					break;
				case "notContains":
					query.mustNot(ESQueryUtil.getContainsWildcardQueryBuilder(selectedField, (String) value));
					break;
				case "startsWith":
					query.must(ESQueryUtil.getStartsWithWildcardQueryBuilder(selectedField, (String) value));
					break;
				case "endsWith":
					query.must(ESQueryUtil.getEndsWithWildcardQueryBuilder(selectedField, (String) value));
					break;
				default:
					break;
				}
				break;
			// These fields are always matched by exact term; selectionType is ignored.
			case "importance":
			case "priority":
			case "sensitivity":
			case "taskStatus":
				query.must(ESQueryUtil.getTermQueryBuilder(selectedField, value));
				break;
			case "percent":
				switch (selectionType) {
				case "equals":
					query.must(ESQueryUtil.getTermQueryBuilder(selectedField, value));
					break;
				case "notEquals":
					query.mustNot(ESQueryUtil.getTermQueryBuilder(selectedField, value));
					break;
				case "lessThan":
					query.must(ESQueryUtil.getLessThanRangeQueryBuilder(selectedField, value));
					break;
				case "greaterThan":
					query.must(ESQueryUtil.getGreaterThanRangeQueryBuilder(selectedField, value));
					break;
				case "between":
					// "between" expects value to be an object with from and to bounds.
					query.must(ESQueryUtil.getRangeQueryBuilder(selectedField, ((JSONObject) value).get("from"), ((JSONObject) value).get("to")));
					break;
				default:
					break;
				}
				break;
			case "text":
				// Every word of the escaped value must match, because the operator is AND.
				query.must(ESQueryUtil.getMatchQueryBuilder(selectedField, ClientUtil.htmlEscape((String) value), "AND"));
				break;
			case "date":
				// Dates expect value to be an object with start and end as long values.
				query.must(ESQueryUtil.getRangeQueryBuilder(selectedField, ((JSONObject) value).getLong("start"), ((JSONObject) value).getLong("end")));
				break;
			default:
				break;
			}
			return query;
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in SearchObject.getFilterElementQuery: " + LogWriter.getStackTrace(e));
			return new BoolQueryBuilder();
		}
	}
	
	public static void deleteTempIndex(long backupIdentifier) {
		ESIndexer.deleteIndex("temp_o365mailbox_" + backupIdentifier);
	}
	
	/**
	 * With forceDeleteAll the wildcard removes every temp index; otherwise only backup points
	 * whose checkLastUsedTime is true lose theirs, and a failure on one point is logged without
	 * stopping the rest.
	 */
	public static void deleteUnusedTempIndices(boolean forceDeleteAll) {
		if (forceDeleteAll) {
			ESIndexer.deleteIndex("temp_o365mailbox_*");
		} else {
			for (BackupPointManager.BackupPoint backupPoint : BackupPointManager.getInstance().getAllBackupPoints()) {
				try {
					if (backupPoint.checkLastUsedTime()) {
						deleteTempIndex(backupPoint.getBackupIdentifier());
					}
				} catch (Exception e) {
					LogWriter.office365.severe("deleteUnusedTempIndices: " + LogWriter.getStackTrace(e));
				}
			}
		}
	}
	
	/**
	 * Loads the pending deletions once, grouped by backup id. The map is created before the query
	 * runs, so if the query fails it stays empty and is not reloaded.
	 */
	private static void initializeFailedToDeleteList() {
		try {
			synchronized (LOCK) {
				if (failedToDeleteList == null) {
					failedToDeleteList = new HashMap<>();
					SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365MailboxesToBeDeleted"));
					query.addSelectColumn(Column.getColumn("RMPO365MailboxesToBeDeleted", "UNIQUE_ID"));
					query.addSelectColumn(Column.getColumn("RMPO365MailboxesToBeDeleted", "BACKUP_ID"));
					query.addSelectColumn(Column.getColumn("RMPO365MailboxesToBeDeleted", "MAILBOX_ID"));
					DataObject dataObject = CommonUtil.getPersistence().get(query);
					if (!dataObject.isEmpty()) {
						Iterator rows = dataObject.getRows("RMPO365MailboxesToBeDeleted");
						while (rows.hasNext()) {
							Row row = (Row) rows.next();
							Long backupId = (Long) row.get("BACKUP_ID");
							Long mailboxId = (Long) row.get("MAILBOX_ID");
							if (!failedToDeleteList.containsKey(backupId)) {
								failedToDeleteList.put(backupId, new ArrayList<>());
							}
							failedToDeleteList.get(backupId).add(mailboxId);
						}
					}
				}
			}
		} catch (Exception e) {
			LogWriter.office365.severe("SearchObject.getFailedToDeleteList: " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * For each mailbox, reads the backup id from the third "_" part of each matching index name,
	 * e.g. "o365mailbox_42_7" gives 7. It records new pairs in the map and adds them as rows in
	 * one insert; pairs already pending are skipped.
	 */
	public static void addToFailedToDeleteList(ArrayList<Long> mailboxes, String date) {
		try {
			initializeFailedToDeleteList();
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			for (Long mailboxId : mailboxes) {
				ArrayList<Long> backupIds = new ArrayList<>();
				// Index lookups happen outside LOCK; only changes to the map are made while
				// holding it.
				ArrayList<String> indices = ESIndexer.getIndicesWithRetry("o365mailbox_" + mailboxId + "_" + "*");
				for (String indexName : indices) {
					backupIds.add(Long.parseLong(indexName.split("_")[2]));
				}
				synchronized (LOCK) {
					for (Long backupId : backupIds) {
						if (!failedToDeleteList.containsKey(backupId)) {
							failedToDeleteList.put(backupId, new ArrayList<>());
						}
						if (failedToDeleteList.get(backupId).contains(mailboxId)) {
							continue;
						}
						failedToDeleteList.get(backupId).add(mailboxId);
						Row row = new Row("RMPO365MailboxesToBeDeleted");
						row.set("BACKUP_ID", backupId);
						row.set("MAILBOX_ID", mailboxId);
						row.set("DATE", date);
						dataObj.addRow(row);
					}
				}
			}
			CommonUtil.getPersistence().add(dataObj);
		} catch (Exception e) {
			LogWriter.office365.severe("SearchObject.addToFailedToDeleteList: " + LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Returns the pending-deletion rows for one mailbox and backup, or null when there are none or
	 * the query fails.
	 */
	private static DataObject getDataObj(Long mailboxId, Long backupId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365MailboxesToBeDeleted"));
            Criteria criteria = new Criteria(Column.getColumn("RMPO365MailboxesToBeDeleted", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("RMPO365MailboxesToBeDeleted", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
            query.addSelectColumn(Column.getColumn("RMPO365MailboxesToBeDeleted", "*"));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (dataObject.isEmpty()) {
                return null;
            }
            return dataObject;
        } catch (Exception e) {
            LogWriter.office365.severe("SearchObject.getDate: " + LogWriter.getStackTrace(e));
        }
        return null;
    }
	
	/**
	 * Processes pending mailboxes of this backup that are also in mailboxesToBeChecked. If the
	 * mailbox index exists, its mailbox-type documents are read first, both indices are deleted,
	 * and those documents are written back with an error message and a null total. The database
	 * row is then removed and the pair is cleared from the map.
	 */
	public static void preCheckForIndicesToBeDeleted(Long backupId, ArrayList<Long> mailboxesToBeChecked) {
		ESIndexer indexer = null;
		try {
			initializeFailedToDeleteList();
			synchronized (LOCK) {
				if (failedToDeleteList.containsKey(backupId)) {
					ArrayList<Long> mailboxesToBeDeleted = failedToDeleteList.get(backupId);
					ArrayList<Long> successfullyDeletedMailboxes = new ArrayList<>();
					for (Long mailboxToBeDeleted : mailboxesToBeDeleted) {
						if (mailboxesToBeChecked.contains(mailboxToBeDeleted)) {
							if (ESIndexer.indexExits("o365mailbox_" + mailboxToBeDeleted + "_" + backupId)) {
								ESRetriever retriever = new ESRetriever("o365mailbox_" + mailboxToBeDeleted + "_" + backupId);
								retriever.setQuery(ESQueryUtil.getTermQueryBuilder("TYPE", "mailbox"));
								ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
								// If the documents could not be read, nothing is deleted and the
								// mailbox stays pending for a later check.
								if (retriever.isFailed()) {
									continue;
								}
								ESIndexer.deleteIndexWithRetry("o365mailbox_" + mailboxToBeDeleted + "_" + backupId);
								ESIndexer.deleteIndexWithRetry("o365mailboxdata_" + mailboxToBeDeleted + "_" + backupId);
								DataObject dataObject = getDataObj(mailboxToBeDeleted, backupId);
								Row row = null;
								String errorMessage = "The backup data of this mailbox was deleted when you unlicensed this mailbox.";
								if (dataObject != null) {
									row = dataObject.getFirstRow("RMPO365MailboxesToBeDeleted");
									// Adds the stored date to the message when a database row
									// exists.
									errorMessage = "The backup data of this mailbox was deleted when you unlicensed this mailbox on " + row.get("DATE").toString() + ".";
								}
								indexer = new ESIndexer("UnmanageMailboxDuringExplore-" + mailboxToBeDeleted);
								for (SearchHit hit : searchHits) {
									HashMap<String, Object> source = (HashMap) hit.getSourceAsMap();
									source.put("ERROR_MSG", errorMessage);
									source.put("TOTAL_COUNT", null);
									indexer.indexDocument(new ESIndexer.Document(hit.getIndex(), "_doc", hit.getId()).setSource(source));
								}
								indexer.waitForCompletion();
								indexer.close();
								// If writing the summaries failed, the row and the map entry are
								// kept, so the mailbox is processed again later.
								if (indexer.isFailed()) {
									continue;
								}
								if (dataObject != null) {
									dataObject.deleteRow(row);
									CommonUtil.getPersistence().update(dataObject);
								}
								successfullyDeletedMailboxes.add(mailboxToBeDeleted);
							} else {
								// When the mailbox index is already gone, the entry is cleared
								// only if neither the mailbox index nor the data index remains.
								if (ESIndexer.getIndices("o365mailbox_" + mailboxToBeDeleted + "_" + backupId).size() == 0 && ESIndexer.getIndices("o365mailboxdata_" + mailboxToBeDeleted + "_" + backupId).size() == 0) {
									DataObject dataObject = getDataObj(mailboxToBeDeleted, backupId);
									if (dataObject != null) {
										dataObject.deleteRow(dataObject.getFirstRow("RMPO365MailboxesToBeDeleted"));
										CommonUtil.getPersistence().update(dataObject);
									}
									successfullyDeletedMailboxes.add(mailboxToBeDeleted);
								}
							}
						}
					}
					// Removal happens after the loop so the list is not changed while it is being
					// iterated.
					for (Long mailboxId : successfullyDeletedMailboxes) {
						failedToDeleteList.get(backupId).remove(mailboxId);
					}
					// Drops the backup id once nothing is pending for it, so containsKey stays a
					// reliable test.
					if (failedToDeleteList.get(backupId).size() == 0) {
						failedToDeleteList.remove(backupId);
					}
				}
			}
		} catch (Exception e) {
			LogWriter.office365.severe("SearchObject.preCheckForIndicesToBeDeleted: " + LogWriter.getStackTrace(e));
		} finally {
			// Closes the last indexer if an exception left it open.
			if (indexer != null) {
				indexer.close();
			}
		}
	}
	
	/**
	 * Checks only the mailboxes and backup of this instance's filter.
	 */
	private void preCheckForIndicesToBeDeleted() {
		preCheckForIndicesToBeDeleted(Long.valueOf(searchFilter.backupId), searchFilter.mailboxes);
	}
}
