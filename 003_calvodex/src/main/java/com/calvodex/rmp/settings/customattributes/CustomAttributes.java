/*
 * Servlet that answers JSON requests on two sub-paths. /Show lists the rows read from
 * RMPCustomAttributes with no criteria, and /Backup only logs and replies with a status value. GET
 * and POST are handled alike: doGet parses the "req" parameter and dispatches on the path info.
 * Any exception, including one rethrown by showCustomAttributes, becomes a 500 status when the
 * response is not yet committed.
 */
package com.calvodex.rmp.settings.customattributes;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomAttributes extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();
            // The "req" parameter is parsed without URL decoding, unlike in
            // ConfigureCustomAttributes. A missing parameter or invalid JSON results in an error
            // status.
            JSONObject req = new JSONObject(request.getParameter("req"));
            // A path other than /Show or /Backup writes nothing, leaving an empty body with the
            // JSON content type. A request with no path info throws and ends in the error status.
            if (request.getPathInfo().equals("/Show")) {
                showCustomAttributes(req, out);
            } else if (request.getPathInfo().equals("/Backup")) {
                backupCustomAttributes(req, out);
            }
        } catch (Exception e) {
            LogWriter.general.severe("Show Custom Attribute Servlet doGet : " + e + LogWriter.getStackTrace(e));
            e.printStackTrace();
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST goes through doGet, so both methods take the same parameter and paths.
        doGet(request, response);
    }

    /**
     * Replies {"d": 5} after logging. The -8 reply is reached only if logging or put throws. The
     * request data is not read.
     */
    protected void backupCustomAttributes(JSONObject data, PrintWriter out) throws JSONException {
        JSONObject returnVal = new JSONObject();
        try {
            LogWriter.general.info("Backup RMP_CUSTOM_ATTRIBUTES");

            returnVal.put("d", 5);
        } catch (Exception e) {
            returnVal.put("d", -8);
            LogWriter.general.severe("CustomAttributes backupCustomAttributes : " + e + LogWriter.getStackTrace(e));
        }
        out.print(returnVal.toString());
    }

    /**
     * Writes {"count": n, "val": [...]} with one object per attribute row, mapping column names to
     * camelCase keys. count goes up once per appended object, so it equals the length of val, and
     * an empty table gives count 0 with an empty array. Errors are rethrown so doGet can send the
     * 500 status.
     */
    protected void showCustomAttributes(JSONObject data, PrintWriter out) {
        try {
            JSONArray customAttrList = new JSONArray();
            DataObject obj = CommonUtil.getPersistence().get("RMPCustomAttributes", (Criteria) null);
            Iterator iterator = obj.getRows("RMPCustomAttributes");

            JSONObject returnValue = new JSONObject();
            int i = 0;
            while (iterator.hasNext()) {
                Row customAttrRow = (Row) iterator.next();
                JSONObject attributesVal = new JSONObject();

                attributesVal.put("displayName", customAttrRow.get("DISPLAY_NAME"));
                attributesVal.put("ldapName", customAttrRow.get("LDAP_NAME"));
                attributesVal.put("dataType", customAttrRow.get("DATATYPE"));
                attributesVal.put("objectType", customAttrRow.get("OBJECT_TYPE"));
                attributesVal.put("attrId", customAttrRow.get("ATTRIBUTE_ID"));
                attributesVal.put("attrMask", customAttrRow.get("ATTRIBUTE_MASK"));
                attributesVal.put("isMultivalued", customAttrRow.get("IS_MULTIVALUED"));

                customAttrList.put(attributesVal);
                i++;
            }
            returnValue.put("count", i);

            returnValue.put("val", customAttrList);
            out.print(returnValue);

        } catch (Exception e) {
            LogWriter.general.severe("Show Custom Attribute Servlet : " + e + LogWriter.getStackTrace(e));
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
