/*
 * Recomputes TOTAL_COUNT for one mailbox snapshot and its folders in Elasticsearch, counting only
 * items that are not deleted and are neither folders nor mailbox records. Each update first asks
 * isReindexed whether the mailbox's documents have been fully copied into the
 * temp_o365mailbox_<backupIdentifier> index. If so, it queries that index filtered by the index
 * field; otherwise it queries o365mailbox_<mailboxId>_<backupId>, restricted to the ids from
 * getItemsIdsUsingAggregation. Folder counts come from a PARENT_FOLDER_ID terms aggregation and
 * are written back per folder document. The ESIndexer is either supplied by the caller or created
 * and closed on each call.
 */
package com.calvodex.rmp.office365.explorer;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;

public class CountUpdateObject
{
	private long backupId;
	/**
	 * backupId selects the per-mailbox source index; backupIdentifier picks the snapshot, bounds
	 * BACKUP_IDENTIFIER, and names both the temp index and the mailbox document.
	 */
	private long backupIdentifier;
	private long mailboxId;
	private String newIndexName;
	/**
	 * Cached result of getItemsIdsUsingAggregation; null means it has not been computed yet or the
	 * last attempt failed.
	 */
	private ArrayList<String> itemIdsFoundUsingAggregation;
	/**
	 * Maps with folderId and docId keys, set by setFoldersToBeUpdated and used by the no-argument
	 * updateFoldersCount.
	 */
	private ArrayList<HashMap<String,String>> folders;
	private ESIndexer indexer;
	private boolean externalIndexer;

	public CountUpdateObject(long mailboxId, long backupId, long backupIdentifier)
	{
		// The delegated constructor sets externalIndexer to true, so it is cleared afterwards.
		// With it false, every update method builds its own ESIndexer and waits for and closes it
		// in its finally block.
		this(mailboxId,backupId,backupIdentifier,null);
		externalIndexer=false;
	}

	public CountUpdateObject(long mailboxId, long backupId, long backupIdentifier, ESIndexer indexer)
	{
		this.mailboxId=mailboxId;
		this.backupId=backupId;
		this.backupIdentifier=backupIdentifier;
		this.newIndexName="temp_o365mailbox_"+backupIdentifier;
		this.itemIdsFoundUsingAggregation=null;
		this.indexer=indexer;
		this.externalIndexer=true;
	}

	private Long getNewIndexDocsCount()
	{
		ESRetriever retriever=new ESRetriever(newIndexName);
		// Counts documents in the temp index whose index field names this mailbox's source index,
		// as written by the ESReindexer script; size 0 fetches only the hit total.
		retriever.setQuery(ESQueryUtil.getTermQueryBuilder("index","o365mailbox_"+mailboxId+"_"+backupId));
		retriever.setSize(0);
		retriever.execute();
		return retriever.getTotalHits();
	}

	private boolean isReindexed()
	{
		BackupPointManager.BackupPoint backupPoint=BackupPointManager.getInstance().getBackupPoint(backupIdentifier);
		if(backupPoint==null)
			return false;
		if(backupPoint.isReindexed(mailboxId))
			return true;
		// No completion recorded yet, so the live document count in the temp index is compared
		// with the expected count registered for this mailbox. A match is recorded so later calls
		// skip the query. Without a registered count, or without a backup point, the source index
		// is used.
		Long count=backupPoint.getReindexCountForMailbox(mailboxId);
		if(count!=null)
		{
			boolean reindexed = getNewIndexDocsCount().equals(count);
			if(reindexed)
				backupPoint.setReindexingComplete(mailboxId);
			return reindexed;
		}
		return false;
	}

	private ArrayList<String> getItemsIdsUsingAggregation()
	{
		try
		{
			// Item ids are computed once per object and reused by both update methods and by every
			// folder chunk.
			if(itemIdsFoundUsingAggregation!=null)
				return itemIdsFoundUsingAggregation;
			itemIdsFoundUsingAggregation=new ArrayList<>();

			String indexName="o365mailbox_"+mailboxId+"_"+backupId;
			ESRetriever retriever=new ESRetriever(indexName);

			BoolQueryBuilder query=new BoolQueryBuilder();
			// Only versions written by this snapshot or an earlier one are considered, and folder
			// and mailbox records are left out.
			query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("BACKUP_IDENTIFIER",backupIdentifier));
			query.mustNot(ESQueryUtil.getTermQueryBuilder("TYPE","folder"));
			query.mustNot(ESQueryUtil.getTermQueryBuilder("TYPE","mailbox"));
			retriever.setQuery(query);
			retriever.setSize(0);

			retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("CARDINALITY", "ITEM_ID"));
			retriever.executeWithRetry();
			if(retriever.isFailed())
				throw new Exception("Exception while getting CARDINALITY aggregation");
			Aggregations aggregations = retriever.getAggregations();
			Cardinality itemIdCount = aggregations.get("CARDINALITY");
			// Cardinality is approximate, so over-estimate and split the terms aggregation into partitions of about 10000
			long approximateItems = (long) Math.ceil(itemIdCount.getValue() * 1.5) + 1;
			// Example: a cardinality of 8000 gives approximateItems ceil(12000)+1 = 12001 and
			// ceil(1.2001) = 2 partitions, each terms request covering roughly half the item ids.
			int numberOfPartitions = (int) Math.ceil(approximateItems / (0.0 + 10000));
			if (numberOfPartitions == 0)
				numberOfPartitions = 1;
			for (int i = 0; i < numberOfPartitions; i++)
			{
				retriever = new ESRetriever(indexName);
				retriever.setQuery(query);
				retriever.setSize(0);
				// Each ITEM_ID bucket carries one top hit ordered by BACKUP_IDENTIFIER descending,
				// so the id collected is that of the item's newest version at or below this
				// snapshot.
				retriever.setAggregation(
						ESQueryUtil.getTermsAggregationBuilder("TERMS", "ITEM_ID", approximateItems, i, numberOfPartitions)
								.subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("TOP_HITS", 1, "BACKUP_IDENTIFIER", "desc", false))
				);
				retriever.executeWithRetry();
				if(retriever.isFailed())
					throw new Exception("Exception while getting TERMS aggregation");
				aggregations = retriever.getAggregations();
				Terms termsAgg = aggregations.get("TERMS");
				List<Terms.Bucket> buckets = (List<Terms.Bucket>) termsAgg.getBuckets();
				for (Terms.Bucket bucket : buckets)
				{
					TopHits topHitsAgg = bucket.getAggregations().get("TOP_HITS");
					SearchHit hit = topHitsAgg.getHits().getHits()[0];
					String docId = hit.getId();
					itemIdsFoundUsingAggregation.add(docId);
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.office365.severe("Exception in CountUpdateObject[" + backupId + "][" + mailboxId + "][" + backupIdentifier + "].getItemsIdsUsingAggregation: " + LogWriter.getStackTrace(e));
			// Clearing the cache makes the caller see the failure and lets a later call start
			// again from scratch.
			itemIdsFoundUsingAggregation=null;
		}
		return itemIdsFoundUsingAggregation;
	}

	public void setFoldersToBeUpdated(ArrayList<HashMap<String,String>> folders)
	{
		this.folders=folders;
	}

	public void updateMailboxCount()
	{
		long inTime=System.currentTimeMillis();
		try
		{
			if(!externalIndexer)
				this.indexer = new ESIndexer("CountUpdateObject[" + backupId + "][" + mailboxId + "][" + backupIdentifier + "]");

			String indexName = "o365mailbox_" + mailboxId + "_" + backupId;
			// When reindexed, both the count query and the mailbox document update go to the temp
			// index instead of the source index.
			boolean reindexed = isReindexed();
			if (reindexed)
				indexName = newIndexName;

			ESRetriever retriever = new ESRetriever(indexName);
			BoolQueryBuilder query = new BoolQueryBuilder();
			if (reindexed)
				query.must(ESQueryUtil.getTermQueryBuilder("index", "o365mailbox_" + mailboxId + "_" + backupId));
			else
			{
				ArrayList<String> ids = getItemsIdsUsingAggregation();
				if (ids == null)
					throw new Exception("Failed while getting item ids");
				// Each id is one version per ITEM_ID bucket, so older versions of the same item
				// are not counted again.
				query.must(ESQueryUtil.getIdsQueryBuilder(ids.toArray(new String[0])));
			}
			query.mustNot(ESQueryUtil.getTermQueryBuilder("IS_DELETED", "true"));
			query.mustNot(ESQueryUtil.getTermQueryBuilder("TYPE", "folder"));
			query.mustNot(ESQueryUtil.getTermQueryBuilder("TYPE", "mailbox"));
			retriever.setQuery(query);
			retriever.setIncludeAndExcludeFields(new String[]{}, new String[]{});
			retriever.setSize(0);
			retriever.executeWithRetry();
			if (retriever.isFailed())
				throw new Exception("Exception while retrieving hits");

			HashMap<String, Object> values = new HashMap<>();
			values.put("TOTAL_COUNT", retriever.getTotalHits());
			// The hit total is written as TOTAL_COUNT on document
			// mailbox_<mailboxId>_<backupIdentifier>; a failure anywhere above is only logged, so
			// this write is skipped.
			indexer.updateDocument(new ESIndexer.Document(indexName, "_doc", "mailbox_" + mailboxId + "_" + backupIdentifier).setSource(values));
		}
		catch(Exception e)
		{
			LogWriter.office365.severe("Exception in CountUpdateObject[" + backupId + "][" + mailboxId + "][" + backupIdentifier + "].updateFoldersCount: " + LogWriter.getStackTrace(e));
		}
		finally
		{
			if(!externalIndexer && indexer!=null)
			{
				this.indexer.waitForCompletion();
				this.indexer.close();
			}
			LogWriter.office365.info("CountUpdateObject[" + backupId + "][" + mailboxId + "][" + backupIdentifier + "] : updated mailbox in " + ((System.currentTimeMillis()-inTime)/1000)+"s");
		}
	}

	public HashMap<String,Long> updateAllFoldersWithNullValue()
	{
		ArrayList<HashMap<String,String>> folders=new ArrayList<>();

		ESRetriever retriever=new ESRetriever("o365mailbox_"+mailboxId+"_"+backupId);
		BoolQueryBuilder query=new BoolQueryBuilder();
		query.must(ESQueryUtil.getTermQueryBuilder("TYPE","folder"));
		query.must(ESQueryUtil.getTermQueryBuilder("BACKUP_IDENTIFIER",backupIdentifier));
		// Selects only this snapshot's folder documents that have no TOTAL_COUNT yet.
		query.mustNot(ESQueryUtil.getExistsQueryBuilder("TOTAL_COUNT"));
		retriever.setQuery(query);
		retriever.setIncludeAndExcludeFields(new String[]{"FOLDER_ID"},new String[]{});
		retriever.executeWithRetry();
		ArrayList<SearchHit> searchHits=retriever.getSearchHits();
		for(SearchHit searchHit:searchHits)
		{
			Map<String, Object> sourceAsMap = searchHit.getSourceAsMap();
			HashMap<String, String> hashMap=new HashMap<>();
			// FOLDER_ID has to be present in each matched folder source, since toString is called
			// on it.
			hashMap.put("folderId",sourceAsMap.get("FOLDER_ID").toString());
			hashMap.put("docId",searchHit.getId());
			folders.add(hashMap);
		}
		return updateFoldersCount(folders);
	}

	/**
	 * setFoldersToBeUpdated has to be called first, because the folder list starts out null.
	 */
	public void updateFoldersCount()
	{
		updateFoldersCount(folders);
	}

	private HashMap<String,Long> updateFoldersCount(ArrayList<HashMap<String,String>> folders)
	{
		HashMap<String,Long> folderCountHash=new HashMap<>();
		// Process the folders in chunks of 65536
		for(int i=0; i<folders.size(); i+=(1<<16))
		{
			int i2=i+(1<<16);
			if(i2>folders.size())
				i2=folders.size();
			// Each chunk reruns isReindexed and, when no indexer was supplied, opens and closes
			// its own ESIndexer; all chunk results merge into one folderId-to-count map.
			folderCountHash.putAll(updateFoldersCount(folders.subList(i,i2)));
		}
		return folderCountHash;
	}

	private HashMap<String,Long> updateFoldersCount(List<HashMap<String,String>> folders)
	{
		HashMap<String,Long> folderCountHash=new HashMap<>();
		long inTime=System.currentTimeMillis();
		int count=0;
		try
		{
			if(!externalIndexer)
				this.indexer = new ESIndexer("CountUpdateObject[" + backupId + "][" + mailboxId + "][" + backupIdentifier + "]");

			String indexName="o365mailbox_"+mailboxId+"_"+backupId;
			boolean reindexed=isReindexed();
			if(reindexed)
				indexName=newIndexName;

			ESRetriever retriever=new ESRetriever(indexName);
			BoolQueryBuilder query=new BoolQueryBuilder();
			if(reindexed)
				query.must(ESQueryUtil.getTermQueryBuilder("index","o365mailbox_"+mailboxId+"_"+backupId));
			else
			{
				ArrayList<String> ids=getItemsIdsUsingAggregation();
				if(ids==null)
					throw new Exception("Failed while getting item ids");
				query.must(ESQueryUtil.getIdsQueryBuilder(ids.toArray(new String[0])));
			}
			ArrayList<String> foldersToCount=new ArrayList<>();
			for(HashMap<String,String> folder:folders)
				foldersToCount.add(folder.get("folderId"));
			// Bucket keys are direct parent folder ids, so a folder's count covers only items
			// filed directly under it.
			query.must(ESQueryUtil.getTermsQueryBuilder("PARENT_FOLDER_ID",foldersToCount));
			query.mustNot(ESQueryUtil.getTermQueryBuilder("IS_DELETED","true"));
			query.mustNot(ESQueryUtil.getTermQueryBuilder("TYPE","folder"));
			query.mustNot(ESQueryUtil.getTermQueryBuilder("TYPE","mailbox"));
			retriever.setQuery(query);
			retriever.setIncludeAndExcludeFields(new String[]{},new String[]{});
			retriever.setSize(0);

			retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("CARDINALITY","ITEM_ID"));
			retriever.executeWithRetry();
			if(retriever.isFailed())
				throw new Exception("Exception while getting CARDINALITY aggregation");
			Aggregations aggregations=retriever.getAggregations();
			Cardinality itemIdCount=aggregations.get("CARDINALITY");
			long approximateItems=(long)Math.ceil(itemIdCount.getValue()*1.5)+1;
			int numberOfPartitions = (int)Math.ceil(approximateItems/(0.0+10000));
			if(numberOfPartitions==0)
				numberOfPartitions=1;
			for(int i=0; i<numberOfPartitions; i++)
			{
				retriever=new ESRetriever(indexName);
				retriever.setQuery(query);
				retriever.setSize(0);
				// Partitioning spreads the PARENT_FOLDER_ID terms over numberOfPartitions
				// requests; each bucket's doc count is the number of matching items in that
				// folder.
				retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS","PARENT_FOLDER_ID",approximateItems,i,numberOfPartitions));
				retriever.executeWithRetry();
				if(retriever.isFailed())
					throw new Exception("Exception while getting TERMS aggregation");
				aggregations=retriever.getAggregations();
				Terms termsAgg=aggregations.get("TERMS");
				List<Terms.Bucket> buckets=(List<Terms.Bucket>)termsAgg.getBuckets();
				for(Terms.Bucket bucket:buckets)
					folderCountHash.put((String)bucket.getKey(),bucket.getDocCount());
			}
			Long noOfDocs;
			// Every requested folder gets a TOTAL_COUNT write, 0 when no bucket came back for it.
			// That 0 is also put in the returned map, so callers get an entry for each requested
			// folder.
			for(HashMap<String,String> folder:folders)
			{
				noOfDocs=(long)0;
				if(folderCountHash.containsKey(folder.get("folderId")))
					noOfDocs=folderCountHash.get(folder.get("folderId"));
				else
					folderCountHash.put(folder.get("folderId"),(long)0);
				HashMap<String,Object> values=new HashMap<>();
				values.put("TOTAL_COUNT",noOfDocs);
				indexer.updateDocument(new ESIndexer.Document(indexName,"_doc",folder.get("docId")).setSource(values));
				count++;
			}
		}
		catch(Exception e)
		{
			LogWriter.office365.severe("Exception in CountUpdateObject["+backupId+"]["+mailboxId+"]["+backupIdentifier+"].updateFoldersCount: "+LogWriter.getStackTrace(e));
		}
		finally
		{
			if(!externalIndexer && indexer!=null)
			{
				this.indexer.waitForCompletion();
				this.indexer.close();
			}
			// count reflects only the folder updates issued before any failure.
			LogWriter.office365.info("CountUpdateObject["+backupId+"]["+mailboxId+"]["+backupIdentifier+"] : updated "+count+" folders in "+((System.currentTimeMillis()-inTime)/1000)+"s");
		}
		return folderCountHash;
	}
}
