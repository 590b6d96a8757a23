/*
 * Answers a GET with a JSON tree of attribute tabs grouped by object type, read from
 * RMPAttributeDetails joined to ADSIAMADAttributes through the cached persistence. The joined rows
 * are loaded once, then filtered in memory for each object type except ObjectType.Other. Within a
 * type, the ATTRIB_MASK_INDEX values are grouped under their TAB_NAME. The body has the form
 * {"d":[{"txt":type name,"attr":[{"txt":tab,"attr":[masks]}]}]}.
 */
package com.calvodex.rmp.db.dbhelper;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.constants.ObjectType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttributeTabJSON extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException {
       
        try {

            resp.setContentType("text/html");
            JSONObject retval = new JSONObject();
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPAttributeDetails"));
            // The inner join keeps only detail rows whose ATTR_ID has a matching ATTRIB_ID, so
            // each row can be filtered below by that attribute's OBJECT_TYPE.
            Join join1 = new Join("RMPAttributeDetails", "ADSIAMADAttributes",
                    new Criteria(Column.getColumn("RMPAttributeDetails", "ATTR_ID"),
                    Column.getColumn("ADSIAMADAttributes", "ATTRIB_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
            sQuery.addJoin(join1);
            sQuery.addSelectColumn(Column.getColumn(null, "*"));

            DataObject dataobj = CommonUtil.getCachedPersistence().get(sQuery);
            JSONArray jar = new JSONArray();
            // With no rows the response is {"d":[]}. Otherwise every type except Other appears in
            // ObjectType declaration order, even a type with no attributes, which gets an empty
            // attr array.
            if (!dataobj.isEmpty()) {
                for (ObjectType objectType : ObjectType.values()) {
                    if (objectType != ObjectType.Other) {

                        // The LinkedHashMap keeps tabs in the order they are first met, e.g. rows
                        // for tabs General, Contact, General give two tabs with General first and
                        // its masks in row order.
                        LinkedHashMap<String, ArrayList> hash = new LinkedHashMap<String, ArrayList>();
                        JSONObject jobj = new JSONObject();
                        String objName = ObjectType.geti18nTypeName(objectType.id.intValue());
                        jobj.put("txt", objName);
                        Criteria objcrit = new Criteria(Column.getColumn("ADSIAMADAttributes", "OBJECT_TYPE"), objectType.id.toString(), QueryConstants.EQUAL);

                        Iterator iterator = dataobj.getRows("RMPAttributeDetails", objcrit);
                        while (iterator.hasNext()) {
                            Row row = (Row) iterator.next();
                            String tabName = row.get("TAB_NAME").toString();
                            // The mask is parsed from its text form, so a non-numeric value throws
                            // and ends the whole response.
                            Integer mask = Integer.parseInt(row.get("ATTRIB_MASK_INDEX").toString());
                            if (!hash.containsKey(tabName)) {
                                hash.put(tabName, new ArrayList());
                            }
                            hash.get(tabName).add(mask);
                        }
                        JSONArray objatt = new JSONArray();
                        Set<String> keys = hash.keySet();
                        for (String k : keys) {
                            JSONObject tab = new JSONObject();
                            JSONArray attarray = new JSONArray(hash.get(k));
                            tab.put("txt", k);
                            tab.put("attr", attarray);
                            objatt.put(tab);
                        }
                        jobj.put("attr", objatt);
                        jar.put(jobj);
                    }
                }
            }
            retval.put("d", jar);
            resp.getWriter().print(retval.toString());
        } catch (Exception ex) {
            Logger.getLogger("BackupSettings").log(Level.SEVERE, ex.getMessage());
            ex.printStackTrace();
        }
    }
}
