/*
 * Holds one custom attribute definition and moves it between three forms: a database row read
 * through RowHelper, a new RMPCustomAttributes Row built for insertion, and a JSON request object.
 * The row reader and the JSON factory fill the public fields, and setRows copies those same fields
 * back out. An object from the JSON path therefore carries a null attrMask and attrId into its
 * row. Each method logs exceptions instead of throwing them.
 */
package com.calvodex.rmp.settings.customattributes;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;

import org.json.JSONObject;

public class CustomAttributesObject {

    public String displayName;
    public String ldapName;
    public int dataType;
    public int objectType;
    public Integer attrMask;
    public Long attrId;
    public boolean isMultivalued;

    /**
     * Columns are copied into fields in order, so if one read throws, the fields already read keep
     * their new values and the rest keep their old ones.
     */
    public void getCustomAttribute(RowHelper row) {
        try {
            displayName = row.getString("DISPLAY_NAME");
            ldapName = row.getString("LDAP_NAME");
            dataType = row.getInteger("DATATYPE");
            objectType = row.getInteger("OBJECT_TYPE");
            attrMask = row.getInteger("ATTRIBUTE_MASK");
            attrId = row.getLong("ATTRIBUTE_ID");
            isMultivalued = row.getBoolean("IS_MULTIVALUED");
        } catch (Exception e) {
            LogWriter.general.severe(String.format("CustomAttributesObject %s %s ", e, LogWriter.getStackTrace(e)));
        }
    }

    public Row setRows() {
        try {
            // Values are generated for the row before the fields are copied in, so each later set
            // call replaces any generated value in the same column.
            Row newCustomAttr = new Row("RMPCustomAttributes");
            DataAccess.generateValues(newCustomAttr);
            newCustomAttr.set("DISPLAY_NAME", displayName);
            newCustomAttr.set("LDAP_NAME", ldapName);
            newCustomAttr.set("DATATYPE", dataType);
            newCustomAttr.set("OBJECT_TYPE", objectType);
            newCustomAttr.set("ATTRIBUTE_MASK", attrMask);
            newCustomAttr.set("ATTRIBUTE_ID", attrId);
            newCustomAttr.set("IS_MULTIVALUED", isMultivalued);
            return newCustomAttr;
        } catch (Exception e) {
            LogWriter.general.severe(String.format("CustomAttributesObject %s %s ", e, LogWriter.getStackTrace(e)));
        }
        return null;
    }

    public static CustomAttributesObject getCustomAttribute(JSONObject customAttr){
        try{
            CustomAttributesObject customAttributes = new CustomAttributesObject();
            // Both names are URL-decoded as UTF-8, so "Dept%20Code" becomes "Dept Code" and a plus
            // sign also becomes a space.
            customAttributes.displayName = URLDecoder.decode(GeneralUtil.replaceChar(customAttr, "displayName"), "utf-8");
            customAttributes.ldapName = URLDecoder.decode(GeneralUtil.replaceChar(customAttr, "ldapName"), "utf-8");
            customAttributes.dataType = customAttr.getInt("dataType");
            customAttributes.objectType = customAttr.getInt("associatedObject");
            customAttributes.isMultivalued = customAttr.getBoolean("isMultivalued");
            return customAttributes;
        } catch (Exception e) {
            LogWriter.general.severe(String.format("CustomAttributesObject %s %s ", e, LogWriter.getStackTrace(e)));
        }
        return null;
    }   
}
