/*
 * Counts the current members of link-valued attributes for a batch of entries. doGet reads the
 * domain and the "currentValueAsyncData" array of {attr, cid} objects. For each entry whose attr
 * is in a fixed list, it calls getCurrentTotalMembers, which counts the distinct linked objects in
 * the domain's link table. It then echoes the array back with "currentTotalMembers" added to every
 * entry.
 */
package com.calvodex.rmp.restore;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.rmp.ad.rangedattributes.BackwardLink;
import com.calvodex.rmp.ad.rangedattributes.ForwardLink;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet implementation class GetCurrentMembersCount
 */
public class GetCurrentMembersCount extends HttpServlet {


    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            JSONObject reqParams = new JSONObject(req.getParameter("req"));
            Long domain = reqParams.getLong("d");
            JSONArray currentValueAsyncData = reqParams.getJSONArray("currentValueAsyncData");
            // Only these link ids are counted; any other attr is reported as 0 without a query.
            ArrayList<String> rangedAttr = new ArrayList<>(Arrays.asList("12","13","14","44","61","74","77","87","100"));
            for (int i = 0; i < currentValueAsyncData.length(); i++) {
                JSONObject attrObj = currentValueAsyncData.getJSONObject(i);
                String linkId = attrObj.getString("attr");
                String currentInfoId =  attrObj.getString("cid");
                Long currentTotalMembers = 0L;
                if(rangedAttr.contains(linkId)){
                	currentTotalMembers = getCurrentTotalMembers(domain,currentInfoId,Integer.parseInt(linkId));
                }
                // Each request object is changed in place, so the response is the request array
                // with the count added.
                attrObj.put("currentTotalMembers",currentTotalMembers);
            }
            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().println(currentValueAsyncData);
        }catch (Exception e){
            LogWriter.recovery.severe("Restore.doGet "+e);
            // sendError is only attempted on an uncommitted response, because on a committed one
            // it would throw instead of sending 400.
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        }
    }


    /**
     * Returns the distinct count of objects linked to objectId through linkId, or 0 when the query
     * fails or yields no row.
     */
    public static Long getCurrentTotalMembers(Long domain,String objectId,int linkId){
        Long count = 0L;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            // GPO links, both gPLink and its back link, live in a separate table; all other links
            // use the ranged-attributes table. Both tables carry the domain id as a suffix.
            boolean isGPOLinks = linkId == ForwardLink.gPLink.linkId || linkId == BackwardLink.gpBackLinks.linkId;
            String tableName;
            if (isGPOLinks){
                tableName = "RMPGPOLinkAttributesNew";
            } else {
                tableName = "RMPRangedAttributesNew";
            }
            tableName = tableName + '_' + domain;
            String displayGuid;
            String queryGuid;
            // Rows are stored under the forward link id. A back link id is mapped to its forward
            // link, and the column roles swap: rows are matched on the backlink GUID and the
            // frontlink GUIDs are counted.
            if (ForwardLink.isForwardLink(linkId)) {
                displayGuid = "BACKLINK_OBJECT_GUID";
                queryGuid = "FRONTLINK_OBJECT_GUID";
            } else {
                linkId = ForwardLink.getForwardLink(linkId).linkId;
                displayGuid = "FRONTLINK_OBJECT_GUID";
                queryGuid = "BACKLINK_OBJECT_GUID";
            }
            SelectQuery squery = new SelectQueryImpl(Table.getTable(tableName));
            Criteria criteria = new Criteria(Column.getColumn(tableName, queryGuid), objectId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "FORWARD_LINK_ID"), Integer.valueOf(linkId), 0));
            squery.setCriteria(criteria);
            // Counting distinct GUIDs makes duplicate rows for the same linked object count once.
            squery.addSelectColumn(Column.getColumn(tableName, displayGuid).distinct().count());
            dataSet = RelationalAPI.getInstance().executeQuery(squery,connection);
            // The aggregate returns one row, so the loop keeps its single value.
            while (dataSet.next()) {
                count = dataSet.getAsLong(1);
            }
        }catch (Exception e){
            LogWriter.general.severe("restore.getCurrentTotalMembers  " + e);
        } finally {
            // The data set and connection are closed here on both the success path and the failure
            // path.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count;
    }
}
