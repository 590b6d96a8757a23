/*
 * Builds an attribute-by-attribute history of one directory object across several backup versions,
 * next to its current state. doGet parses the JSON "req" parameter, turns an optional "attrFilter"
 * into a BitSet, and calls getChanges. getChanges loads the requested versions through
 * Search.getBackupEntities and groups one changeset per version under each attribute id, keeping
 * first-seen order. It then reads the object's row from the domain's current-info table and emits
 * one entry per attribute holding [id, current value], its changeset list, and the deleted flag.
 */
package com.calvodex.rmp.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.ad.rangedattributes.PrimaryGroupManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ChangeType;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.util.BitSetUtil;
import com.calvodex.rmp.util.LdapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet implementation class GetChangesForComparison
 */
public class GetChangesForComparison extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            JSONObject reqParams = new JSONObject(req.getParameter("req"));
            Long domainId = reqParams.getLong("d");
            String objectGuid = reqParams.get("id").toString();
            JSONArray query = reqParams.getJSONArray("query");
            Integer objectType = reqParams.getInt("objectType");
            Integer latestChangeType = reqParams.getInt("LatestchangeType");
            BitSet changeMask = null;
            if ((reqParams.has("attrFilter")) && (!reqParams.isNull("attrFilter"))) {
                // The "attrFilter" integers are packed into bytes and then into a BitSet; a set
                // bit for an attribute id keeps that attribute in the reply.
                changeMask = BitSetUtil.fromByteArray(JSONArrayUtil.intArrayToByteArray(JSONArrayUtil.toIntArray(reqParams.getJSONArray("attrFilter"))));
            }
            JSONArray result = getChanges(domainId, objectGuid, query, objectType, latestChangeType, changeMask);
            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().write(result.toString());
        } catch (Exception e) {
            LogWriter.general.log(Level.SEVERE, "restore.GetChangesForComparison {0}", e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Returns one JSON object per attribute seen in any requested version, or null on any
     * exception. The isDeleted flag comes only from latestchangeType.
     */
    public static JSONArray getChanges(Long domainId, String objectGuid, JSONArray query, int objectType, int latestchangeType, BitSet changeMaskFilter) {
        try {
            // For a deleted object, no current value is looked up; the current slot is a blank
            // instead.
            Boolean isDeleted = ChangeType.isDeleted(latestchangeType);
            LinkedHashMap<String, Object> attrValueDictionary = new LinkedHashMap<String, Object>();

            SelectQuery sqlQuery = new SelectQueryImpl(Table.getTable("RMPObjVerInfo_" + domainId));
            sqlQuery.addSelectColumn(Column.getColumn("RMPObjVerInfo_" + domainId, "*"));

            Long backupId = null;
            Integer changeId = null;
            Criteria backupCriteria = null;
            // Each [backupId, changeId] pair adds an AND term, and the terms are ORed together.
            // For example, [[5,2],[6,1]] gives (BACKUP_ID=5 AND CHANGE_ID=2) OR (BACKUP_ID=6 AND
            // CHANGE_ID=1).
            for (Integer queryIndex = 0; queryIndex < query.length(); queryIndex++) {
                JSONArray backupInfo = query.getJSONArray(queryIndex);
                backupId = backupInfo.getLong(0);
                changeId = backupInfo.getInt(1);
                Criteria backupIdCriteria = new Criteria(Column.getColumn("RMPObjVerInfo_" + domainId, "BACKUP_ID"), backupId, 0);
                Criteria changeIdCriteria = new Criteria(Column.getColumn("RMPObjVerInfo_" + domainId, "CHANGE_ID"), changeId, 0);
                if (backupCriteria == null) {
                    backupCriteria = backupIdCriteria.and(changeIdCriteria);
                } else {
                    backupCriteria = backupCriteria.or(backupIdCriteria.and(changeIdCriteria));
                }
            }
            sqlQuery.setCriteria(backupCriteria);
            sqlQuery.addSortColumn(new SortColumn(Column.getColumn("RMPObjVerInfo_" + domainId, "BACKUP_ID"), false));

            // Each returned entity supplies backupData, attrList, backupIdStr, changeIdStr and
            // CHANGE_TYPE; a missing one throws and the whole call returns null.
            JSONArray result = Search.getBackupEntities(domainId, query);

            for (int i = 0; i < result.length(); i++) {

                JSONObject objects = result.getJSONObject(i);
                JSONObject changeData = new JSONObject();
                ArrayList attrList = new ArrayList();
                changeData = objects.getJSONObject("backupData");
                attrList = new ArrayList(objects.getJSONArray("attrList").toList());
                String backupIdStr = objects.getString("backupIdStr");
                String changeIdStr = objects.getString("changeIdStr");
                // Every attribute that a version lists gets one changeset appended under its id,
                // so each list follows the order in which the versions come back.
                for (int j = 0; j < attrList.size(); j++) {

                    Integer attribId = (Integer) attrList.get(j);
                    Integer changeType = Integer.parseInt(objects.get("CHANGE_TYPE").toString());
                    String attributeKey = attribId.toString();

                    // The LinkedHashMap keeps the order in which attribute ids are first seen, and
                    // that order carries through to the output.
                    if (!attrValueDictionary.containsKey(attributeKey)) {
                        attrValueDictionary.put(attributeKey, new JSONArray());
                    }

                    // Changeset layout: [backup value or "", null, backupIdStr, changeIdStr,
                    // changeType]. For example, ["Alice", null, "5", "2", 1].
                    JSONArray changeSet = new JSONArray();
                    String key = "b" + attributeKey;
                    if (changeData.has(key)) {
                        // attributes in this range hold SIDs that are resolved for display
                        if ((attribId >= 4208) && (attribId <= 4401)) {
                            GpoUtil.updateSIDPrivelegeRights(changeData, key, domainId);
                        } else if ((attribId == LdapAttribute.primaryGroup.ldapAttributeId)) {
                            JSONObject objectDetail = PrimaryGroupManager.getObjectDetailByRid(domainId.toString(), changeData.get(key).toString());
                            if ((objectDetail != null) && (objectDetail.has("OBJECT_DN"))) {
                                changeData.put(key, LdapUtil.getCommonName(objectDetail.get("OBJECT_DN").toString()));
                            }
                        }
                        changeSet.put(changeData.get(key));
                    } else {
                        // An empty string, not null, marks a version that has no value for this
                        // attribute.
                        changeSet.put("");
                    }
                    // The second slot of every changeset is a JSON null.
                    changeSet.put((JSONObject) null);
                    changeSet.put(backupIdStr);
                    changeSet.put(changeIdStr);
                    changeSet.put(changeType);

                    JSONArray changeSets = (JSONArray) attrValueDictionary.get(attributeKey);
                    changeSets.put(changeSet);
                }
            }

            sqlQuery = new SelectQueryImpl(Table.getTable("RMPObjCurrentInfo_" + domainId));
            sqlQuery.addSelectColumn(Column.getColumn("RMPObjCurrentInfo_" + domainId, "*"));
            // The current row is the one whose CURRENTINFO_ID equals the requested object id.
            Criteria objectGuidCriteria = new Criteria(Column.getColumn("RMPObjCurrentInfo_" + domainId, "CURRENTINFO_ID"), objectGuid, 0);
            sqlQuery.setCriteria(objectGuidCriteria);

            DataObject dataObject = CommonUtil.getPersistence().get(sqlQuery);
            RowHelper row = new RowHelper(dataObject.getFirstRow("RMPObjCurrentInfo_" + domainId));
            JSONObject changeData = JSONObjectUtil.merge(row.getJSONObject("CHANGE_DATA"), row.getJSONObject("LINKS_DATA"));

            JSONArray objectInfo = new JSONArray();
            Iterator attribs = attrValueDictionary.keySet().iterator();
            while (attribs.hasNext()) {
                int attribId = Integer.parseInt((String) attribs.next());
                JSONObject attrInfo = new JSONObject();
                // Attributes whose bit is clear in the filter are dropped; a null filter keeps
                // them all.
                if (changeMaskFilter != null && !changeMaskFilter.get(attribId)) {
                    continue;
                }
                JSONArray attrInfo_info = new JSONArray();
                attrInfo_info.put(attribId);
                // A single space stands in for the current value of a deleted object.
                if (isDeleted) {
                    attrInfo_info.put(" ");
                } else {
                    String key = "b" + attribId;
                    if (changeData.has(key)) {
                        if ((attribId >= 4208) && (attribId <= 4401)) {
                            GpoUtil.updateSIDPrivelegeRights(changeData, key, domainId);
                        } else if ((attribId == LdapAttribute.primaryGroup.ldapAttributeId.intValue())) {
                            JSONObject objectDetail = PrimaryGroupManager.getObjectDetailByRid(domainId.toString(), changeData.get(key).toString());
                            if ((objectDetail != null) && (objectDetail.has("OBJECT_DN"))) {
                                changeData.put(key, LdapUtil.getCommonName(objectDetail.get("OBJECT_DN").toString()));
                            }
                        }
                        attrInfo_info.put(changeData.get(key));
                    } else {
                        attrInfo_info.put("");
                    }
                }
                attrInfo.put("info", attrInfo_info);
                // The map keys are strings, so the int id is turned back into a string to fetch
                // its changesets.
                attrInfo.put("changeset", attrValueDictionary.get("" + attribId));
                attrInfo.put("isDeleted", isDeleted);
                objectInfo.put(attrInfo);
            }
            return objectInfo;
        } catch (Exception e) {
            // The method falls through to return null, and doGet's toString then throws and sends
            // 500.
            LogWriter.general.log(Level.SEVERE, "restore.getChanges {0}", e);
        }
        return null;
    }

}
