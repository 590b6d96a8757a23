/*
 * Serves, over GET only, a JSON array of object suggestions for the filter in the req parameter.
 * When deletedSearch is false the list comes from Search.getNameSugg. Otherwise it reuses
 * GetDeletedObjectList.getQuery, so results follow that query's criteria, paging and OBJECT_NAME
 * sort, and each row becomes name, canonical location, GUID, parent GUID and type.
 */
package com.calvodex.rmp.recyclebin;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.recovery.SearchFilter;
import com.calvodex.rmp.restore.Search;
import com.calvodex.rmp.util.LdapUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetNames extends HttpServlet {

    /**
     * The domain is appended to this prefix at use, which gives the same table name that getQuery
     * builds.
     */
    static String objcurrentinfo = "RMPObjCurrentInfo";
    static String objmetaverinfo = "RMPObjMetaVerInfo";

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            response.setContentType("application/json;charset=utf-8");
            JSONObject jsonObjInput = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            // Rebuilding from toString accepts filter as a nested object or as a string holding
            // JSON.
            JSONObject jsonInput = new JSONObject(jsonObjInput.get("filter").toString());

            JSONArray objectNameList = new JSONArray();
            SearchFilter searchFilter = SearchFilter.parseRestoreFilter(jsonInput);
            // getBoolean throws if deletedSearch is missing, and then an error status is sent.
            Boolean isDeletedSearch = jsonInput.getBoolean("deletedSearch");

            if (isDeletedSearch == false) {
                objectNameList = Search.getNameSugg(searchFilter);
            } else {
                // Only reached when isDeletedSearch is true, so getQuery gets true; unlike
                // GetDeletedObjectList, rows with OBJECT_TYPE 0 are kept here.
                SelectQuery query = GetDeletedObjectList.getQuery(searchFilter, isDeletedSearch);
                DataObject obj = (DataObject) CommonUtil.getPersistence().get(query);
                Iterator rows = obj.getRows(objcurrentinfo + "_" + searchFilter.domain);
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    JSONArray jsonObj = new JSONArray();
                    String objDn = row.get("OBJECT_DN").toString();
                    String objName = row.get("OBJECT_NAME").toString();
                    String objLocation = LdapUtil.getCanonicalName(objDn, true);
                    // Explicit indices fix each field's position in the five-element array.
                    jsonObj.put(0, objName);
                    jsonObj.put(1, objLocation);
                    jsonObj.put(2, row.get("OBJECT_GUID"));
                    jsonObj.put(3, row.get("PARENT_GUID"));
                    jsonObj.put(4, row.get("OBJECT_TYPE"));
                    objectNameList.put(jsonObj);
                }
            }
            response.getWriter().print(objectNameList);

        } catch (Exception ex) {
            Logger.getLogger(GetNames.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            // sendError, unlike setStatus in GetDeletedObjectList, lets the container write its
            // own error page.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }
}
