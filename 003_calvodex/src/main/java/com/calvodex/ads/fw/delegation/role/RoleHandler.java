/*
 * Reads technician roles, and the actions each role grants, from the persistence layer and returns
 * them as JSON. getAllRoles turns every ADSRoles row into one JSON object. getRoleActionsTree
 * makes two reads: first the role's ACTION_IDs from ADSRoleVsActions, then the matching ADSActions
 * rows, which it groups by action type. Neither method keeps state between calls.
 */
package com.calvodex.ads.fw.delegation.role;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Technician roles (ADSRoles) and the actions each one grants (ADSRoleVsActions over ADSActions).
 */
public class RoleHandler {

    /**
     * Same logger name as the domain and discovery classes, so all their messages land in one log.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    /** Every role: ROLE_ID, ROLE_NAME, ROLE_DESCRIPTION, ordered by ROLE_ID. */
    public static JSONArray getAllRoles() {
        JSONArray roles = new JSONArray();
        try {
            // A null Criteria reads the whole table.
            DataObject dataObject = DataAccess.get("ADSRoles", (Criteria) null);
            // Sorts the rows held in memory in ascending order, so the array follows ROLE_ID.
            dataObject.sortRows("ADSRoles", new SortColumn(Column.getColumn("ADSRoles", "ROLE_ID"), true));
            Iterator<Row> rows = dataObject.getRows("ADSRoles");
            while (rows.hasNext()) {
                roles.put(JSONUtil.getRowAsJSON(rows.next()));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "RoleHandler.getAllRoles", e);
        }
        return roles;
    }

    /**
     * The actions the role grants, grouped by action type: the key is ACTION_TYPE_ID as text,
     * the value the actions of that type (ACTION_ID, ACTION_NAME, DISPLAY_NAME, ACTION_URL) in
     * PRIORITY order. A role without actions gives an empty object.
     */
    public static JSONObject getRoleActionsTree(Long roleId) throws Exception {
        JSONObject tree = new JSONObject();
        DataObject roleActions = DataAccess.get("ADSRoleVsActions",
                new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL));
        List<Object> actionIds = new ArrayList<Object>();
        Iterator<Row> rows = roleActions.getRows("ADSRoleVsActions");
        while (rows.hasNext()) {
            actionIds.add(rows.next().get("ACTION_ID"));
        }
        // Returning here keeps an IN criterion with an empty value array out of the second read.
        if (actionIds.isEmpty()) {
            return tree;
        }
        DataObject actions = DataAccess.get("ADSActions",
                new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), actionIds.toArray(), QueryConstants.IN));
        // Sorting before grouping keeps each type's array in PRIORITY order, because entries are
        // appended in the order the rows are met.
        actions.sortRows("ADSActions", new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true));
        rows = actions.getRows("ADSActions");
        while (rows.hasNext()) {
            Row action = rows.next();
            // Keys are text. Example: actions of types 1, 1 and 2 give {"1": [a, b], "2": [c]}.
            String typeId = String.valueOf(action.get("ACTION_TYPE_ID"));
            if (!tree.has(typeId)) {
                tree.put(typeId, new JSONArray());
            }
            JSONObject entry = new JSONObject();
            entry.put("ACTION_ID", action.get("ACTION_ID"));
            // Missing names and URLs become "" so callers can read these keys as strings.
            entry.put("ACTION_NAME", action.get("ACTION_NAME") != null ? action.get("ACTION_NAME") : "");
            entry.put("DISPLAY_NAME", action.get("DISPLAY_NAME") != null ? action.get("DISPLAY_NAME") : "");
            entry.put("ACTION_URL", action.get("ACTION_URL") != null ? action.get("ACTION_URL") : "");
            tree.getJSONArray(typeId).put(entry);
        }
        return tree;
    }
}
