/*
 * Serves, for GET and POST alike, a JSON page of one domain's objects chosen by the IsDeleted bit
 * of their current-info row. processRequest parses the filter from the req parameter and runs
 * getQuery against the domain's RMPObjCurrentInfo table. It loads the domain's backup operations
 * once and looks up each object's backup start time in that set. Each object becomes an array of
 * name, canonical location, object type, current-info id and start time, and getCount adds the
 * total when the filter asks for it. getQuery1 builds a separate two-stage query that pages GUIDs
 * before fetching metadata.
 */
package com.calvodex.rmp.recyclebin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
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
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.recovery.SearchFilter;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.LdapUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDeletedObjectList extends HttpServlet {


    public void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            /** Set login id for DateTimeUtil */
            DateTimeUtil.setLoginId(GeneralUtil.getLoginIdFromSession(request.getSession()));

            response.setContentType("application/json;charset=utf-8");
            // The req parameter is URL-decoded once more before parsing; a missing parameter
            // throws, and only an error status is sent.
            JSONObject jsonObjInput = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // getJSONObject throws when filter is absent or is not an object, which ends in the
            // outer catch.
            JSONObject jobj = jsonObjInput.getJSONObject("filter");

            SearchFilter searchFilter = SearchFilter.parseRestoreFilter(jobj);

            // The true flag only reaches SearchFilter.getRestoreSearchFilterQuery inside getQuery.
            SelectQuery query = getQuery(searchFilter, true);

            RelationalAPI.getInstance().getSelectSQL(query);
            // getQuery selects every column, so each Row carries the OBJECT_DN, OBJECT_NAME,
            // OBJECT_TYPE, CURRENTINFO_ID and BACKUP_ID read below.
            DataObject obj = (DataObject) CommonUtil.getPersistence().get(query);

            // Rows are keyed by table name, which must match the per-domain name getQuery builds.
            Iterator rows = obj.getRows("RMPObjCurrentInfo_" + searchFilter.domain);
            // get the backup operations of the domain to find the backup time of each deleted object
            SelectQuery operationsQuery = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));

            // This domain's backup operations are loaded once per request, and the loop searches
            // this in-memory set rather than querying per object.
            Criteria operationsDomainID = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"),
                    searchFilter.domain, 0);
            Criteria OperationTypeCrit = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"),
                    OperationType.Backup.ordinal(), 0);
            operationsQuery.setCriteria(operationsDomainID.and(OperationTypeCrit));
            operationsQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject operationsInfo = CommonUtil.getPersistence().get(operationsQuery);

            JSONArray deletedObjectsList = new JSONArray();
            JSONObject deletedObjectsData = new JSONObject();
            // Fetched once before the loop, so every object without its own backup operation can
            // fall back to it.
            long initbackupId = BackupUtil.getInitBackupId(searchFilter.domain);
            try {
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // OBJECT_TYPE is unboxed to long, and rows whose type is 0 are left out of the
                    // list.
                    long objTyp = (long) row.get("OBJECT_TYPE");
                    if (objTyp != 0) {
                        JSONArray jsonObj = new JSONArray();
                        String objDn = row.get("OBJECT_DN").toString();
                        String objName = row.get("OBJECT_NAME").toString();
                        String objLocation = LdapUtil.getCanonicalName(objDn, true);
                        // Array positions are fixed: name, canonical location, object type,
                        // current-info id, then backup start time.
                        jsonObj.put(objName);
                        jsonObj.put(objLocation);
                        jsonObj.put(row.get("OBJECT_TYPE"));
                        jsonObj.put(row.get("CURRENTINFO_ID"));
                        // backup operation of the object, falling back to the initial backup
                        Row operationInfo = operationsInfo.getRow("RMPOperationInfo",
                                new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"),
                                row.get("BACKUP_ID"), 0));
                        // If neither the object's backup nor the initial backup is found, the start
                        // time is left null.
                        if (operationInfo == null) {
                            operationInfo = operationsInfo.getRow("RMPOperationInfo",
                                new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"),
                                initbackupId, 0));
                        }

                        // JSONObject.NULL keeps the fifth position present when no operation
                        // matched; otherwise START_TIME goes through DateUtil.getUtcDate.
                        jsonObj.put(operationInfo == null ? JSONObject.NULL : DateUtil.getUtcDate((Timestamp) operationInfo.get("START_TIME")));
                        deletedObjectsList.put(jsonObj);
                    }
                }
                // data is put only after the whole loop, so a failure inside it leaves
                // deletedObjectsData without data.
                deletedObjectsData.put("data", deletedObjectsList);
                if (searchFilter.isCountNeeded) {
                    // getCount reuses the filter with no range, giving the total across all pages;
                    // it catches its own errors and yields 0 then.
                    deletedObjectsData.put("count", getCount(searchFilter, true));
                }
            } catch (Exception e) {
                Logger.getLogger(GetDeletedObjectList.class.getName()).log(Level.SEVERE, null, e);
            }

            // On an outer failure nothing is printed; only an error status is sent.
            response.getWriter().print(deletedObjectsData);

        } catch (Exception ex) {
            Logger.getLogger(GetDeletedObjectList.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Builds the paged list query: the IsDeleted bit, then the object-type mask, then
     * SearchFilter's current-restore and search criteria, in that order. getCount repeats these
     * criteria, so a change here must be mirrored there or the count and list disagree.
     */
    public static SelectQuery getQuery(SearchFilter searchFilter, Boolean isDeletedSearch) {
        String current = "RMPObjCurrentInfo_" + searchFilter.domain;

        // SYNC_STATUS is ANDed with the IsDeleted mask and compared with 0 by comparator 5, so
        // only that bit decides the match.
        Column isDeleted = Column.createFunction("AND_OPERATOR", Column.getColumn(current, "SYNC_STATUS"), RMPCommonFlags.IsDeleted.maskValue);
        isDeleted.setType(4);
        Criteria criteria = new Criteria(isDeleted, 0, 5);

        // OBJECT_TYPE is ANDed with objectMask and compared with 0 the same way; with mask 6, type
        // 4 gives 4 and type 1 gives 0.
        Column objType = Column.createFunction("AND_OPERATOR", Column.getColumn(current, "OBJECT_TYPE"), searchFilter.objectMask);
        objType.setType(-5);
        criteria = criteria.and(new Criteria(objType, 0, 5));
        criteria = SearchFilter.getCurrentRestoreFilterQuery(searchFilter, criteria);
        criteria = SearchFilter.getRestoreSearchFilterQuery(searchFilter, criteria, isDeletedSearch);
        SelectQuery objIdQuery = new SelectQueryImpl(Table.getTable(current));
        // The filter supplies the first row and page size, and pages follow the OBJECT_NAME sort
        // so successive pages line up.
        Range range = new Range(searchFilter.startingRowNumber, searchFilter.pageSize);
        objIdQuery.setRange(range);
        objIdQuery.addSortColumn(new SortColumn(Column.getColumn(current, "OBJECT_NAME"), true));
        objIdQuery.setCriteria(criteria);
        objIdQuery.addSelectColumn(Column.getColumn(current, "*"));
        return objIdQuery;
    }

    /**
     * Builds a two-stage query: an inner query pages distinct OBJECT_GUIDs of the current-info
     * table joined to its meta and version tables. An outer query returns current-info ids, change
     * data, backup ids and all meta columns for those GUIDs. A deleted search matches the
     * IsDeleted bit; otherwise both HasHistory in SYNC_STATUS and IsBackupSet in IS_BACKUP_SET
     * must match.
     */
    public static SelectQuery getQuery1(SearchFilter searchFilter, Boolean isDeletedSearch) {
        String current = "RMPObjCurrentInfo_" + searchFilter.domain;
        String meta = "RMPObjMetaVerInfo_" + searchFilter.domain;
        String obj = "RMPObjVerInfo_" + searchFilter.domain;
        Criteria criteria;
        if (isDeletedSearch) {
            Column isDeleted = Column.createFunction("AND_OPERATOR", Column.getColumn(current, "SYNC_STATUS"), RMPCommonFlags.IsDeleted.maskValue);
            isDeleted.setType(4);
            criteria = new Criteria(isDeleted, 0, 5);
        } else {
            Column hasHistory = Column.createFunction("AND_OPERATOR", Column.getColumn(current, "SYNC_STATUS"), RMPCommonFlags.HasHistory.maskValue);
            hasHistory.setType(4);

            Column isBackupSetCurrently = Column.createFunction("AND_OPERATOR", Column.getColumn(current, "IS_BACKUP_SET"), RMPCommonFlags.IsBackupSet.maskValue);
            isBackupSetCurrently.setType(4);
            criteria = new Criteria(hasHistory, 0, 5).and(new Criteria(isBackupSetCurrently, 0, 5));
        }
        // Unlike getQuery, the type mask is tested on the meta table's OBJECT_TYPE, so the meta
        // join must stay in the inner query.
        Column objType = Column.createFunction("AND_OPERATOR", Column.getColumn(meta, "OBJECT_TYPE"), searchFilter.objectMask);
        objType.setType(-5);
        criteria = criteria.and(new Criteria(objType, 0, 5));
        criteria = SearchFilter.applyAttributeFilter(searchFilter, criteria);
        criteria = SearchFilter.getRestoreSearchFilterQuery(searchFilter, criteria, isDeletedSearch);

        SelectQuery objIdQuery = new SelectQueryImpl(Table.getTable(current));

        objIdQuery.addJoin(new Join(current, meta, new String[]{"LINK_ID"}, new String[]{"LINK_ID"}, 1));
        objIdQuery.addJoin(new Join(current, obj, new String[]{"LINK_ID"}, new String[]{"LINK_ID"}, 1));

        // The attribute backup table, matched on OBJECT_GUID and BACKUP_ID, is joined only when
        // attribute filtering is on.
        if (searchFilter.isAttrFilterEnabled) {
            Join attributesJoin = new Join(current, "RMPAttributesBackupInfo_" + searchFilter.domain, new String[]{"OBJECT_GUID", "BACKUP_ID"}, new String[]{"OBJECT_GUID", "BACKUP_ID"}, 1);
            objIdQuery.addJoin(attributesJoin);
        }
        // Grouping on OBJECT_GUID folds an object's joined rows into one, so the range counts
        // objects rather than joined rows.
        GroupByColumn groupGuid = new GroupByColumn(Column.getColumn(current, "OBJECT_GUID"), false);

        List<GroupByColumn> rangedGroupList = new ArrayList<GroupByColumn>();
        rangedGroupList.add(groupGuid);
        GroupByClause groupClause = new GroupByClause(rangedGroupList);
        objIdQuery.setGroupByClause(groupClause);

        Range range = new Range(searchFilter.startingRowNumber, searchFilter.pageSize);
        objIdQuery.setRange(range);
        objIdQuery.setCriteria(criteria);
        objIdQuery.addSelectColumn(Column.getColumn(current, "OBJECT_GUID"));
        objIdQuery.addSortColumn(new SortColumn(Column.getColumn(current, "OBJECT_GUID"), true));
        /*sub-query for the paged object GUIDs*/
        DerivedTable pagedGuidTable = new DerivedTable("PAGEDGUIDTABLE", objIdQuery);
        // Wrapping the paged GUIDs as a derived table keeps the range inside the sub-query while
        // the outer query matches on them.
        SelectQuery pagedGuidQuery = new SelectQueryImpl(pagedGuidTable);
        pagedGuidQuery.addSelectColumn(Column.getColumn("PAGEDGUIDTABLE", "OBJECT_GUID"));

        // The outer query has no range, so it returns every joined meta row for the page's GUIDs,
        // which may exceed pageSize.
        SelectQuery mainQuery = new SelectQueryImpl(Table.getTable(current));
        mainQuery.addJoin(new Join(current, meta, new String[]{"LINK_ID"}, new String[]{"LINK_ID"}, 1));
        Criteria mainQueryCriteria = new Criteria(Column.getColumn(current, "OBJECT_GUID"), new DerivedColumn("OBJECT_GUID", pagedGuidQuery), 8);
        mainQuery.setCriteria(mainQueryCriteria);
        mainQuery.addSelectColumn(Column.getColumn(current, "CURRENTINFO_ID"));
        mainQuery.addSelectColumn(Column.getColumn(current, "CHANGE_DATA"));
        mainQuery.addSelectColumn(Column.getColumn(current, "BACKUP_ID"));
        mainQuery.addSelectColumn(Column.getColumn(meta, "*"));
        return mainQuery;
    }

    /**
     * Counts distinct OBJECT_GUIDs under the criteria getQuery builds, without a range. It opens
     * its own connection and closes it with the data set in finally; on any exception it logs and
     * returns the count so far, 0 if no row was read.
     */
    private Long getCount(SearchFilter searchFilter, Boolean isDeletedSearch) {
        Long count = 0l;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            String current = "RMPObjCurrentInfo_" + searchFilter.domain;
            Column isDeleted = Column.createFunction("AND_OPERATOR", Column.getColumn(current, "SYNC_STATUS"), RMPCommonFlags.IsDeleted.maskValue);
            isDeleted.setType(4);
            Criteria criteria = new Criteria(isDeleted, 0, 5);

            Column objType = Column.createFunction("AND_OPERATOR", Column.getColumn(current, "OBJECT_TYPE"), searchFilter.objectMask);
            objType.setType(-5);
            criteria = criteria.and(new Criteria(objType, 0, 5));
            criteria = SearchFilter.getCurrentRestoreFilterQuery(searchFilter, criteria);
            criteria = SearchFilter.getRestoreSearchFilterQuery(searchFilter, criteria, true);

            SelectQuery objIdQuery = new SelectQueryImpl(Table.getTable(current));

            objIdQuery.setCriteria(criteria);

            objIdQuery.addSelectColumn(Column.getColumn(current, "OBJECT_GUID").distinct().count());
            dataSet = RelationalAPI.getInstance().executeQuery(objIdQuery, connection);
            RelationalAPI.getInstance().getSelectSQL(objIdQuery).toString();
            // The count query yields one row; the last value read wins, and 0 stays if there is
            // none.
            while (dataSet.next()) {
                count = (Long) dataSet.getAsLong(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogWriter.general.severe("RecycleBin.Search.doSearch " + ex);
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        return count;
    }

    /**
     * Both GET and POST go through processRequest, so req can come from the query string or the
     * form body.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }
}
