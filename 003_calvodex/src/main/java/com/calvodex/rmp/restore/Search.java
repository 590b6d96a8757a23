/*
 * Serves restore-search requests and answers helper calls that query Elasticsearch version indices
 * named versioninfo_<domain><suffix> and per-domain relational tables. getEsSearch turns a
 * SearchFilter into a bool query. The search, select-all, rollback, count and name-suggestion
 * methods extend that query with their own clauses and aggregations before handing it to an
 * ESRetriever, and getDelegationQuery adds a per-login scope when isRMPIntegratedToADMP returns
 * true. Paging works by GUID cursors: a page asks only for objects whose GUID sorts after the last
 * one of the previous page, taken from a stored list or from searchFilter.lastObj.
 * getRangedListFromEs reads linked-attribute members from rangedattr_ or gplinkattr_ indices and
 * resolves them into current object rows through collectCurrentInfo. The remaining relational
 * helpers read backup dates, backup types and full-backup ids, and build version queries whose
 * column order prepareResultSet depends on.
 */
package com.calvodex.rmp.restore;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.ad.rangedattributes.ESExecutorUtil;
import com.calvodex.rmp.ad.rangedattributes.LinkType;
import com.calvodex.rmp.ad.rangedattributes.LinkedAttributesUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ChangeType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.oumanager.OUManager;
import com.calvodex.rmp.recovery.SearchFilter;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.Reflector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.ScriptQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.min.MinAggregationBuilder;
import org.elasticsearch.search.aggregations.pipeline.PipelineAggregatorBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.json.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet serving restore search, rollback and linked-attribute lookups against Elasticsearch
 * version indices and relational backup tables. The search keeps its page cursors per login and
 * the linked-attribute listing per thread; the other paging cursors are held in static fields, so
 * all sessions and threads share them.
 */
public class Search extends HttpServlet {

    /**
     * Per-change-type cursor of each thread for getRangedListFromEs, indexed by the changes
     * argument. It holds the last back-link value returned, so an index outside 0..3 throws.
     */
    private static ThreadLocal<Integer[]> lastObjGuidArray = ThreadLocal.withInitial(() -> new Integer[] { 0, 0, 0, 0 });
    /**
     * Cursor list shared by getRollbackReview and updatePagedGUID: entry n holds the GUID that
     * ends page n, so page n+1 resumes with OBJECT_GUID greater than it.
     */
    private static ArrayList<String> pageGuidArr;
    /**
     * Composite after-keys of each login's search pages, where entry n is the last object of page
     * n. doEsSearch resets a login's list on page 0 or when the requested page is ahead of it.
     */
    private static Map<Long, ArrayList<String>> pageObjectNamesLists = Collections.synchronizedMap(new HashMap<Long, ArrayList<String>>());
    /**
     * Replaced with an empty list by selectallRestoreData whenever it is asked for page 0 or a
     * null page; that method resumes later pages from searchFilter.lastObj.
     */
    private static ArrayList<String> pageGuidArrSelectAll;
    /**
     * Replaced with an empty list by rollbackRestoreData whenever it is asked for page 0 or a null
     * page; later pages there resume from searchFilter.lastObj.
     */
    private static ArrayList<String> pageGuidArrRollback;
    
    /**
     * Reads the whole request body, takes the JSON request from the "Method" field that org.json's
     * HTTP.toJSONObject extracts from it, and writes doSearch's JSON text back as the response.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,IOException {
        try {
        	
        	// Lines are appended without separators, so line breaks in the body are dropped before
        	// parsing.
        	StringBuffer jbuffer = new StringBuffer();
            String line = null;
            BufferedReader reader = req.getReader();
            while ((line = reader.readLine()) != null)
              jbuffer.append(line);
            
            JSONObject reqObject = HTTP.toJSONObject(jbuffer.toString());
			// HTTP.toJSONObject puts the body's first whitespace-delimited token under "Method".
			// That token is URL-decoded as UTF-8 and its first four characters are dropped; the
			// rest must be a JSON object holding a "filter" object. A token shorter than four
			// characters throws and is logged.
			JSONObject reqParams = new JSONObject(URLDecoder.decode(reqObject.getString("Method"), "UTF-8").substring(4));
            JSONObject filter = reqParams.getJSONObject("filter");
            SearchFilter searchFilter = SearchFilter.parseRestoreFilter(filter);
            // The session attribute must be a Long; a missing attribute gives a null login id,
            // which doSearch passes on unchanged.
            Long loginId = ((Long) req.getSession().getAttribute("LOGIN_ID"));
            // When integration is on, the login id is taken from SESSION_LOGIN_ID instead, which
            // must also hold a Long.
            if (GeneralUtil.isRMPIntegratedToADMP()) {
                loginId = ((Long) req.getSession().getAttribute("SESSION_LOGIN_ID"));
            }
            // On failure doSearch returns an empty string, so the response then carries the JSON
            // content type with an empty body.
            String data = doSearch(searchFilter, loginId);
            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().write(data);
        } catch (Exception e) {
            LogWriter.portal.severe("Restore.Search.doGet " + e);
            e.printStackTrace();
        }
    }
    
    /**
     * The search of doPost, with the request JSON in the "req" parameter.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            // getParameter already yields a decoded value; URLDecoder decodes it once more, so a
            // '+' becomes a space and any remaining %xx sequences are decoded again before JSON
            // parsing.
            JSONObject reqParams = new JSONObject(URLDecoder.decode(req.getParameter("req"), "utf-8"));
            JSONObject filter = reqParams.getJSONObject("filter");
            SearchFilter searchFilter = SearchFilter.parseRestoreFilter(filter);
            Long loginId = ((Long) req.getSession().getAttribute("LOGIN_ID"));
            if (GeneralUtil.isRMPIntegratedToADMP()) {
                loginId = ((Long) req.getSession().getAttribute("SESSION_LOGIN_ID"));
            }
            String data = doSearch(searchFilter, loginId);
            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().write(data);
        } catch (Exception e) {
            LogWriter.portal.severe("Restore.Search.doGet " + e);
            e.printStackTrace();
        }
    }

    /**
     * Counts distinct OBJECT_GUID values in the domain's version tables that match the restore
     * filter. It uses the same joins as getMetaQuery, plus the attributes table when the attribute
     * filter is on, and returns 0 when the query fails.
     */
    private static long getCount(SearchFilter searchFilter) {
        Long count = 0L;
        Connection connection = null;
        DataSet dataSet = null;

        try {
            connection = RelationalAPI.getInstance().getConnection();
            // Each domain has its own tables, named with the domain id as suffix, so
            // searchFilter.domain selects the table set.
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + searchFilter.domain));
            query.addSelectColumn(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_GUID").distinct().count());
            Join baseBackupJoin = new Join("RMPObjMetaVerInfo_" + searchFilter.domain, "RMPObjVerInfo_" + searchFilter.domain, new String[] { "LINK_ID" }, new String[] { "LINK_ID" }, 2);
            Join baseBackupIdJoin = new Join("RMPObjVerInfo_" + searchFilter.domain, "RMPOperationInfo", new String[] { "BACKUP_ID" }, new String[] { "OPERATION_ID" }, 2);
            query.addJoin(baseBackupJoin);
            query.addJoin(baseBackupIdJoin);

            if (searchFilter.isAttrFilterEnabled) {
                // Joined on both OBJECT_GUID and BACKUP_ID so each version row pairs only with the
                // attribute rows of its own object and backup.
                Join attributesJoin = new Join("RMPObjVerInfo_" + searchFilter.domain, "RMPAttributesBackupInfo_" + searchFilter.domain, new String[] { "OBJECT_GUID", "BACKUP_ID" }, new String[] { "OBJECT_GUID", "BACKUP_ID" }, 2);
                query.addJoin(attributesJoin);
            }

            // OBJECT_TYPE is bitwise-ANDed with objectMask in SQL and the result is compared
            // against 0; for example OBJECT_TYPE 4 with mask 5 gives 4, while OBJECT_TYPE 2 gives
            // 0.
            Column objType = Column.createFunction("AND_OPERATOR", new Object[] { Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_TYPE"), searchFilter.objectMask });
            objType.setType(-5);

            Criteria criteria = new Criteria(objType, Integer.valueOf(0), 5);
            criteria = SearchFilter.applyAttributeFilter(searchFilter, criteria);

            // Name criteria are added only for a non-empty name; null and "" both skip it.
            if ((searchFilter.name != null) && (!(searchFilter.name.equals("")))) {
                criteria = searchFilter.GetNameCriteria(criteria);
            }

            criteria = SearchFilter.getRestoreSearchFilterQuery(searchFilter, criteria, false);

            query.setCriteria(criteria);

            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

            // A COUNT query yields one row; the loop keeps the value of the last row read, and
            // count stays 0 if no row comes back.
            while (dataSet.next()) {
                count = dataSet.getAsLong(1);
            }

        } catch (Exception e) {
            LogWriter.portal.severe("Restore.Search.doSearch " + e);
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        return count;
    }

    /**
     * Builds the version-row query, one row per object version. It joins the meta table to the
     * version table by LINK_ID and to RMPOperationInfo by BACKUP_ID, and adds a ROW_NUMBER_DESC
     * column over OBJECT_GUID and BACKUP_ID aliased row_number. No criteria are set; callers add
     * them.
     */
    private static SelectQuery getMetaQuery(SearchFilter searchFilter) {
        SelectQuery mainQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + searchFilter.domain));
        Column rowNumberPartition = Column.createFunction("ROW_NUMBER_DESC", new Object[] { Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_GUID"), Column.getColumn("RMPObjVerInfo_" + searchFilter.domain, "BACKUP_ID") });
        rowNumberPartition.setType(-5);
        rowNumberPartition.setColumnName("row_number");
        rowNumberPartition.setColumnAlias("row_number");
        // The select order is positional. prepareResultSet reads row_number at 1, OBJECT_NAME at
        // 2, OBJECT_LOCATION at 3, OBJECT_TYPE at 4, OBJECT_GUID at 5, BACKUP_ID at 6, CHANGE_ID
        // at 7, CHANGE_MASK at 8, CHANGE_TYPE at 9 and 10, and START_TIME at 11, so inserting or
        // reordering a column shifts every read.
        ArrayList columns = new ArrayList();
        columns.add(rowNumberPartition);
        columns.add(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_NAME"));
        columns.add(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_LOCATION"));
        columns.add(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_TYPE"));
        columns.add(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_GUID"));
        columns.add(Column.getColumn("RMPObjVerInfo_" + searchFilter.domain, "BACKUP_ID"));
        columns.add(Column.getColumn("RMPObjVerInfo_" + searchFilter.domain, "CHANGE_ID"));
        columns.add(Column.getColumn("RMPObjVerInfo_" + searchFilter.domain, "CHANGE_MASK"));
        columns.add(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "CHANGE_TYPE"));
        // CHANGE_TYPE is selected twice so that positions 9 and 10 both hold it; prepareResultSet
        // uses 9 for the object entry and 10 for each version entry.
        columns.add(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "CHANGE_TYPE"));
        columns.add(Column.getColumn("RMPOperationInfo", "START_TIME"));
        mainQuery.addSelectColumns(columns);
        // Added after the positional list, so this aliased column lands at position 12.
        mainQuery.addSelectColumn(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "CHANGE_TYPE", "ver_Change_Type"));
        Join baseBackupJoin = new Join("RMPObjMetaVerInfo_" + searchFilter.domain, "RMPObjVerInfo_" + searchFilter.domain, new String[] { "LINK_ID" }, new String[] { "LINK_ID" }, 2);
        Join baseBackupIdJoin = new Join("RMPObjVerInfo_" + searchFilter.domain, "RMPOperationInfo", new String[] { "BACKUP_ID" }, new String[] { "OPERATION_ID" }, 2);
        mainQuery.addJoin(baseBackupJoin);
        mainQuery.addJoin(baseBackupIdJoin);
        return mainQuery;
    }

    /**
     * Builds a two-level query for one page. The inner query groups matching versions by
     * OBJECT_GUID, sorts the GUIDs ascending and applies Range(startingRowNumber, pageSize). The
     * outer version query from getMetaQuery is then limited to those GUIDs through a derived-table
     * column, and the restore filter is applied again there so only matching versions of each
     * paged object come back. Returns null if building fails.
     */
    private static SelectQuery getSearchQuery(SearchFilter searchFilter) {
        try {
            SelectQuery innerQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("RMPObjMetaVerInfo_" + searchFilter.domain));
            Join baseBackupJoin = new Join("RMPObjMetaVerInfo_" + searchFilter.domain, "RMPObjVerInfo_" + searchFilter.domain, new String[] { "LINK_ID" }, new String[] { "LINK_ID" }, 2);
            innerQuery.addJoin(baseBackupJoin);
            if (searchFilter.isAttrFilterEnabled) {
                Join attributesJoin = new Join("RMPObjVerInfo_" + searchFilter.domain, "RMPAttributesBackupInfo_" + searchFilter.domain, new String[] { "OBJECT_GUID", "BACKUP_ID" }, new String[] { "OBJECT_GUID", "BACKUP_ID" }, 2);
                innerQuery.addJoin(attributesJoin);
            }
            innerQuery.addSelectColumn(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_GUID"));
            innerQuery.addGroupByColumn(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_GUID"));
            Column objType = Column.createFunction("AND_OPERATOR", new Object[] { Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_TYPE"), searchFilter.objectMask });
            objType.setType(-5);

            Criteria innerCriteria = new Criteria(objType, Integer.valueOf(0), 5);
            innerCriteria = SearchFilter.applyAttributeFilter(searchFilter, innerCriteria);

            innerCriteria = SearchFilter.getRestoreSearchFilterQuery(searchFilter, innerCriteria, false);
            innerQuery.setCriteria(innerCriteria);
            // The window is taken over distinct GUIDs in ascending order, so consecutive ranges
            // continue one another instead of overlapping or skipping objects.
            innerQuery.setRange(new Range(searchFilter.startingRowNumber, searchFilter.pageSize));
            innerQuery.addSortColumn(new SortColumn(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_GUID"), true));
            DerivedTable pagedGuidTable = new DerivedTable("PAGEDGUIDTABLE", innerQuery);

            SelectQuery pagedGuidQuery = (SelectQuery) new SelectQueryImpl(pagedGuidTable);
            pagedGuidQuery.addSelectColumn(Column.getColumn("PAGEDGUIDTABLE", "OBJECT_GUID"));

            SelectQuery mainQuery = getMetaQuery(searchFilter);

            // The outer criteria compare OBJECT_GUID with the single-column query over
            // PAGEDGUIDTABLE, so versions of objects outside the page are left out.
            Criteria mainQueryCriteria = new Criteria(Column.getColumn("RMPObjMetaVerInfo_" + searchFilter.domain, "OBJECT_GUID"), new DerivedColumn("OBJECT_GUID", pagedGuidQuery), 8);
            mainQueryCriteria = SearchFilter.getRestoreSearchFilterQuery(searchFilter, mainQueryCriteria, false);

            mainQuery.setCriteria(mainQueryCriteria);

            return mainQuery;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens a relational connection, runs doEsSearch and closes the connection in finally. Any
     * exception is logged and turned into an empty string rather than a JSON document.
     */
    private static String doSearch(SearchFilter searchFilter, Long loginId) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection  = RelationalAPI.getInstance().getConnection();
            return doEsSearch(searchFilter, loginId);
        } catch (Exception e) {
            LogWriter.portal.severe("Restore.Search.doSearch " + e);
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return "";
    }
    
    /**
     * Each element of query is an array whose item 0 is a backup id and item 1 an object GUID, and
     * each pair becomes one term-filtered search over every version index of the domain. For each
     * pair, BACKUP_DATA of all hits is merged and ATTR_LIST values are concatenated and
     * de-duplicated; an entry is added only when at least one attribute was found. An exception
     * stops the loop and returns the entries built so far.
     */
    public static JSONArray getBackupEntities (Long domainId, JSONArray query) {
    	JSONArray result = new JSONArray();
    	JSONObject objects = new JSONObject();
    	JSONObject backupData = new JSONObject();
    	ArrayList attrList = new ArrayList();
    	String backupId = null;
    	String changeId = null;
    	try {
    		for (Integer queryIndex = 0; queryIndex < query.length(); queryIndex++) {
    			backupData = new JSONObject();
    			attrList = new ArrayList();
    			BoolQueryBuilder finalQuery = new BoolQueryBuilder();
    			JSONArray backupInfo = query.getJSONArray(queryIndex);
    			backupId = backupInfo.get(0).toString();
    			changeId = backupInfo.get(1).toString();
        		// Blank ids add no clause, so a pair like ["", ""] searches with an empty bool
        		// query, which matches every document of the indices.
        		if (backupId != null && !backupId.equals("")) {
        			TermQueryBuilder backupIdentifierQuery = new TermQueryBuilder("BACKUP_ID", backupId);
        			finalQuery.must(backupIdentifierQuery);
        		}
        		if (changeId != null && !changeId.equals("")) {
        			TermQueryBuilder parentOus = new TermQueryBuilder("OBJECT_GUID", changeId);
        			finalQuery.must(parentOus);
        		}
        		ESRetriever retriever = new ESRetriever("versioninfo_" + domainId + "_*");
    			List<Integer> list = new ArrayList<>();
    			list.add(1);
    			AggregationBuilder aggregation2 = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(100).order(BucketOrder.key(true)).subAggregation(AggregationBuilders.topHits("top").size(100));
    			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(aggregation2);
        		retriever.setQuery(finalQuery);
        		// Hits come back ordered by ORG_OBJ_TYPE_PRIORITY ascending, which sets the merge
        		// order of BACKUP_DATA below and the order of attributes in the list.
        		retriever.addSortField("ORG_OBJ_TYPE_PRIORITY", true);
        		ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
        		int loopCount = 0;
        		String backupIdStr = null, changeIdStr = null, changeType = null;
        		for (SearchHit hit : searchHits) {
        			Map<String, Object> source = hit.getSourceAsMap();
        			backupIdStr = source.get("BACKUP_ID").toString();
        			changeIdStr = source.get("OBJECT_GUID").toString();
        			String objStr = source.get("BACKUP_DATA").toString();
        			changeType = source.get("CHANGE_TYPE").toString();
        			// BACKUP_DATA of successive hits is merged into one object.
        			backupData = JSONObjectUtil.merge(backupData, new JSONObject(objStr));
        			if (loopCount == 0) {
        				// The first hit's ATTR_LIST list itself is kept and later lists are
        				// appended to it, so the collected list may hold repeats until the
        				// LinkedHashSet step.
        				attrList = (ArrayList) source.get("ATTR_LIST");
        			} else {
        				attrList.addAll((ArrayList) source.get("ATTR_LIST"));
        			}
        			loopCount ++; 
        		}
        		if (attrList.size() != 0) {
        			// LinkedHashSet drops duplicates while keeping first-seen order; for example
        			// ["a","b","a","c"] becomes ["a","b","c"].
        			Set<String> attrSet = new LinkedHashSet<>(attrList);
        			objects = new JSONObject();
        			// backupIdStr, changeIdStr and CHANGE_TYPE come from the last hit of the loop,
        			// not the first.
        			objects.put("backupIdStr", backupIdStr);
        			objects.put("changeIdStr", changeIdStr);
        			objects.put("backupData", backupData);
        			objects.put("attrList", new ArrayList(attrSet));
        			objects.put("CHANGE_TYPE", changeType);
        			result.put(objects);
        		}
    			
    		}
    	} catch (Exception e) {
    		LogWriter.portal.severe("Restore.Search.doSearch " + e);
    	}
    	return result;
    }
    
    /**
     * Single-pair form of getBackupEntities that also returns PREFERENCE_DATA unless
     * preferenceCount is true. On a successful run the result holds backupData, preferenceData and
     * attrList, each empty when no hit matched. An exception during the search returns the object
     * without those keys.
     */
    public static JSONObject getBackupEntity (Long domainId, String backupId, String changeId, boolean preferenceCount) {
    	JSONObject result = new JSONObject();
    	JSONObject backupData = new JSONObject();
    	JSONObject preferenceData = new JSONObject();
    	ArrayList attrList = new ArrayList();
    	try {
    		ESRetriever retriever = new ESRetriever("versioninfo_" + domainId + "_*");
			List<Integer> list = new ArrayList<>();
			list.add(1);
			BoolQueryBuilder finalQuery = new BoolQueryBuilder();
    		if (backupId != null && !backupId.equals("")) {
    			TermQueryBuilder backupIdentifierQuery = new TermQueryBuilder("BACKUP_ID", backupId);
    			finalQuery.must(backupIdentifierQuery);
    		}
    		if (changeId != null && !changeId.equals("")) {
    			TermQueryBuilder parentOus = new TermQueryBuilder("OBJECT_GUID", changeId);
    			finalQuery.must(parentOus);
    		}
    		AggregationBuilder aggregation2 = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(100).order(BucketOrder.key(true)).subAggregation(AggregationBuilders.topHits("top").size(100));
			AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(aggregation2);
    		retriever.setQuery(finalQuery);
    		retriever.addSortField("ORG_OBJ_TYPE_PRIORITY", true);
    		ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
    		int loopCount = 0;
    		for (SearchHit hit : searchHits) {
    			Map<String, Object> source = hit.getSourceAsMap();
    			source.get("ATTR_LIST");
    			String objStr = source.get("BACKUP_DATA").toString();
    			// With several hits, the last hit carrying PREFERENCE_DATA wins; earlier ones are
    			// overwritten, not merged.
    			if (!preferenceCount && source.containsKey("PREFERENCE_DATA")) {
    				preferenceData = new JSONObject(source.get("PREFERENCE_DATA").toString());
    			}
    			// BACKUP_DATA objects are merged in hit order, so attributes from several
    			// documents of the same pair end up in one object.
    			backupData  = JSONObjectUtil.merge(backupData, new JSONObject(objStr));
    			if (loopCount == 0) {
    				attrList = (ArrayList) source.get("ATTR_LIST");
    			} else {
    				attrList.addAll((ArrayList) source.get("ATTR_LIST"));
    			}
    			loopCount ++;
    		}
    		result.put("backupData", backupData);
    		result.put("preferenceData", preferenceData);
    		result.put("attrList", attrList);
    	} catch (Exception e) {
    		LogWriter.portal.severe("Restore.Search.doSearch " + e);
    	}
    	return result;
    }

    /**
     * Returns the single-bit type values 1, 2, 4 … 512 for each of the ten lowest bits set in
     * objectMask. When the attribute filter is enabled, it also adds each bit whose index has an
     * attribute bitset. For example objectMask 5 with no attribute filter gives [1, 4]; adding an
     * attribute bitset at index 3 gives [1, 4, 8].
     */
    private static ArrayList<Integer> getObjectType(SearchFilter searchFilter) {
        ArrayList<Integer> objMaskArr = new ArrayList<Integer>();
        try {
            for (int i = 0; i < 10; i++) {
                // Math.pow is cast to int for each bit, so i from 0 to 9 covers the values 1
                // through 512 only.
                if ((searchFilter.objectMask & (int) Math.pow(2, i)) == (int) Math.pow(2, i) || (searchFilter.isAttrFilterEnabled && searchFilter.attr.get(i) != null)) {
                    objMaskArr.add((int) Math.pow(2, i));
                }
            }
        } catch (Exception e) {
            LogWriter.portal.severe("Restore.Search.getObjectType " + e);
        }
        return objMaskArr;

    }
    
    /**
     * Translates a SearchFilter into one bool query. Every part is optional and is added only when
     * its field is set, so an empty filter yields an empty bool query. If building throws, the
     * clauses added so far are returned after logging.
     */
    public static BoolQueryBuilder getEsSearch(SearchFilter searchFilter) {
    	BoolQueryBuilder finalQuery = new BoolQueryBuilder();
    	try {
    		if (searchFilter.backups != null && searchFilter.backups.length > 0) {
    			TermsQueryBuilder backupIdentifierQuery = new TermsQueryBuilder("BACKUP_ID", searchFilter.backups);
    			finalQuery.must(backupIdentifierQuery);
    		}
    		// 1023 has all ten type bits set, so a full mask needs no type clause; any other mask
    		// becomes a terms match on the bit values from getObjectType.
    		if (searchFilter.objectMask != 1023) {
    			ArrayList<Integer> objMaskArr = getObjectType(searchFilter);
        		TermsQueryBuilder objectMaskQuery = new TermsQueryBuilder("OBJECT_TYPE", objMaskArr);
        		finalQuery.must(objectMaskQuery);
    		}

    		// isSelectedOuList true keeps objects whose PARENT_GUID is among the collected GUIDs,
    		// and false excludes them; null adds no OU clause. ous and ousCascade are first
    		// resolved from GUIDs to DNs, then expanded by getChildrenFromParent with false and
    		// true respectively.
    		if (searchFilter.isSelectedOuList != null && searchFilter.isSelectedOuList) {
    			OUManager ouManager = new OUManager();
    			ArrayList<String> guids = new ArrayList<>();
    			if (searchFilter.ous != null && searchFilter.ous.length > 0) {
    				guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain, ouManager.getDNsFromGuids(searchFilter.domain, searchFilter.ous), false));
    			}
    			if (searchFilter.ousCascade != null && searchFilter.ousCascade.length > 0) {
    				guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain, ouManager.getDNsFromGuids(searchFilter.domain, searchFilter.ousCascade), true));
    			}
    			TermsQueryBuilder parentOus = new TermsQueryBuilder("PARENT_GUID", guids);
    			finalQuery.must(parentOus);
    		} else if (searchFilter.isSelectedOuList != null && !searchFilter.isSelectedOuList) {
    			OUManager ouManager = new OUManager();
    			ArrayList<String> guids = new ArrayList<>();
    			if (searchFilter.ous != null && searchFilter.ous.length > 0) {
    				guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain, ouManager.getDNsFromGuids(searchFilter.domain, searchFilter.ous), false));
    			}
    			if (searchFilter.ousCascade != null && searchFilter.ousCascade.length > 0) {
    				guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain, ouManager.getDNsFromGuids(searchFilter.domain, searchFilter.ousCascade), true));
    			}
    			TermsQueryBuilder parentOus = new TermsQueryBuilder("PARENT_GUID", guids);
    			finalQuery.mustNot(parentOus);
    		}
    		
    		if (searchFilter.name != null && !searchFilter.name.equals("")) {
    			String value = searchFilter.name.toLowerCase();
    			// A null nso falls back to 3. The value is lower-cased first: 0 gives a contains,
    			// 1 a starts-with, 2 an ends-with and 3 a term match on OBJECT_NAME, and any other
    			// value adds no name clause.
    			switch (searchFilter.nso != null ? searchFilter.nso : 3)
	            {
	                case 0:
	                	finalQuery.must(ESQueryUtil.getContainsWildcardQueryBuilder("OBJECT_NAME", value));
	                    break;
	                case 1:
	                	finalQuery.must(ESQueryUtil.getStartsWithWildcardQueryBuilder("OBJECT_NAME", value));
	                    break;
	                case 2:
	                	finalQuery.must(ESQueryUtil.getEndsWithWildcardQueryBuilder("OBJECT_NAME", value));
	                    break;
	                case 3: 
	                	finalQuery.must(ESQueryUtil.getTermQueryBuilder("OBJECT_NAME", value));
	                    break;
              	}
    		}
    		
    		// Adds one should clause per type bit 0 to 9: OBJECT_TYPE equal to that bit and, if
    		// attr holds a bitset for the index, ATTR_LIST among its set bit positions. Types
    		// without a bitset match on type alone.
    		if (searchFilter.isAttrFilterEnabled) {
    			ArrayList<Integer> selectedAttributes = new ArrayList<>();
    			for (int i = 0; i < 10; i++) {
    				BoolQueryBuilder tempQuery = new BoolQueryBuilder();
    				TermQueryBuilder objectType = new TermQueryBuilder("OBJECT_TYPE", (int) Math.pow(2, i));
    				if (searchFilter.attr.get(i) != null) {
    					selectedAttributes = BitSetUtil.getSetBits(searchFilter.attr.get(i));
    					TermsQueryBuilder attrList = new TermsQueryBuilder("ATTR_LIST", selectedAttributes);
    					tempQuery.must(attrList);
    				}
    				tempQuery.must(objectType);
    				finalQuery.should(tempQuery);
    			}    
    		}  
    		
    		if (searchFilter.changetyp != null) {
    			// changetyp is concatenated into a script that tests bitwise overlap with
    			// CHANGE_TYPE; for example changetyp 6 matches a CHANGE_TYPE of 2, 4 or 6 and
    			// rejects 1 or 8.
    			ScriptQueryBuilder scriptQueryBuilder = new ScriptQueryBuilder(new Script("(doc['CHANGE_TYPE'].value & " + searchFilter.changetyp + ") > 0"));
    			finalQuery.must(scriptQueryBuilder);
    		}
    		
    		// guid restricts the query to one object by exact OBJECT_GUID.
    		if (searchFilter.guid != null) {
    			TermQueryBuilder parentOus = new TermQueryBuilder("OBJECT_GUID", searchFilter.guid);
    			finalQuery.must(parentOus);
    		}
    		
    	} 
        catch (Exception e) {
            LogWriter.portal.severe("Restore.Search.getEsSearch " + e);
        }
    	
    	return finalQuery;
    }
    
    /**
     * Counts objects with rollback-flagged versions between two backups and returns what
     * getRollbackObjectCount extracts from a filter aggregation. That aggregation holds a
     * cardinality count and, per object GUID, the newest version without BACKUP_DATA. backups must
     * hold at least two ids: index 0 is the lower and index 1 the upper inclusive bound. Versions
     * whose CHANGE_TYPE equals 4, 128 or 256 exactly are excluded.
     */
    public static JSONArray getRollbackObjCount(SearchFilter searchFilter) {
    	JSONArray totalChangeTyps = new JSONArray();
        try {
        	ESRetriever retriever = new ESRetriever("versioninfo_" + searchFilter.domain + "_*");
        	Long[] backupsTemp = searchFilter.backups;
        	// The caller's filter is changed: backups and changetyp stay null after this returns,
        	// so getEsSearch adds neither its BACKUP_ID terms nor its change-type script, and the
        	// range below applies instead.
        	searchFilter.backups = null;
        	searchFilter.changetyp = null;
        	BoolQueryBuilder finalQuery = getEsSearch(searchFilter);
        	RangeQueryBuilder backups = new RangeQueryBuilder("BACKUP_ID").gte(backupsTemp[0]).lte(backupsTemp[1]);
        	finalQuery.must(backups);
        	TermQueryBuilder rollbackQuery = new TermQueryBuilder("ROLLBACKFLAG", true);
        	finalQuery.must(rollbackQuery);
        	ArrayList<Long> notChangeType = new ArrayList<>();
        	notChangeType.add(4L);
        	notChangeType.add(128L);
        	notChangeType.add(256L);
        	TermsQueryBuilder changeType = new TermsQueryBuilder("CHANGE_TYPE", notChangeType);
        	finalQuery.mustNot(changeType);
        	AggregationBuilder aggregation = AggregationBuilders.filter("filterAgg", finalQuery);
        	// Cardinality is approximate; a precision threshold of 40000 keeps counts close to
        	// exact below about that many distinct GUIDs.
        	CardinalityAggregationBuilder objCount = AggregationBuilders.cardinality("OBJ_COUNT").field("OBJECT_GUID").precisionThreshold(40000);
        	// Each object bucket keeps only its top hit by BACKUP_ID descending, the newest
        	// version in the range, and the bucket size of 100000000 lets every object appear in
        	// one response.
        	AggregationBuilder aggregation2 = AggregationBuilders.terms("BY_OBJECT").field("OBJECT_GUID").size(100000000).subAggregation(AggregationBuilders.topHits("top").fetchSource("*", "BACKUP_DATA").sort("BACKUP_ID", SortOrder.DESC).size(1));
        	aggregation.subAggregation(objCount);
        	aggregation.subAggregation(aggregation2);
        	retriever.setAggregation(aggregation);
        	totalChangeTyps = retriever.getRollbackObjectCount();
        	
        } catch (Exception e) {
            LogWriter.portal.severe("Restore.Search.doSearch " + e);
        }
        return totalChangeTyps;
    }
    
	/**
	 * Collects restore data for a select-all action, 100 object GUIDs per call in ascending order,
	 * each split by BACKUP_ID with up to 100 hits per backup. deselectedObjects,
	 * partiallySelectedObjs and the attribute bitsets go to the retriever, whose result is
	 * returned. Errors are logged and an empty array is returned.
	 */
	public static JSONArray selectallRestoreData(SearchFilter searchFilter, ArrayList deselectedObjects, JSONObject partiallySelectedObjs, long loginId) {
    	JSONArray result = new JSONArray();
        try {
        	ESRetriever retriever = new ESRetriever("versioninfo_" + searchFilter.domain + "_*");
        	BoolQueryBuilder finalQuery = new BoolQueryBuilder().must(getEsSearch(searchFilter));
        	if (GeneralUtil.isRMPIntegratedToADMP()) {
				finalQuery.must(getDelegationQuery(searchFilter, loginId));
			}
        	// Page 0 or null starts from the first GUID; later pages need searchFilter.lastObj,
        	// the last GUID of the previous call, and ask for GUIDs strictly greater.
        	if (searchFilter.page == null || searchFilter.page == 0) {
        		pageGuidArrSelectAll = new ArrayList<>();
        	} else {
        		RangeQueryBuilder guidRange = new RangeQueryBuilder("OBJECT_GUID").gt(searchFilter.lastObj);
    			finalQuery.must(guidRange);
        	} 
        	AggregationBuilder aggregation3 = AggregationBuilders.terms("BY_OBJECT_GUID").field("BACKUP_ID").size(100000).subAggregation(AggregationBuilders.topHits("top").size(100));
        	// The inner aggregation reuses the name BY_OBJECT_GUID though it buckets by BACKUP_ID.
        	AggregationBuilder aggregation2 = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(100).order(BucketOrder.key(true)).subAggregation(aggregation3);
			AggregationBuilder aggregation  = AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(aggregation2);
        	retriever.setAggregation(aggregation);
        	// When the attribute filter is off, attr is nulled on the caller's filter, so the
        	// retriever receives null.
        	if(!searchFilter.isAttrFilterEnabled) {
        		searchFilter.attr = null;
        	}
        	result  = retriever.executeAndRetrieveAggHitsSelectall(deselectedObjects, partiallySelectedObjs, searchFilter.attr);
        } catch (Exception e) {
            LogWriter.portal.severe("Restore.Search.doSearch " + e);
        }
        return result;
    }
	
	/**
	 * Lists rollback candidates between backups[0] and backups[1] inclusive, using the same
	 * ROLLBACKFLAG and excluded CHANGE_TYPE values as getRollbackObjCount. Per object GUID it
	 * aggregates ATTR_LIST terms with the lowest BACKUP_ID in which each attribute appears, plus
	 * one top hit. It pages with searchFilter.lastObj like selectallRestoreData, and leaves
	 * backups and changetyp null on the caller's filter.
	 */
	public static JSONArray rollbackRestoreData(SearchFilter searchFilter, ArrayList deselectedObjects, JSONObject partiallySelectedObjs) {
		JSONArray result = new JSONArray();
		try {
        	ESRetriever retriever = new ESRetriever("versioninfo_" + searchFilter.domain + "_*");
        	searchFilter.changetyp = null;
        	Long[] backupsTemp = searchFilter.backups;
        	searchFilter.backups = null;
        	BoolQueryBuilder finalQuery = getEsSearch(searchFilter);
        	RangeQueryBuilder backups = new RangeQueryBuilder("BACKUP_ID").gte(backupsTemp[0]).lte(backupsTemp[1]);
        	finalQuery.must(backups);
        	ArrayList<Long> notChangeType = new ArrayList<>();
        	notChangeType.add(4L);
        	notChangeType.add(128L);
        	notChangeType.add(256L);
        	TermsQueryBuilder changeType = new TermsQueryBuilder("CHANGE_TYPE", notChangeType);
        	finalQuery.mustNot(changeType);
        	TermQueryBuilder rollbackQuery = new TermQueryBuilder("ROLLBACKFLAG", true);
        	finalQuery.must(rollbackQuery);
        	if (searchFilter.page == null || searchFilter.page == 0) {
        		pageGuidArrRollback = new ArrayList<>();
        	} else {
        		RangeQueryBuilder guidRange = new RangeQueryBuilder("OBJECT_GUID").gt(searchFilter.lastObj);
    			finalQuery.must(guidRange);
        	} 
        	MinAggregationBuilder aggregation4 = AggregationBuilders.min("minBackupId").field("BACKUP_ID");
        	AggregationBuilder aggregation2 = AggregationBuilders.terms("BY_ATTR").field("ATTR_LIST").size(10000).subAggregation(aggregation4);
        	// Up to 100000 object buckets per call, ordered by GUID so a lastObj cursor continues
        	// where the previous call stopped.
        	AggregationBuilder aggregation3 = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(100000).order(BucketOrder.key(true)).subAggregation(aggregation2).subAggregation(AggregationBuilders.topHits("TOP_HITS").size(1));
			AggregationBuilder aggregation  = AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(aggregation3);
        	retriever.setAggregation(aggregation);
        	if(!searchFilter.isAttrFilterEnabled) {
        		searchFilter.attr = null;
        	}
        	result  = retriever.getRollbackObjData(deselectedObjects, partiallySelectedObjs, searchFilter.attr);
        	
		} catch(Exception e) {
			LogWriter.portal.severe("Restore.rollbackRestoreData " + e);
		}
		return result;
	}
	
	/**
	 * Builds one review page for a rollback, with the same range, flag and change-type filters as
	 * rollbackRestoreData, 100 objects per page and BACKUP_DATA left out of the single top hit.
	 * Pages resume from pageGuidArr rather than a caller cursor. For example page 0 clears the
	 * list and stores the last GUID at index 0; page 1 then asks for GUIDs greater than that
	 * entry.
	 */
	public static JSONArray getRollbackReview(SearchFilter searchFilter) {
    	JSONArray result = new JSONArray();
        try {
        	ESRetriever retriever = new ESRetriever("versioninfo_" + searchFilter.domain + "_*");
        	Long[] backupsTemp = searchFilter.backups;
        	searchFilter.changetyp = null;
        	searchFilter.backups = null;
        	BoolQueryBuilder finalQuery = getEsSearch(searchFilter);
        	RangeQueryBuilder backups = new RangeQueryBuilder("BACKUP_ID").gte(backupsTemp[0]).lte(backupsTemp[1]);
        	finalQuery.must(backups);
        	ArrayList<Long> notChangeType = new ArrayList<>();
        	notChangeType.add(4L);
        	notChangeType.add(128L);
        	notChangeType.add(256L);
        	TermsQueryBuilder changeType = new TermsQueryBuilder("CHANGE_TYPE", notChangeType);
        	finalQuery.mustNot(changeType);
        	TermQueryBuilder rollbackQuery = new TermQueryBuilder("ROLLBACKFLAG", true);
        	finalQuery.must(rollbackQuery);
        	// A page more than one past the stored cursors, such as page 3 with two entries,
        	// cannot be resumed, so the list is cleared and the results restart from the first
        	// GUID.
        	if(searchFilter.page == 0 || pageGuidArr.size() < searchFilter.page) {
				pageGuidArr = new ArrayList<>();
			} else {
				String lastObj = pageGuidArr.get(searchFilter.page - 1);
				RangeQueryBuilder guidRange = new RangeQueryBuilder("OBJECT_GUID").gt(lastObj);
    			finalQuery.must(guidRange);
			}
        	MinAggregationBuilder aggregation4 = AggregationBuilders.min("minBackupId").field("BACKUP_ID");
        	AggregationBuilder aggregation2 = AggregationBuilders.terms("BY_ATTR").field("ATTR_LIST").size(10000).subAggregation(aggregation4);
        	AggregationBuilder aggregation3 = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(100).order(BucketOrder.key(true)).subAggregation(aggregation2).subAggregation(AggregationBuilders.topHits("TOP_HITS").size(1).fetchSource("*", "BACKUP_DATA"));
			AggregationBuilder aggregation  = AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(aggregation3);
			retriever.setAggregation(aggregation);
        	if(!searchFilter.isAttrFilterEnabled) {
        		searchFilter.attr = null;
        	}
        	result  = retriever.executeRollbackSearch(searchFilter.attr);
        	if (result.length() > 0) {
        		int length = result.length();
        		// Item 3 of the last returned row is taken as the cursor and appended; an empty
        		// page stores nothing.
        		String pageGuidStr = result.getJSONArray(length - 1).getString(3);
        		pageGuidArr.add(pageGuidStr);
        	} 
        } catch (Exception e) {
            LogWriter.portal.severe("Restore.Search.doSearch " + e);
        }
        return result;
    }
	
	/**
	 * Picks the index suffix. When exactly one backup is selected, the suffix is "_" plus the full
	 * backup id that BackupUtil.getFullBackupId returns for it, so only that index is searched;
	 * for example a lookup result of 40 gives "_40". Otherwise, or if the lookup throws, "_*"
	 * covers every version index of the domain.
	 */
	private static String getSearchIndex(Long domainId, Long[] backupId) {
		String result = "_*";
		try {
			if (backupId != null && backupId.length == 1) {
				Long fullId = BackupUtil.getFullBackupId(domainId, backupId[0]);
				result = "_" + fullId.toString();
			}
		} catch (Exception e) {
			LogWriter.portal.severe("Restore.Search.getSearchIndex " + e);
		}
		return result;
	}
    
    /**
     * Fills pageGuidArr up to the requested page, fetching the cursors of the missing pages in one
     * aggregation of difference times 100 GUID buckets after the last stored cursor. It returns ""
     * when enough cursors are already stored, otherwise the retriever's list as JSON text.
     * Example: two stored cursors and page 5 give difference 3 and 300 buckets, and three returned
     * cursors go to indices 2, 3 and 4.
     */
    private static String updatePagedGUID(SearchFilter searchFilter) {
    	JSONArray result = new JSONArray();
        try {
        	String fullBackupIndex = getSearchIndex(searchFilter.domain, searchFilter.backups);
        	ESRetriever retriever = new ESRetriever("versioninfo_" + searchFilter.domain + fullBackupIndex);
        	BoolQueryBuilder finalQuery = getEsSearch(searchFilter);
        	int difference = searchFilter.page;
			if (pageGuidArr != null && pageGuidArr.size() != 0) {
				String lastObj = pageGuidArr.get(pageGuidArr.size() - 1);
				difference = searchFilter.page - pageGuidArr.size();
				RangeQueryBuilder guidRange = new RangeQueryBuilder("OBJECT_GUID").gt(lastObj);
    			finalQuery.must(guidRange);
			}
			// BACKUP_ID buckets are ordered by key descending, so each object lists its newest
			// backup first.
			AggregationBuilder aggregation3 = AggregationBuilders.terms("BY_OBJECT_GUID").field("BACKUP_ID").size(100000).order(BucketOrder.key(false)).subAggregation(AggregationBuilders.topHits("top").size(100));
			AggregationBuilder aggregation2  = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(difference * 100).order(BucketOrder.key(true)).subAggregation(aggregation3);
			AggregationBuilder aggregation  = AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(aggregation2);
        	if(!searchFilter.isAttrFilterEnabled) {
        		searchFilter.attr = null;
        	}
        	retriever.setAggregation(aggregation);
        	// This check runs after the aggregation is built but before the query is sent, so no
        	// search is made when the list already reaches the page.
        	if (pageGuidArr.size() >= searchFilter.page) {
				return "";
			}
        	result  = retriever.updatePagedGuidAgg();
        	if (result.length() > 0) {
        		int length = result.length();
        		String pageGuidStr = null;
        		if (pageGuidArr.size() >= searchFilter.page) {
        			return "";
        		}
        		for (int i = 0; i < length; i++) {
        			pageGuidStr = result.getString(i);
        			// Entries are inserted so the last returned cursor lands at index page - 1; an
        			// insertion index may not exceed the current size, so the returned list has to
        			// cover every missing page.
        			pageGuidArr.add(searchFilter.page - length +  i, pageGuidStr);
        		}
        		
        	} 
        } catch (Exception e) {
            LogWriter.portal.severe("Restore.Search.doSearch " + e);
        }
        return result.toString();
    }
    
    /**
     * Runs the main restore search and returns a JSON array: index 0 holds the page's entries,
     * index 1 is set to the domain's backup dates, and index 3 to the backup type when backups
     * were selected. Objects are paged 100 at a time by a composite aggregation over OBJECT_GUID.
     * Each object is split by BACKUP_ID, newest first, with up to 100 hits lacking BACKUP_DATA and
     * PREFERENCE_DATA. Errors are logged and the array built so far is returned as text.
     */
    private static String doEsSearch(SearchFilter searchFilter, Long loginId) {
    	JSONArray result = new JSONArray();
        try {
        	String fullBackupIndex = getSearchIndex(searchFilter.domain, searchFilter.backups);
        	ESRetriever retriever = new ESRetriever("versioninfo_" + searchFilter.domain + fullBackupIndex);
        	// Wrapping getEsSearch in an outer must keeps its clauses as one unit when the
        	// delegation query is added beside it.
        	BoolQueryBuilder finalQuery = new BoolQueryBuilder().must(getEsSearch(searchFilter));
        	if (GeneralUtil.isRMPIntegratedToADMP()) {
				finalQuery.must(getDelegationQuery(searchFilter, loginId));
			}
        	// Composite paging resumes after the last object of the previous page
        	String pageObjectName = "0";
        	// page is unboxed, so a null page throws. Page 0 uses an after-key of "0".
        	ArrayList<String> pageObjectNamesList = pageObjectNamesLists.getOrDefault(loginId, new ArrayList<>());
        	// With two stored cursors, page 2 resumes after entry 1, while page 3 is further
        	// ahead, so the list is replaced and the search restarts from after-key "0".
        	if (searchFilter.page == 0 || pageObjectNamesList.size() < searchFilter.page) {
				pageObjectNamesList = new ArrayList<>();
				// The new list is stored at once; on the resume path the existing list object is
				// updated in place at the end.
				pageObjectNamesLists.put(loginId, pageObjectNamesList);
			} else {
				pageObjectName = pageObjectNamesList.get(searchFilter.page - 1);
			}
        	// Though named BY_OBJECT_NAME, the composite source buckets by OBJECT_GUID, so
        	// after-keys and stored cursors are GUIDs.
        	CompositeValuesSourceBuilder compositeValuesSourceBuilder = new TermsValuesSourceBuilder("BY_OBJECT_NAME").field("OBJECT_GUID");
      		List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
      		sources.add(compositeValuesSourceBuilder);
      		Map<String, Object> afterKey = new HashMap<String, Object>();
      		afterKey.put("BY_OBJECT_NAME", pageObjectName);
      		String[] includeData = new String[] { "*" };
      		String[] excludeData = new String[] { "BACKUP_DATA", "PREFERENCE_DATA" };
			// BACKUP_ID buckets are ordered by key descending, so each object's newest backup
			// comes first.
			AggregationBuilder aggregation3 = AggregationBuilders.terms("BY_BACKUP_ID").field("BACKUP_ID").size(100000).order(BucketOrder.key(false)).subAggregation(AggregationBuilders.topHits("top").size(100).fetchSource(includeData, excludeData));
			CompositeAggregationBuilder aggregation  = new CompositeAggregationBuilder("RESULT", sources);
			aggregation.size(100);
			aggregation = aggregation.aggregateAfter(afterKey).subAggregation(aggregation3);
			CardinalityAggregationBuilder objCount = AggregationBuilders.cardinality("OBJ_COUNT").field("OBJECT_GUID").precisionThreshold(40000);
        	if(!searchFilter.isAttrFilterEnabled) {
        		searchFilter.attr = null;
        	}
			retriever.setAggregation(aggregation);
			// When isCountNeeded is set, the cardinality aggregation is passed to setAggregation
			// after the composite one.
			if (searchFilter.isCountNeeded) {
				retriever.setAggregation(objCount);
			}
			retriever.setQuery(finalQuery);
			JSONObject receivedObject = retriever.executeAndRetrieveAggHits(searchFilter.attr);
			result = receivedObject.getJSONArray("result");
			// org.json pads the array with nulls when an index lies beyond its length, so slot 3
			// can be set even when slot 2 was never filled.
			result.put(1, getBackupDates(searchFilter.domain));
			// The backup type is added only when backups were selected.
			if (searchFilter.backups != null && searchFilter.backups.length > 0) {
				Long operationId = searchFilter.backups[0];
				result.put(3, getBackupType(operationId));
			}
			// The cursor for the next page is stored only when this page returned rows, so an
			// empty page leaves the list unchanged.
			if (result.getJSONArray(0).length() > 0) {
				// Stores the after-key for page n+1 at index page, replacing the stored entry when
				// an earlier page is requested again.
				if (searchFilter.page < pageObjectNamesList.size()) {
					pageObjectNamesList.set(searchFilter.page, receivedObject.get("lastObjectName").toString());
				} else {
					pageObjectNamesList.add(searchFilter.page, receivedObject.get("lastObjectName").toString());
				}
			}
        } catch (Exception e) {
            LogWriter.portal.severe("Restore.Search.doSearch " + e);
        }
        return result.toString();
    }
    
    /**
     * Returns the approximate number of distinct objects matching the filter, from a cardinality
     * aggregation with a 40000 precision threshold. The delegation clause is added only when
     * integration is on and a login id is given, and errors return 0.
     */
    public static long getObjCount(SearchFilter searchFilter, Long loginId) {
    	long totalCount = 0;
        try {
        	String fullBackupIndex = getSearchIndex(searchFilter.domain, searchFilter.backups);
        	ESRetriever retriever = new ESRetriever("versioninfo_" + searchFilter.domain + fullBackupIndex);
        	BoolQueryBuilder finalQuery = new BoolQueryBuilder().must(getEsSearch(searchFilter));
        	if (GeneralUtil.isRMPIntegratedToADMP() && loginId != null) {
				finalQuery.must(getDelegationQuery(searchFilter, loginId));
			}
			CardinalityAggregationBuilder objCount = AggregationBuilders.cardinality("OBJ_COUNT").field("OBJECT_GUID").precisionThreshold(40000);
			AggregationBuilder aggregation  = AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(objCount);
			retriever.setAggregation(aggregation);
			totalCount  = retriever.getObjCount();
			
        } catch (Exception e) {
            LogWriter.portal.severe("Restore.Search.getObjCount " + e);
        }
        return totalCount;
    }
    
    /**
     * Looks up the RMPFullBackupInfo row whose OPERATION_ID equals operationId and parses its
     * BACKUP_TYPE; -1 means no row was found or the lookup failed.
     */
    public static Long getBackupType(Long operationId) {
    	Long result = -1L;
    	try {
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPFullBackupInfo"));
            selectQuery.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPFullBackupInfo", "OPERATION_ID"), operationId, 0);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
            	Row row = dataObject.getFirstRow("RMPFullBackupInfo");
            	// BACKUP_TYPE is parsed from its text form, so a non-numeric value lands in the
            	// catch and -1 is returned.
            	result = Long.parseLong(row.get("BACKUP_TYPE").toString());
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return result;
    }
    
    /**
     * Name suggestions: the first 11 object GUIDs in ascending order that match the filter, with
     * one top hit each, across all version indices of the domain.
     */
    public static JSONArray getNameSugg(SearchFilter searchFilter) {
        JSONArray result = new JSONArray();
        try {
        	ESRetriever retriever = new ESRetriever("versioninfo_" + searchFilter.domain + "_*");
        	BoolQueryBuilder finalQuery = getEsSearch(searchFilter);
			AggregationBuilder aggregation2  = AggregationBuilders.terms("BY_OBJECT_GUID").field("OBJECT_GUID").size(11).order(BucketOrder.key(true)).subAggregation(AggregationBuilders.topHits("top").size(1));
			AggregationBuilder aggregation  = AggregationBuilders.filter("filterAgg", finalQuery).subAggregation(aggregation2);
			retriever.setAggregation(aggregation);
			result  = retriever.getNameSugg();
			
        } catch (Exception e) {
            LogWriter.portal.severe("Restore.Search.doSearch " + e);
        }
        return result;
    }
    
    /**
     * Maps every RMPOperationInfo row of the domain from its OPERATION_ID, as a string, to the UTC
     * form of its START_TIME. A failure returns the entries added before it.
     */
    private static JSONObject getBackupDates(Long domainId) {
    	JSONObject backupDates = new JSONObject();
    	try {
    		SelectQuery objIdSelectionQuery = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
    		objIdSelectionQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "*"));
    		Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), domainId, 0);
    		objIdSelectionQuery.setCriteria(criteria);
    		DataObject dataObject = CommonUtil.getPersistence().get(objIdSelectionQuery);
    		for (Iterator iterator = dataObject.getRows("RMPOperationInfo"); iterator.hasNext();) {
    			Row row = (Row) iterator.next();
    			backupDates.put(row.get("OPERATION_ID").toString(), DateUtil.getUtcDate((Timestamp) row.get("START_TIME")));
    		}
    	} catch (Exception e) {
            LogWriter.portal.severe("Restore.Search.getBackupDates " + e);
        }
    	return backupDates;
    	
    }
    
	/**
	 * Turns the ordered version rows of getMetaQuery into per-object entries [name, location,
	 * type, guid, change type, versions], where each version is [backup id, change id, change-mask
	 * bytes, backup id, change type]. Rows whose change mask is empty after attribute filtering
	 * are dropped. The result is [objects, backup dates], plus the count from getCount when
	 * isCountNeeded is set, and null on any error.
	 */
	private static String prepareResultSet(DataSet data, long domainId, SearchFilter searchFilter) {
        try {
        	long initBackupId = BackupUtil.getInitBackupId(domainId);
        	JSONArray versionIds = new JSONArray();
        	JSONArray versionId = new JSONArray();
        	JSONArray version = new JSONArray();
    		JSONArray versions = new JSONArray();
        	JSONObject backupDates = new JSONObject();
        	JSONArray result = new JSONArray();
        	// A row opens a new object when its row number is at most oldRowNum and otherwise
        	// continues the current one. Trace with rows numbered 1, 2, 3, 1, 2: the first 1 ≤ 2
        	// opens object A, 2 > 1 and 3 > 2 append to A, and the next 1 ≤ 3 opens object B.
        	Long oldRowNum = 2L;
            while (data.next()) {
            	boolean isinit = (initBackupId == data.getAsLong(6));
            	Long newRowNum = data.getLong(1);
            	// CHANGE_MASK is a blob turned into a BitSet of changed attribute positions.
            	InputStream inputStream = data.getAsBlob(8);
            	byte[] changeMaskByteArray = IOUtils.toByteArray(inputStream);
            	BitSet changeMask = BitSetUtil.fromByteArray(changeMaskByteArray);
            	if(searchFilter.attr != null) {
            		// The row's OBJECT_TYPE is a single bit, and its base-2 logarithm, rounded,
            		// picks the attr entry; for example type 8 gives index 3.
            		int index = new Long(Math.round(Math.log(data.getAsDecimal(4).intValue()) / Math.log(2))).intValue();
            		if(searchFilter.attr.get(index) != null) {
            			BitSet changeMaskFilter = searchFilter.attr.get(index);
            			// index + 1 is compared with GroupPolicy's id. When the selected
            			// attributes include the Gpo attribute, every set bit of the row's mask
            			// that GpoUtil.isGPOSetting accepts is added to a copy of the filter
            			// before masking.
            			if (index + 1 == ObjectType.GroupPolicy.id) {
            				if(BitSetUtil.getSetBits(changeMaskFilter).contains(LdapAttribute.Gpo.ldapAttributeId)) {
            					// GPO settings changed on the object are kept alongside the filtered attributes
            					BitSet changeMaskFilter1 = new BitSet();
        						// The filter is copied bit by bit, so the bitset shared through
        						// searchFilter.attr is not widened for later rows.
        						for (int i = changeMaskFilter.nextSetBit(0); i >= 0; i = changeMaskFilter.nextSetBit(i + 1)) {
        							changeMaskFilter1.set(i);
        						}
        						for(int i = changeMask.nextSetBit(0); i >= 0; i = changeMask.nextSetBit(i + 1)) {
        							if(GpoUtil.isGPOSetting(ObjectType.GroupPolicy.id.intValue(), i)) {
        								changeMaskFilter1.set(i);
        							}
        						}
        						// BitSet.and changes only changeMask, keeping just the bits that
        						// are also in the filter.
        						changeMask.and(changeMaskFilter1);
            				} else {
            					changeMask.and(changeMaskFilter);
            				}
                        } else {
                        	changeMask.and(changeMaskFilter);
                        }
            		}
            	}
            	if(changeMask.isEmpty()) {
            		// A dropped row at or below the current row number raises oldRowNum past it,
            		// so the next kept row of that object opens it rather than continuing the
            		// previous object. For example, in rows 1, 2 where row 1 is dropped, oldRowNum
            		// becomes 2 and row 2 then opens the object.
            		if(newRowNum <= oldRowNum) {
            			oldRowNum = newRowNum + 1L;
            		}
            		continue;
            	} else if(newRowNum > oldRowNum) {
            		versionId = new JSONArray();
        			versionId.put(data.getAsLong(6));
            		versionId.put(data.getAsDecimal(7));
            		versionId.put(JSONArrayUtil.byteToJsonArray(BitSetUtil.bitSetToByteArray(changeMask)));
            		versionId.put(data.getAsLong(6));
            		if(isinit) {
            			// For the init backup, the appended version's change type is ORed with
            			// 0x200, which is 512.
            			versionId.put(0x200 | data.getAsLong(10).longValue());
            		} else {
            			versionId.put(data.getAsDecimal(10));
            		}
            		
            		// backupDates keeps the first START_TIME seen for each backup id.
            		if(!backupDates.has(data.getAsString(6))) {
            			backupDates.put(data.getAsString(6), DateUtil.getUtcDate(data.getAsTimestamp(11)));
            		}
            		versionIds.put(versionId);
            	} else {
            		// The previous object receives its version list as last element. On the first
            		// row this pushes an empty placeholder, which is removed at the end.
            		version.put(versionIds);
            		versions.put(version);
            		version = new JSONArray();
            		version.put(data.getAsString(2));
                	version.put(data.getAsString(3));
                	version.put(data.getAsDecimal(4));
                	version.put(data.getAsString(5));
                	// For the init backup, a change type that ChangeType.isDeleted rejects is
                	// replaced by 512, both on the object and on its first version.
                	if(isinit && !ChangeType.isDeleted(data.getAsDecimal(10).intValue())) {
                		version.put(512);
                	} else {
                		version.put(data.getAsDecimal(9));
                	}
                	versionIds = new JSONArray();
                	versionId = new JSONArray();
                	versionId.put(data.getAsLong(6));
            		versionId.put(data.getAsDecimal(7));
            		versionId.put(JSONArrayUtil.byteToJsonArray(BitSetUtil.bitSetToByteArray(changeMask)));
            		versionId.put(data.getAsLong(6));
                	if(isinit && !ChangeType.isDeleted(data.getAsDecimal(10).intValue())) {
                		versionId.put(512);
                	} else {
                		versionId.put(data.getAsDecimal(10));
                	}
                	if(!backupDates.has(data.getAsString(6))) {
                		backupDates.put(data.getAsString(6), DateUtil.getUtcDate(data.getAsTimestamp(11)));
                	}
                	versionIds.put(versionId);
            	}
            	oldRowNum = newRowNum;
            }
            if(versionIds.length() > 0) {
            	version.put(versionIds);
        		versions.put(version);
            }
            if(versions.length() > 0) {
            	// Removes the placeholder added when the first row opened an object.
            	versions = JSONArrayUtil.remove(versions, 0);
            }
            result.put(versions);
            result.put(backupDates);
            // The array has three entries only when isCountNeeded is set.
            if (searchFilter.isCountNeeded) {
            	result.put(getCount(searchFilter));
            }
            return result.toString();
        } catch (Exception e) {
            LogWriter.portal.log(Level.SEVERE, "Search.prepareResultSet {0}", e);
            return null;
        }
    }
	
    /**
     * Returns FULLBACKUP_ID from the RMPFullBackupInfo row matching both domain and operation id,
     * or 0 when none matches or the lookup fails. getRangedListFromEs uses it to name the index,
     * so 0 then gives an index ending in "_0".
     */
    public static long getFullBackupIdFromDB(Long domainId, Long backupId) {
    	long fullBackupId = 0L;
    	try {
            String tableName = "RMPFullBackupInfo";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "DOMAIN_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "OPERATION_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "FULLBACKUP_ID"));
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainId, 0);
            criteria = criteria
                    .and(new Criteria(Column.getColumn(tableName, "OPERATION_ID"), backupId, 0));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
            	Row row = dataObject.getFirstRow(tableName);
            	fullBackupId = Long.parseLong(row.get("FULLBACKUP_ID").toString());
            }
         } catch (Exception e) {
        	e.printStackTrace();
         }
		return fullBackupId;
    }
    
    /**
     * Lists the linked objects of objectGuid for one forward link id in the backup's rangedattr_
     * or gplinkattr_ index. It pages by the numeric value in the linkBackGuid field, with a
     * per-thread cursor for each changes slot. Each batch is resolved through collectCurrentInfo
     * into parallel guidArray, dnArray, objNameArray and objTypeArray entries. A batch of 1 to 99
     * entries triggers a recursive call for the next batch, merged key by key into this result;
     * null is returned on failure.
     */
    public static JSONObject getRangedListFromEs(String domain, Long backupId, int changes, String linkForeGuid, String linkBackGuid, String objectGuid, int linkId, boolean isGPOLink, int startIndex) {
		JSONObject resultObject, tempResultObject;
		Iterator keys;
		String key, index;
		Long fullBackupId;
		try {
			JSONArray guidArray = new JSONArray();
			JSONArray dnArray = new JSONArray();
			JSONArray objNameArray = new JSONArray();
			JSONArray objTypeArray = new JSONArray();
			if (isGPOLink) {
				index = "gplinkattr_";
			} else {
				index = "rangedattr_";
			}
			// A startIndex of 1 or less marks a fresh listing and zeroes the cursor; recursive
			// calls pass startIndex plus the batch size, which exceeds 1, so they continue from
			// it.
			if (startIndex <= 1 ) {
				lastObjGuidArray.get()[changes] = 0;
			}
			fullBackupId = getFullBackupIdFromDB(Long.parseLong(domain), backupId);
			ESExecutorUtil retriever = new ESExecutorUtil(index + domain + "_" + fullBackupId);
			Map<String, String> bucketsPathsMap = new HashMap<>();
			// This default script serves the Total branch's bucket selector, where
			// params.bucketselector is bound to maxAggregation; the other branches replace it with
			// a document script.
			Script script = new Script("params.bucketselector %2 == 1");
			BoolQueryBuilder finalQuery = new BoolQueryBuilder();
			TermQueryBuilder query1 = new TermQueryBuilder(linkForeGuid, objectGuid);
			TermQueryBuilder query2 = new TermQueryBuilder("FORWARD_LINK_ID", linkId);
			// Only back-link values greater than the cursor are searched, so each batch starts
			// after the last value of the previous one.
			RangeQueryBuilder rangeQuery = new RangeQueryBuilder(linkBackGuid).gt(lastObjGuidArray.get()[changes]);
			finalQuery.must(query1)
						.must(query2)
						.must(rangeQuery);
			// For a single change kind the search is limited to backupId itself. Removed keeps
			// documents whose MERGED_LINKS_TYPE is even, and any other non-Total value keeps odd
			// ones, so 3 is kept and 2 dropped. The first 2000 hits, sorted by the back-link
			// field, are returned.
			if (changes != LinkType.Total.memberTypeId) {
				if (changes == LinkType.Removed.memberTypeId) {
					script = new Script("doc['MERGED_LINKS_TYPE'].value %2 == 0");
				} else {
					script = new Script("doc['MERGED_LINKS_TYPE'].value %2 == 1");
				}
				TermQueryBuilder query3 = new TermQueryBuilder("BACKUP_ID", backupId);
				ScriptQueryBuilder scriptQueryBuilder = new ScriptQueryBuilder(script);
				finalQuery.must(scriptQueryBuilder)
							.must(query3);
					AggregationBuilder finalAggregation = AggregationBuilders.filter("filterAgg", finalQuery)
																						.subAggregation(AggregationBuilders.topHits("top")
																														.size(2000)
																														.sort(linkBackGuid, SortOrder.ASC));
				retriever.setAggregation(finalAggregation);
			} else {
				// Total looks at every backup up to backupId, with up to 2000 back-link buckets in
				// ascending order. Only the highest MERGED_LINKS_TYPE bucket of each is kept, and
				// the bucket selector drops it unless that maximum is odd: a link whose highest
				// type is 4 is left out while 5 stays.
				RangeQueryBuilder backupRangeQuery  = new RangeQueryBuilder("BACKUP_ID").lte(backupId);
				finalQuery.must(backupRangeQuery);
				bucketsPathsMap.put("bucketselector", "maxAggregation");
				AggregationBuilder finalAggregation = AggregationBuilders.filter("filterAgg", finalQuery)
																						.subAggregation(AggregationBuilders.terms("guidAggregation")
																														.field(linkBackGuid)
																														.size(2000)
																														.order(BucketOrder.key(true))
																														.subAggregation(AggregationBuilders.terms("mergedLinksAggregation")
																																						.field("MERGED_LINKS_TYPE")
																																						.size(1)
																																						.order(BucketOrder.key(false))
																																						.subAggregation(AggregationBuilders.max("maxAggregation")
																																																.field("MERGED_LINKS_TYPE"))
																																						.subAggregation(PipelineAggregatorBuilders.bucketSelector("filter_bucket", bucketsPathsMap, script))
																																						.subAggregation(AggregationBuilders.topHits("topDocs").size(1))
																																						.subAggregation(AggregationBuilders.cardinality("totalCount").field(linkBackGuid))));
				retriever.setAggregation(finalAggregation);
			}
			resultObject = retriever.executeAndRetrieveBSAggHits(linkBackGuid, changes, isGPOLink);
			// The batch is read from the "result" array, and its values are used as CURRENTINFO_ID
			// keys.
			JSONArray esArray = resultObject.getJSONArray("result");
			HashMap<String, JSONObject> returnMap = collectCurrentInfo(esArray, domain);
			if (esArray.length() > 0) {
				// The last value of the batch becomes the thread's cursor for this changes slot;
				// it is read as an int, so back-link values must fit in an int.
				lastObjGuidArray.get()[changes] = esArray.getInt(esArray.length() - 1);
			}
			// Entries are read from esArray in order and looked up by their string form, so the
			// four arrays stay aligned with the batch.
			for (int i = 0; i < returnMap.size(); i++) {
				JSONObject objectCurrentIDMapped = returnMap.get(esArray.get(i).toString());
				guidArray.put(objectCurrentIDMapped.get("OBJECT_GUID").toString());
				dnArray.put(objectCurrentIDMapped.get("OBJECT_DN").toString());
				objNameArray.put(objectCurrentIDMapped.get("OBJECT_NAME").toString());
				objTypeArray.put(objectCurrentIDMapped.get("OBJECT_TYPE").toString());
			}
			resultObject.put("guidArray", guidArray);
			resultObject.put("dnArray", dnArray);
			resultObject.put("objNameArray", objNameArray);
			resultObject.put("objTypeArray", objTypeArray);
			int esLength = esArray.length();
			// Fetch the following batch and append it to the current arrays
			if (esLength != 0 && esLength < 100) {
				tempResultObject = getRangedListFromEs(domain, backupId, changes, linkForeGuid, linkBackGuid, objectGuid, linkId, isGPOLink, startIndex + esLength);
				// Every key of this result, including "result" and the four arrays, is merged with
				// the same key of the next batch, so the returned object holds all batches in
				// order.
				keys = resultObject.keys();
				while (keys.hasNext()) {
					key = (String) keys.next();
					JSONArrayUtil.mergeToFirst(resultObject.getJSONArray(key), tempResultObject.getJSONArray(key));
				}
			}
			return resultObject;
		} catch (Exception e) {
			LogWriter.portal.log(Level.SEVERE, "Search.getRangedListFromEs -> ", e);
			return null;
		}
	}
	
	/**
	 * Resolves each CURRENTINFO_ID to its row in RMPObjCurrentInfo_<domain>, one lookup per id,
	 * keyed by the id's string form and holding OBJECT_GUID, OBJECT_DN, OBJECT_NAME and
	 * OBJECT_TYPE as strings. Any error stops the loop and returns the ids resolved before it.
	 */
	public static HashMap collectCurrentInfo(JSONArray currentInfoId, String domain) {
		DataObject dataObject;
		Row row;
		JSONObject resultObject;
		HashMap<String, JSONObject> returnMap = new HashMap<>();
		try {
			for (int i = 0; i < currentInfoId.length(); i ++) {
				resultObject = new JSONObject();
				Criteria criteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + domain, "CURRENTINFO_ID"),
						currentInfoId.get(i), 0);
				dataObject = CommonUtil.getPersistence().get("RMPObjCurrentInfo_" + domain, criteria);
				row = dataObject.getFirstRow("RMPObjCurrentInfo_" + domain);
				resultObject.put("OBJECT_GUID", row.get("OBJECT_GUID").toString());
				resultObject.put("OBJECT_DN", row.get("OBJECT_DN").toString());
				resultObject.put("OBJECT_NAME", row.get("OBJECT_NAME").toString());
				resultObject.put("OBJECT_TYPE", row.get("OBJECT_TYPE").toString());
				returnMap.put(currentInfoId.get(i).toString(), resultObject);
			}
		} catch (Exception e) {
			LogWriter.portal.log(Level.SEVERE, "Search.IDtoGUID -> ", e);
		}
		return returnMap;
	}
	
    /**
     * Returns the highest BACKUP_ID among version documents of linkGuid whose CHANGE_TYPE matches
     * ChangeType.Deleted's mask value, found through two nested filter aggregations and a max. The
     * value comes from executeAndRetrieveLatestBackupId, and exceptions are not caught here.
     */
    public static long getLatestDeletedBackupIdFromES(long domainId, String linkGuid) {
		ESExecutorUtil retriever = new ESExecutorUtil("versioninfo_" + domainId + "_*");
		long backupId;
		QueryBuilder query1 = QueryBuilders.matchQuery("OBJECT_GUID", linkGuid).operator(Operator.AND);
		QueryBuilder query2 = QueryBuilders.matchQuery("CHANGE_TYPE", ChangeType.Deleted.maskValue).operator(Operator.AND);
		AggregationBuilder maxAggregation  = AggregationBuilders.max("maxAgg").field("BACKUP_ID");
		AggregationBuilder aggregation1 = AggregationBuilders.filter("filter2", query2).subAggregation(maxAggregation);
		AggregationBuilder aggregation = AggregationBuilders.filter("filter1", query1).subAggregation(aggregation1);
		retriever.setAggregation(aggregation);
		backupId  = retriever.executeAndRetrieveLatestBackupId();
		return backupId;
	} 
	/**
	 * Builds the per-login scope query from delegation lists fetched by reflection: included
	 * groups and OUs add should clauses, while excluded groups and groups under excluded OUs add
	 * must-not clauses. With no must clause, Elasticsearch requires at least one should clause to
	 * match whenever any exist, so the should branches form an OR of allowed scopes. Reflection or
	 * lookup failures propagate to the caller.
	 */
	public static BoolQueryBuilder getDelegationQuery(SearchFilter searchFilter, long loginId) throws Exception {
		BoolQueryBuilder preFinalQuery = new BoolQueryBuilder();
		Properties domainDetails = RMPDomainHandler.getDomainDetailsById(searchFilter.domain);
		String domainName = domainDetails.get("DOMAIN_NAME").toString();
		OUManager ouManager = new OUManager();
		Boolean isDirectUser = (Boolean) Reflector.directUserMethod.invoke(null, new Object[]{loginId});
		Properties appendGroupProp =  (Properties) Reflector.appendGroupMethod.invoke(null, new Object[]{loginId, isDirectUser});
		// APPEND_GROUPS is compared with "true" ignoring case; any other value counts as false.
		Boolean appendOUGroup = appendGroupProp.get("APPEND_GROUPS").toString().equalsIgnoreCase("true");
		
		// Group and OU lists arrive as DNs; group DNs are turned into GUID strings for
		// OBJECT_GUID_STRING, while OU DNs are expanded into descendant GUIDs for PARENT_GUID.
		ArrayList inGrpList = (ArrayList) Reflector.groupDelegationMethod.invoke(null, new Object[]{domainName, loginId, "group", "INCLUDE"});
		if (inGrpList.size() != 0) {
			ArrayList<String> inGrpGuids = new ArrayList<>();
			inGrpGuids.addAll(LinkedAttributesUtil.getGuidsForDNs((String[]) inGrpList.toArray(new String[inGrpList.size()]) , searchFilter.domain));
			TermsQueryBuilder inGroups = new TermsQueryBuilder("OBJECT_GUID_STRING", inGrpGuids);
			preFinalQuery.should(inGroups);
		}
		
		ArrayList inGrpOUList = (ArrayList) Reflector.groupDelegationMethod.invoke(null, new Object[]{domainName, loginId, "organizationalUnit", "INCLUDE"});
		if (inGrpOUList.size() != 0) {
			ArrayList<String> inGrpOUGuids = new ArrayList<>();
			BoolQueryBuilder inGrpOUQuery = new BoolQueryBuilder();
			// Groups located anywhere below an included OU are allowed, limited to objects of the
			// Group type.
			inGrpOUGuids.addAll(ouManager.getChildrenFromParent(searchFilter.domain, inGrpOUList, true));
			TermsQueryBuilder inGroupOUs = new TermsQueryBuilder("PARENT_GUID", inGrpOUGuids);
			inGrpOUQuery.must(inGroupOUs);
			inGrpOUQuery.must(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", ObjectType.Group.maskValue));
			preFinalQuery.should(inGrpOUQuery);
		} 
		
		ArrayList exGrpList = (ArrayList) Reflector.groupDelegationMethod.invoke(null, new Object[]{domainName, loginId, "group", "EXCLUDE"});
		ArrayList exGrpOUList = (ArrayList) Reflector.groupDelegationMethod.invoke(null, new Object[]{domainName, loginId, "organizationalUnit", "EXCLUDE"});
		
		// With only exclusions and no group appending, a should clause allowing every group brings
		// groups into scope, so the must-not clauses below can remove the excluded ones.
		if (appendOUGroup == false && inGrpList.size() == 0 && inGrpOUList.size() == 0 && (exGrpList.size() != 0 || exGrpOUList.size() != 0)) {
			preFinalQuery.should(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", ObjectType.Group.maskValue));
		} 
		
		ArrayList ouList = (ArrayList) Reflector.oUDelegationMethod.invoke(null, new Object[]{domainName, loginId});
		if (ouList.size() != 0) {
			ArrayList<String> guids = new ArrayList<>();
			BoolQueryBuilder oUQuery = new BoolQueryBuilder();
			// The OU branch allows objects below the delegated OUs and the OU objects themselves.
			// Groups are removed from it when groups are explicitly included and not appended, so
			// they come in only through the group clauses.
			guids.addAll(ouManager.getChildrenFromParent(searchFilter.domain, ouList, true));
			TermsQueryBuilder parentOus = new TermsQueryBuilder("PARENT_GUID", guids);
			oUQuery.should(parentOus);
			ArrayList<String> objGuids = new ArrayList<>();
			objGuids.addAll(ouManager.getGuidsFromDNs(searchFilter.domain, (String[]) ouList.toArray(new String[ouList.size()])));
			TermsQueryBuilder objOu = new TermsQueryBuilder("OBJECT_GUID_STRING", objGuids);
			oUQuery.should(objOu);
			if (appendOUGroup == false && (inGrpList.size() != 0 || inGrpOUList.size() != 0)) {
				oUQuery.mustNot(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", ObjectType.Group.maskValue));
			}
			preFinalQuery.should(oUQuery);
		} 
		
		// Mirrors the earlier group catch-all for the appending case when no OU is delegated but
		// exclusions exist.
		if (appendOUGroup == true && ouList.size() == 0 && (exGrpList.size() != 0 || exGrpOUList.size() != 0)) {
			preFinalQuery.should(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", ObjectType.Group.maskValue));
		}
		
		if (exGrpList.size() != 0) {
			ArrayList<String> exGrpGuids = new ArrayList<>();
			exGrpGuids.addAll(LinkedAttributesUtil.getGuidsForDNs((String[]) exGrpList.toArray(new String[exGrpList.size()]) , searchFilter.domain));
			TermsQueryBuilder exGroups = new TermsQueryBuilder("OBJECT_GUID_STRING", exGrpGuids);
			preFinalQuery.mustNot(exGroups);
		}
		
		if (exGrpOUList.size() != 0) {
			ArrayList<String> exGrpOUGuids = new ArrayList<>();
			BoolQueryBuilder exGrpOUQuery = new BoolQueryBuilder();
			exGrpOUGuids.addAll(ouManager.getChildrenFromParent(searchFilter.domain, exGrpOUList, true));
			TermsQueryBuilder exGroupOUs = new TermsQueryBuilder("PARENT_GUID", exGrpOUGuids);
			exGrpOUQuery.must(exGroupOUs);
			exGrpOUQuery.must(ESQueryUtil.getTermQueryBuilder("OBJECT_TYPE", ObjectType.Group.maskValue));
			preFinalQuery.mustNot(exGrpOUQuery);
		}
		
		// With no OUs, some included groups, no exclusions and APPEND_GROUPS true, the query is
		// reset to an empty bool query, which matches every document. Other cases with no OUs but
		// with any group list wrap the query as an OR with "not a group", so non-group objects
		// pass.
		if (ouList.size() == 0 && (inGrpList.size() != 0 || inGrpOUList.size() != 0) && exGrpList.size() == 0 && exGrpOUList.size() == 0 && appendOUGroup == true) {
			preFinalQuery = new BoolQueryBuilder();
		} else if (ouList.size()== 0 && (inGrpList.size() != 0 || inGrpOUList.size() != 0 || exGrpList.size() != 0 || exGrpOUList.size() != 0)) {
			BoolQueryBuilder noGroupQuery = new BoolQueryBuilder();
			TermQueryBuilder noGroup = new TermQueryBuilder("OBJECT_TYPE", ObjectType.Group.maskValue);
			noGroupQuery.mustNot(noGroup);
			BoolQueryBuilder oldPreFinal = preFinalQuery;
			preFinalQuery = new BoolQueryBuilder();
			preFinalQuery.should(oldPreFinal);
			preFinalQuery.should(noGroupQuery);
		}
		return preFinalQuery;
	}
	
}
