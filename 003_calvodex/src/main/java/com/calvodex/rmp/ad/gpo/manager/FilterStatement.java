package com.calvodex.rmp.ad.gpo.manager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders one kind of item level targeting filter of a group policy preference as a readable
 * statement, added to filtersArray.
 */
public interface FilterStatement {
    void formFilterStatement(JSONObject filter, JSONArray filtersArray) throws Exception;
}
