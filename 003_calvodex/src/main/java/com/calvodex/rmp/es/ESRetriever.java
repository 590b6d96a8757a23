/*
 * Builds and runs Elasticsearch searches over a set of indices and turns their hits or aggregation
 * results into JSON. The setters accumulate query, sort, aggregations, fetched fields and timeout
 * in one shared SearchSourceBuilder. execute turns size and from into a request through
 * getSearchRequest, pages with scroll when needed, collects hits into searchHits capped at size,
 * and retries a failed search up to three times with clients from ESUtil. Each JSON builder
 * instead calls getSearchResponse, which reruns the shared builder with size 0 and walks named
 * aggregations into positional JSON arrays, logging errors and returning whatever was built so
 * far.
 */
package com.calvodex.rmp.es;

import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ChangeType;
import com.calvodex.rmp.util.BitSetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.min.Min;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * This class is used to query elastic search indices
 *
 */

public class ESRetriever {

	protected static Logger logger = LogWriter.elasticsearch;
	/**
	 * Largest page size ever sent, and the bound on from plus size above which the offset is
	 * applied by scrolling instead of by the server.
	 */
	protected static int maxSize = 2000;
	protected String[] indices;
	/**
	 * -1 means no limit: every matching hit is collected by scrolling.
	 */
	protected int size =-1;
	protected long totalHits = 0;
	/**
	 * Only changed by getSearchRequest for the from and size 0 cases; otherwise it keeps its
	 * current value, which is true on a new object.
	 */
	protected boolean enableScroll = true;
	/**
	 * Page size actually sent; execute adds it to the hits scrolled so far to tell whether the
	 * current page reaches the from offset.
	 */
	private int sizeSetInSearchSourceBuilder;
	/**
	 * -1 means no offset.
	 */
	protected int from = -1;
	protected SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
	/**
	 * Replaced by a new list at the start of every execute.
	 */
	ArrayList<SearchHit> searchHits = new ArrayList<SearchHit>();
	/**
	 * Never reset, so the three retries are shared by all execute calls on one object.
	 */
	private int retriedCount = 0;
	/**
	 * Set by execute only; the JSON builders never change it.
	 */
	private boolean failed = false;

	/* Use this method to get a ESRetriever object only to get the total items count. ie not to retrieve documents/objects.*/
	private static ESRetriever getItemsCountRetriever(String[] indices, QueryBuilder query) {
		ESRetriever retriever = new ESRetriever(indices);
		retriever.setSize(0); // Set size 0 because we want to build SearchRequest with size as 0 because we don't want to retrieve objects here.
		// With size 0 the request fetches no documents, but the response still carries the total
		// hit count.
		if(indices != null) {
			retriever.setQuery(query);
		}
		return retriever;
	}

	/* Use this method to get the total count of objects in a index set*/
	public static Long getItemsCountInAnIndex(String ...indices) {
		// The null query is passed to setQuery, so the count covers the whole index set.
		ESRetriever retriever = getItemsCountRetriever(indices, null);
		retriever.execute();
		// Returning null lets callers tell a failed search from a real count of zero.
		if(retriever.isFailed()) {
			return null;
		}
		return retriever.getTotalHits();
	}

	/* Use this method to get the total count of objects in a index set based on the condition query */
	public static Long getItemsCountInAnIndex(String[] indices, QueryBuilder query) {
		ESRetriever retriever = getItemsCountRetriever(indices, query);
		retriever.execute();
		if(retriever.isFailed()) {
			return null;
		}
		return retriever.getTotalHits();
	}


	public boolean isFailed() {
		return this.failed;
	}


	public String[] getIndices() {
		return this.indices;
	}


	/* Constructor to build search for the set of indices mentioned*/
	public ESRetriever(String... indices) {
		// An empty argument list searches every index through the wildcard pattern.
		if(indices.length == 0) {
			this.indices = new String[] {"*"};
		}
		else {
			this.indices = indices;
		}
	}

	/*
	 * You can use this method to build a search query with size as 0 because we don't want to process any objects.
	 * Later if we want to set the size then use setSize(int) or setRange(int,int) method to set it again.
	 */
	public void setSize(int  size) {
		this.size = size;
	}

	public void addSortField(String fieldName) {
		addSortField(fieldName, true);
	}

	public void addSortField(String fieldName, boolean isAscending) {
		this.sourceBuilder.sort(new FieldSortBuilder(fieldName).order(isAscending ? SortOrder.ASC : SortOrder.DESC));
	}

	/*
	 * You can use this method instead of setSize(int) when you also want to specify to retrieve objects from a particular index.
	 * Result will include 'size' number of objects starting from index 'from'.
	 */
	public void setRange(int from, int size) {
		this.from = from;
		this.size = size;
	}

	public void setQuery(QueryBuilder query) {
		this.sourceBuilder.query(query);
	}

	/* Use this method to set the aggregation query to the search request sourceBuilder*/
	public void setAggregation(AggregationBuilder aggregation) {
		this.sourceBuilder.aggregation(aggregation);
	}

	public void setIncludeAndExcludeFields(String[] include, String[] exclude) {
		this.sourceBuilder.fetchSource(include, exclude);
	}

	public void setTimeOut(long seconds) {
		this.sourceBuilder.timeout(new TimeValue(seconds, TimeUnit.SECONDS));
	}

	private void addToSearchHits(SearchHit[] searchHits) {
		// Caps the list at size. Example: size 50, 40 hits held and 20 arriving, so only the first
		// 10 are added.
		if(this.searchHits.size() + searchHits.length > this.size  && this.size != -1) {
			this.searchHits.addAll(Arrays.asList(searchHits).subList(0, size - this.searchHits.size()));
		}
		else {
			this.searchHits.addAll(Arrays.asList(searchHits));
		}
	}

	public  ArrayList<SearchHit> getSearchHits() {
		return searchHits;
	}

	public SearchRequest getSearchRequest() {
		int size = this.size;
		// Both the unlimited case and sizes above the cap become one page of 2000; larger sizes
		// are then filled by scrolling.
		if(this.size == -1 || this.size > maxSize) size = maxSize;
		if(from != -1) {
			// Example: from 100, size 50 gives 150, so the server applies the offset in one
			// request. From 1990, size 50 gives 2040, so pages of 2000 are scrolled and execute
			// skips the first 1990 hits itself.
			if(from + this.size > maxSize) {
				size = maxSize;
				enableScroll = true;
			}
			else {
				sourceBuilder.from(from);
				enableScroll = false;
				// The server has already skipped the offset, so execute must see 0 and skip
				// nothing; execute restores the caller's value afterwards.
				from = 0;
			}
		}
		// A count-only request needs no scroll context.
		if(this.size == 0) {
			enableScroll = false;
		}

		sourceBuilder.size(size);
		this.sizeSetInSearchSourceBuilder = size;
		SearchRequest searchRequest = new SearchRequest(this.indices);
		searchRequest.source(sourceBuilder);
		return searchRequest;
	}

	public ArrayList<SearchHit> executeAndRetrieveHits(){
		execute(true, ESUtil.getRestHighLevelClient());
		return searchHits;
	}

	public void executeWithRetry(){
		execute(true, ESUtil.getRestHighLevelClient());
	}

	public void execute() {
		execute(false, ESUtil.getRestHighLevelClient());
	}

	private void execute(boolean needRetry, RestHighLevelClient restHighLevelClient){
		long startTime = System.currentTimeMillis();
		// Local copy of 'from' for logging and to restore the field, which getSearchRequest may set to 0.
		int from = this.from;
		String scrollId = "";
		// Results of an earlier run are discarded so a failed run leaves empty hits, zero
		// totalHits and a null response.
		this.searchHits = new  ArrayList<SearchHit>();
		this.totalHits = 0;
		this.response = null;
		SearchResponse searchResponse;
		try {
			SearchRequest searchRequest = getSearchRequest();

			// Each scroll step extends the server-side context by one minute.
			Scroll scroll = new Scroll(TimeValue.timeValueMinutes(1L));

			if(enableScroll) {
				searchRequest.scroll(scroll);
			}

			searchResponse = restHighLevelClient.search(searchRequest, new Header[0]);
			RestStatus status = searchResponse.status();
			if (status == RestStatus.OK) {
				scrollId = searchResponse.getScrollId();
				SearchHits hits = searchResponse.getHits();
				totalHits = hits.getTotalHits();
				SearchHit[] searchHits = hits.getHits();
				long searchHitsSize = searchHits.length;
				int itemsScrolledSoFar = 0;
				// When from is -1 this always holds. Otherwise a page is used only once it reaches
				// the offset. Example: from 2500 with pages of 2000 skips the first page, and on
				// the second 2000 + 2000 > 2500 holds.
				if(itemsScrolledSoFar + sizeSetInSearchSourceBuilder > this.from) {
					if(this.from != -1 && this.searchHits.size() == 0) {
						// Drops the hits before the offset from the first page used. Example: 2500
						// - 2000 = 500 leading hits are cut.
						searchHits = Arrays.copyOfRange(searchHits, this.from - itemsScrolledSoFar, searchHits.length);
					}
					addToSearchHits(searchHits);
				}

				itemsScrolledSoFar += searchHitsSize;
				// Here size is the field: scrolling continues until size hits are held, or for all
				// hits when it is -1, and stops at the first empty page.
				while(enableScroll && (this.searchHits.size() < size || size == -1)  && searchHitsSize > 0) {
					SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
					scrollRequest.scroll(scroll);
					searchResponse = restHighLevelClient.searchScroll(scrollRequest, new Header[0]);
					status = searchResponse.status();
					// A non-OK scroll step ends paging and keeps the hits gathered so far.
					if(status != RestStatus.OK) {
						break;
					}
					scrollId = searchResponse.getScrollId();
					searchHitsSize = searchResponse.getHits().getHits().length;
					if(itemsScrolledSoFar + sizeSetInSearchSourceBuilder > this.from) {
						searchHits = searchResponse.getHits().getHits();
						if(this.from != -1 && this.searchHits.size() == 0) {
							searchHits = Arrays.copyOfRange(searchHits, this.from - itemsScrolledSoFar, searchHits.length);
						}
						this.addToSearchHits(searchHits);
					}
					itemsScrolledSoFar += searchHitsSize;
				}
			}
			// Kept for getAggregations even when the first status was not OK.
			this.response = searchResponse;
			// Time is logged in whole seconds because the millisecond difference is divided as an
			// integer.
			logger.info("Search completed. indices:" + Arrays.toString(indices) + ", from:"  +from+ ", size:" + size + (enableScroll?" Scroll enabled.":"") + " Time taken:" + String.valueOf((System.currentTimeMillis() - startTime)/1000) + "s, SearchHits size:" + this.searchHits.size() + ", Total Hits:" + this.totalHits);
			failed = false;
		}
		catch (Exception e) {
			// getSearchRequest may have set from to 0 before the exception, so the caller's value
			// is put back before a retry rebuilds the request.
			this.from = from;
			boolean isRetryableException = ESUtil.isRetryableException(e);
			boolean stopRetrying = ESUtil.checkHealthAndStopRetrying(needRetry, indices);
			logger.severe("Search failed. indices: " + Arrays.toString(indices) + ", from:"  +from+ ", size:" + size + (enableScroll?" Scroll enabled.":"") + " Time taken:" + String.valueOf((System.currentTimeMillis() - startTime)/1000) + "s. isRetryableException: " + isRetryableException + " stopRetrying: " + stopRetrying + " Exception: " + e);
			// A retry needs the health check to allow it, a retryable exception or a retry
			// request, and fewer than three earlier retries on this object.
			if(!stopRetrying && (isRetryableException || needRetry) && retriedCount < 3) {
				retriedCount++;
				// The retry builds a fresh request on a client chosen for this attempt, which is
				// closed once the nested call returns.
				RestHighLevelClient newRestHighLevelClient = ESUtil.getRestHighLevelClientForRetry(retriedCount, isRetryableException);
				logger.info("Retrying search indices: " + Arrays.toString(indices) + ", from:"  +from+ ", size:" + size + (enableScroll?" Scroll enabled.":""));
				execute(needRetry, newRestHighLevelClient);
				ESUtil.closeClient(newRestHighLevelClient);
				return;
			}
			logger.severe("Exception in ESRetriever.executeWithRetry 2: " + (needRetry ? LogWriter.getStackTrace(e) : e));
			// Only reached when no retry ran; a successful retry leaves failed false.
			failed = true;
		}
		finally {
			// Runs on success, failure and after a retry, so from always ends as the caller set
			// it.
			this.from = from;
			try {
				// Releases the server scroll context; errors while clearing are ignored so they
				// cannot hide the search result.
				if(enableScroll) {
					ClearScrollRequest request = new ClearScrollRequest();
					request.addScrollId(scrollId);
					restHighLevelClient.clearScroll(request, new Header[0]);
				}
			} catch (Exception e) {}
		}
	}


	public long getTotalHits() {
		return this.totalHits;
	}

	/**
	 * Response of the last execute; null before any execute and after a search that threw.
	 */
	SearchResponse response;

	/* Returns all aggregations for the response. */
	public Aggregations getAggregations() {
		return response.getAggregations();
	}

	/*
	 * Counts the objects of the "filterAgg" aggregation by their change type.
	 * Index 10 holds the total object count.
	 */
	public JSONArray getRollbackObjectCount() {
		// Stays -1 when the response has no OBJ_COUNT cardinality.
		long totalCount = -1;
		JSONArray totalChangeTyps = new JSONArray();
		try {
			SearchResponse searchResponse=getSearchResponse();
			Filter agg1 = (Filter)searchResponse.getAggregations().get("filterAgg");
			Cardinality objCount = (Cardinality) agg1.getAggregations().get("OBJ_COUNT");
			if (objCount != null) totalCount = objCount.getValue();
			// Put first because the array pads every lower index with nulls before the per-type
			// slots are zeroed.
			totalChangeTyps.put(10, totalCount);
			// Zeroes one counter slot per change type, from 0 up to ChangeType.highValue - 1.
			for(int j = 0; j < ChangeType.highValue; j++) {
				totalChangeTyps.put(j, 0);
			}
			Terms agg = (Terms)agg1.getAggregations().get("BY_OBJECT");
			for (Terms.Bucket entry : agg.getBuckets()) {
				TopHits topHits =(TopHits)entry.getAggregations().get("top");
				for(SearchHit hit : topHits.getHits().getHits()) {
					Map<String, Object> source = hit.getSourceAsMap();
					int objTyp =((Integer)source.get("CHANGE_TYPE")).intValue();
					// The stored change type is mapped to its counter slot, and that slot's count
					// goes up by one for each hit.
					int actChangetyp = ChangeType.getMaxChangeTypeId(objTyp);
					totalChangeTyps.put(actChangetyp, totalChangeTyps.getInt(actChangetyp) + 1);
				}
			}
		}
		catch(Exception e) {
			logger.severe(LogWriter.getStackTrace(e));
		}
		return totalChangeTyps;
	}

	/*
	 * Builds the restore information of all objects grouped by object guid, skipping deselected objects
	 * and keeping only the selected attributes. The last element is the last object guid read.
	 */
	public JSONArray executeAndRetrieveAggHitsSelectall(ArrayList deselectedObjects, JSONObject partiallySelectedObjs, ArrayList<BitSet> attr){
		// Holds one restoreInfo entry per object guid kept; finalResult wraps it with the last
		// guid read.
		JSONArray result = new JSONArray();
		JSONArray finalResult = new JSONArray();
		try {
			SearchResponse searchResponse=getSearchResponse();

			JSONObject version=new JSONObject();
			JSONArray restoreInfo=new JSONArray();
			Filter agg1 = (Filter)searchResponse.getAggregations().get("filterAgg");
			Terms agg = (Terms)agg1.getAggregations().get("BY_OBJECT_GUID");
			String lastGuid=null;
			String objGuid = null;
			for (Terms.Bucket entry : agg.getBuckets()) {
				version=new JSONObject();
				restoreInfo=new JSONArray();
				// The inner terms aggregation also carries the name BY_OBJECT_GUID; each of its
				// buckets is one version with its own top hits.
				Terms byBackupId = (Terms)entry.getAggregations().get("BY_OBJECT_GUID");
				for (Terms.Bucket backupIdBucket : byBackupId.getBuckets()) {
					TopHits topHits =(TopHits)backupIdBucket.getAggregations().get("top");
					int loopCount=0;
					int backupId=0;
					int objType=0;
					ArrayList<Integer> attrList=new ArrayList<Integer>();
					ArrayList<Integer> selectedAttrs;
					for(SearchHit hit : topHits.getHits().getHits()) {
						Map<String, Object> source = hit.getSourceAsMap();
						if(loopCount==0) {
							// The log base 2 turns OBJECT_TYPE into the index into attr. Example:
							// 8 gives 3.
							objType = (int)source.get("OBJECT_TYPE");
							objType = (int)(Math.log(objType)/Math.log(2));
							backupId=Integer.parseInt(source.get("BACKUP_ID").toString());
							objGuid=source.get("OBJECT_GUID").toString();
							// Every inner bucket's first hit appends the guid and type to the
							// object's restoreInfo.
							restoreInfo.put(objGuid);
							restoreInfo.put(source.get("OBJECT_TYPE"));
							lastGuid=objGuid;
							// Later hits of the same bucket add their ATTR_LIST to this first
							// list, so duplicates are kept.
							attrList=(ArrayList) source.get("ATTR_LIST");
						}else {
							attrList.addAll((ArrayList) source.get("ATTR_LIST"));
						}
						loopCount++;
					}
					// The object-type bit set narrows the attributes first, then any per-guid
					// selection narrows them further.
					if(attr != null && attr.get(objType) != null) {
						ArrayList<Integer> selectedAttributes=BitSetUtil.getSetBits(attr.get(objType));
						attrList.retainAll(selectedAttributes);						
					}
					if(partiallySelectedObjs.has(objGuid)) {
						selectedAttrs=JSONArrayUtil.toIntArrayList(partiallySelectedObjs.getJSONArray(objGuid));
						attrList.retainAll(selectedAttrs);
					}
					if(attrList.size()>0) {
						JSONArray jsonAttrList=new JSONArray();
						jsonAttrList=JSONUtil.getJSONArray(attrList);
						// Versions are keyed as "backupId:guid".
						String tempKey=backupId+":"+objGuid;
						version.put(tempKey, jsonAttrList);
					}
				}
				// Deselected objects are matched by the guid parsed as an Integer here, and
				// objects with no remaining attributes are dropped.
				if(!deselectedObjects.contains(Integer.parseInt(objGuid)) && version.length() != 0) {
					restoreInfo.put(version);
					result.put(restoreInfo);
				}
			}
			finalResult.put(result);
			finalResult.put(lastGuid);
		}
		catch(Exception e) {
			logger.severe(LogWriter.getStackTrace(e));
		}
		return finalResult;
	}

	/*
	 * Builds the restore information of the objects, grouping each object's selected attributes by
	 * their minimum backup id. The last element is the last object guid read.
	 */
	public JSONArray  getRollbackObjData(ArrayList deselectedObjects, JSONObject partiallySelectedObjs,ArrayList<BitSet> attr)
	{
		JSONArray finalResult = new JSONArray();
		JSONArray result=new JSONArray();
		try {

			SearchResponse searchResponse=getSearchResponse();
			JSONObject version=new JSONObject();
			JSONArray restoreInfo = new JSONArray();
			JSONArray attrList=new JSONArray();
			Filter agg1 = (Filter)searchResponse.getAggregations().get("filterAgg");
			Terms agg = (Terms)agg1.getAggregations().get("BY_OBJECT_GUID");
			ArrayList selectedAttrs=new ArrayList();
			String lastGuid=null;
			JSONObject verInfo= new JSONObject();
			for (Terms.Bucket entry : agg.getBuckets()) {
				verInfo= new JSONObject();
				version=new JSONObject();
				String guidStr = entry.getKeyAsString();
				// Set for every bucket, including deselected ones, so the marker always names the
				// last bucket read.
				lastGuid=guidStr;
				int objType =0;
				// Here deselected objects and partial selections are matched by the guid string.
				if(!deselectedObjects.contains(guidStr)) {
					if(partiallySelectedObjs.has(guidStr)){
						selectedAttrs=JSONArrayUtil.jsonArrayToArrayList(partiallySelectedObjs.getJSONArray(guidStr));
					}else {
						// null means every attribute of the object is kept.
						selectedAttrs=null;
					}
					Long objGuid = Long.parseLong(entry.getKeyAsString());
					TopHits topHits =(TopHits)entry.getAggregations().get("TOP_HITS");
					restoreInfo = new JSONArray();
					restoreInfo.put(objGuid);
					for(SearchHit hit : topHits.getHits().getHits()) {
						Map<String, Object> source = hit.getSourceAsMap();
						restoreInfo.put(source.get("OBJECT_TYPE"));
						// With several top hits, every type is appended to restoreInfo but objType
						// comes from the last hit.
						objType =(int) source.get("OBJECT_TYPE");
						objType = (int)(Math.log(objType)/Math.log(2));
					}
					Terms byAttr = (Terms)entry.getAggregations().get("BY_ATTR");
					List<String> backupidList= new ArrayList<String>();
					attrList=new JSONArray();
					for (Terms.Bucket attrBucket : byAttr.getBuckets()) {
						String  attrStr= attrBucket.getKeyAsString();
						if(attr != null && attr.get(objType) != null) {
							ArrayList<Integer> selectedAttributes=BitSetUtil.getSetBits(attr.get(objType));
							// Attribute keys are parsed as integers to match the set bits of the
							// type's bit set.
							if(!selectedAttributes.contains(Integer.parseInt(attrStr))){
								continue;
							}
						}
						if((selectedAttrs== null) || (selectedAttrs.contains(attrStr))) {
							Min minBackupId = (Min)attrBucket.getAggregations().get("minBackupId");
							String attrBackupId = minBackupId.getValueAsString();
							// Drops the last two characters of the formatted minimum; a value such
							// as 12.0 becomes 12.
							attrBackupId = attrBackupId.substring(0,attrBackupId.length()-2);
							// Groups attributes by the earliest backup that holds them. Example:
							// attrs 5 and 7 with minimum 3 and attr 9 with minimum 4 give
							// {"3":["5","7"],"4":["9"]}.
							if(verInfo.has(attrBackupId)) {
								attrList=verInfo.getJSONArray(attrBackupId);
								attrList.put(attrStr);
							}
							else {
								attrList=new JSONArray();
								attrList.put(attrStr);
							}
							// Keeps the backup ids in first-seen order so the version keys follow
							// bucket order.
							if(!backupidList.contains(attrBackupId))
								backupidList.add(attrBackupId);
							verInfo.put(attrBackupId, attrList);
						}
					}
					version= new JSONObject();
					for(int i=0;i<backupidList.size();i++) {
						String bid=backupidList.get(i);
						String tempKey=bid+":"+guidStr;
						version.put(tempKey,verInfo.getJSONArray(bid));
					}
					// Objects whose attributes were all filtered out are left out of the result.
					if(version.length()!=0) {
						restoreInfo.put(version);
						result.put(restoreInfo);
					}
				}
			}
			finalResult.put(result);
			finalResult.put(lastGuid);
		}
		catch(Exception e) {
			logger.severe(LogWriter.getStackTrace(e));
		}
		return finalResult;
	}


	/*
	 * Lists each object with its name, location, type, guid, its attribute versions grouped by
	 * minimum backup id and the count of selected attributes.
	 */
	public JSONArray executeRollbackSearch(ArrayList<BitSet> attr)
	{
		JSONArray result = new JSONArray();
		try {
			SearchResponse searchResponse= getSearchResponse();
			JSONArray newTemp=new JSONArray();
			JSONArray version= new JSONArray();
			JSONArray versions= new JSONArray();
			// Each entry becomes [name, location, type, guid, versions, markers, attrCount].
			JSONArray changes=new JSONArray();
			JSONArray attrList=new JSONArray();
			Filter agg1 = (Filter)searchResponse.getAggregations().get("filterAgg");
			Terms agg = (Terms)agg1.getAggregations().get("BY_OBJECT_GUID");
			JSONObject verInfo= new JSONObject();
			int attrCount;
			int objType = 0;
			
			for (Terms.Bucket entry : agg.getBuckets()) {
				verInfo= new JSONObject();
				TopHits topHits =(TopHits)entry.getAggregations().get("TOP_HITS");
				changes=new JSONArray();
				for(SearchHit hit : topHits.getHits().getHits())
				{
					Map<String, Object> source = hit.getSourceAsMap();
					// One name, location and type triple is appended per top hit; objType comes
					// from the last hit.
					changes.put(source.get("OBJECT_NAME"));
					changes.put(source.get("OBJECT_LOCATION"));
					changes.put(source.get("OBJECT_TYPE"));
					objType = (int) source.get("OBJECT_TYPE");
					objType = (int)(Math.log(objType)/Math.log(2));
				}
				Terms byAttr = (Terms)entry.getAggregations().get("BY_ATTR");
				String guidStr=entry.getKeyAsString();
				Long objGuid=Long.valueOf(Long.parseLong(entry.getKeyAsString()));
				attrCount=0;
				versions = new JSONArray();
				attrList=new JSONArray();
				List<String> backupidList= new ArrayList<String>();
				for (Terms.Bucket attrBucket : byAttr.getBuckets()) {
					String  attrStr= attrBucket.getKeyAsString();
					if(attr != null && attr.get(objType) != null) {
						ArrayList<Integer> selectedAttributes=BitSetUtil.getSetBits(attr.get(objType));
						if(!selectedAttributes.contains(Integer.parseInt(attrStr))){
							continue;
						}
					}
					Min minBackupId = (Min)attrBucket.getAggregations().get("minBackupId");
					String attrBackupId = minBackupId.getValueAsString();
					attrBackupId = attrBackupId.substring(0,attrBackupId.length()-2);
					// Counts only attributes that pass the object-type filter.
					attrCount++;
					if(verInfo.has(attrBackupId)) {
						attrList=verInfo.getJSONArray(attrBackupId);
						attrList.put(attrStr);
					}
					else {
						attrList=new JSONArray();
						attrList.put(attrStr);
					}
					if(!backupidList.contains(attrBackupId))
						backupidList.add(attrBackupId);
					verInfo.put(attrBackupId, attrList);
				}
				newTemp=new JSONArray();
				for(int i=0;i<backupidList.size();i++) {
					String bid=backupidList.get(i);
					version = new JSONArray();
					// Each version is [backupId, guid, attributes, backupId].
					version.put(bid);
					version.put(guidStr);
					version.put(verInfo.getJSONArray(bid));
					version.put(bid);
					versions.put(version);
					// One 1 is added per version, keeping this array as long as versions.
					newTemp.put(1);
				}
				changes.put(guidStr);
				changes.put(versions);
				changes.put(newTemp);
				changes.put(attrCount);
				// Objects are added even when no attribute passed the filter, with empty versions
				// and a count of 0.
				result.put(changes);
			}
		}
		catch(Exception e) {
			logger.severe(LogWriter.getStackTrace(e));
		}
		return result;
	}

	/*
	 * Reads the composite "RESULT" aggregation and lists each object with its versions per backup id.
	 * The name of the last object is returned as "lastObjectName" for paging.
	 */
	public JSONObject executeAndRetrieveAggHits(ArrayList<BitSet> attr) {
		JSONObject sendingObject=new JSONObject(); 
		JSONArray  result=new JSONArray();
		try {
			
			long totalCount = -1;
			JSONArray objects=new JSONArray();			
			SearchResponse searchResponse= getSearchResponse();
			// Read from the top level here, not from under filterAgg.
			Cardinality objCount = (Cardinality) searchResponse.getAggregations().get("OBJ_COUNT");
			if (objCount != null) totalCount = objCount.getValue();
			
			ParsedComposite composite = searchResponse.getAggregations().get("RESULT");
			List<? extends ParsedComposite.ParsedBucket> terms = composite.getBuckets(); 
				
			
			// The composite after-key is returned so the next page can continue after this object
			// name.
			if(composite.afterKey() != null) {
				sendingObject.put("lastObjectName", composite.afterKey().get("BY_OBJECT_NAME"));
			}
			for(int i=0;i<terms.size();i++) {
				ParsedComposite.ParsedBucket bucket = terms.get(i);
				Terms byBackupId = (Terms)bucket.getAggregations().get("BY_BACKUP_ID");
				JSONArray objectData=new JSONArray();
				JSONArray versions= new JSONArray();
					for (Terms.Bucket backupIdBucket : byBackupId.getBuckets()) {
						JSONArray versionDetails= new JSONArray();
						TopHits topHits =(TopHits)backupIdBucket.getAggregations().get("top");
						int loopCount=0;
						int backupId=0;
						int changeType=0;
						int objType=0;
						ArrayList attrList=new ArrayList();
						for(SearchHit hit : topHits.getHits().getHits()) {
							Map<String, Object> source = hit.getSourceAsMap();
							if(loopCount==0) {
								// Each backup bucket's first hit rebuilds objectData, so the
								// object fields come from the last bucket that had hits.
								objectData=new JSONArray();
								objType = (int)source.get("OBJECT_TYPE");
								objType = (int)(Math.log(objType)/Math.log(2));
								objectData.put(source.get("OBJECT_NAME"));
								objectData.put(source.get("OBJECT_LOCATION"));
								objectData.put(source.get("OBJECT_TYPE"));
								objectData.put(source.get("OBJECT_GUID"));
								objectData.put(source.get("CHANGE_TYPE"));
								versionDetails.put(source.get("BACKUP_ID"));
								// Each version starts as [BACKUP_ID, guid] and later gets
								// attributes, backup id and change type.
								versionDetails.put(Integer.parseInt(source.get("OBJECT_GUID").toString()));
								backupId=Integer.parseInt(source.get("BACKUP_ID").toString());
								changeType=Integer.parseInt(source.get("CHANGE_TYPE").toString());
								attrList=(ArrayList) source.get("ATTR_LIST");
							}else {
								attrList.addAll((ArrayList) source.get("ATTR_LIST"));
							}
							loopCount++;
						}
						if(attr != null && attr.get(objType) != null) {
							ArrayList<Integer> selectedAttributes=BitSetUtil.getSetBits(attr.get(objType));
							attrList.retainAll(selectedAttributes);
						}
						// Versions whose attributes were all filtered out are skipped.
						if (attrList.size() == 0) {
							continue;
						}
						// Removes repeated attributes from the merged lists while keeping their
						// first order.
						Set<String> attrSet = new LinkedHashSet<String>(attrList);
						versionDetails.put(new JSONArray(attrSet));
						versionDetails.put(backupId);
						versionDetails.put(changeType);
						versions.put(versionDetails);
						
					}
				if (versions.length() != 0) {
					objectData.put(versions);
					objects.put(objectData);
				}
			}
			result.put(objects);
			// Putting at index 2 leaves index 1 as null, so the count sits at a fixed position
			// after the objects.
			if (totalCount != -1) result.put(2, totalCount);
			sendingObject.put("result", result);
		}
		catch(Exception e) {
			logger.severe(LogWriter.getStackTrace(e));
		}
		return sendingObject;
	}

	/*
	 * Collects the guid of every 100th object as page markers; the last object guid is appended
	 * unless it was already added as a marker.
	 */
	public JSONArray updatePagedGuidAgg()
	{
		JSONArray result = new JSONArray();
		String lastGuid =null;
		
		try {
			
			SearchResponse searchResponse= getSearchResponse();
			Filter agg1 = (Filter)searchResponse.getAggregations().get("filterAgg");
			Terms agg = (Terms)agg1.getAggregations().get("BY_OBJECT_GUID");


			// Counts outer buckets, one per object guid, so every hundredth object becomes a page
			// marker.
			int loopCount=0;
			for (Terms.Bucket entry : agg.getBuckets()) {
				Terms byBackupId = (Terms)entry.getAggregations().get("BY_OBJECT_GUID");
				for(Terms.Bucket backupIdBucket : byBackupId.getBuckets()) {
					TopHits topHits =(TopHits)backupIdBucket.getAggregations().get("top");
					for(SearchHit hit : topHits.getHits().getHits()) {
						Map<String, Object> source = hit.getSourceAsMap();
						// Buckets 100, 200 and so on add their guid. Example: 250 objects yield
						// markers for objects 100 and 200, then object 250's guid is added after
						// the loop.
						if(loopCount%100 == 99) {
							result.put(source.get("OBJECT_GUID"));
							// Cleared so a last object that is already a marker is not added
							// twice.
							lastGuid = null;
						}
						else {
							lastGuid = source.get("OBJECT_GUID").toString();
						}
						break;  //Only the first document of each bucket is read.
					}
				}
				loopCount++;
			}
			
		}
		catch(Exception e) {
			logger.severe(LogWriter.getStackTrace(e));
		}
		// Also runs after an exception, adding the last guid read before it.
		if(lastGuid != null) {
			result.put(lastGuid);
		}
		return result;
	}

	/*
	 * Returns the "OBJ_COUNT" cardinality of the "filterAgg" aggregation.
	 */
	public long getObjCount()
	{
		// Stays 0 when the search or the cardinality lookup fails.
		long totalCount = 0;
		try {
			SearchResponse searchResponse= getSearchResponse();
			Filter agg1 = (Filter)searchResponse.getAggregations().get("filterAgg");
			Terms agg = (Terms)agg1.getAggregations().get("BY_OBJECT_GUID");
			Cardinality objCount = (Cardinality) agg1.getAggregations().get("OBJ_COUNT");
			totalCount=objCount.getValue();
		}

		catch(Exception e) {
			logger.severe(LogWriter.getStackTrace(e));
		}
		return totalCount;
	}

	/*
	 * Lists name, location, guid, parent guid and type of the objects for name suggestions.
	 */
	public JSONArray getNameSugg()
	{
		JSONArray result = new JSONArray();
		try {
			SearchResponse searchResponse= getSearchResponse();
			Filter agg1 = (Filter)searchResponse.getAggregations().get("filterAgg");
			Terms agg = (Terms)agg1.getAggregations().get("BY_OBJECT_GUID");
			JSONArray objectData=new JSONArray();
			// Each top hit of each bucket becomes its own entry, so one guid can appear more than
			// once.
			for (Terms.Bucket entry : agg.getBuckets()) {
				TopHits topHits =(TopHits)entry.getAggregations().get("top");
				for(SearchHit hit : topHits.getHits().getHits()) {
					Map<String, Object> source = hit.getSourceAsMap();
					objectData=new JSONArray();
					objectData.put(source.get("OBJECT_NAME"));
					objectData.put(source.get("OBJECT_LOCATION"));
					objectData.put(source.get("OBJECT_GUID"));
					objectData.put(source.get("PARENT_GUID"));
					objectData.put(source.get("OBJECT_TYPE"));
					result.put(objectData);
				}
			}
		}
		catch(Exception e) {
			logger.severe(LogWriter.getStackTrace(e));
		}
		return result;
	}

	public SearchResponse getSearchResponse() {
		SearchResponse searchResponse = null;		
		try {
				int size =this.size;
				// Size is always 0 so only aggregations come back; the shared builder keeps this
				// value until getSearchRequest sets it again.
				size = 0;
				sourceBuilder.size(size);				
				SearchRequest searchRequest = new SearchRequest(this.indices);
				searchRequest.source(sourceBuilder);
				// Uses the shared default client and no retry; on failure null is returned, and
				// callers then fail inside their own try and log it.
				searchResponse = ESUtil.getRestHighLevelClient().search(searchRequest, new Header[0]);
			}
			catch(Exception e) {
				logger.severe(LogWriter.getStackTrace(e));
			}
		return searchResponse;
	}
}
