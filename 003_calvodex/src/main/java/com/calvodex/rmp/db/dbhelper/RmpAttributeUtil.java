/*
 * Looks up attribute detail rows in RMPAttributeDetails, through the cached persistence, by
 * attribute id or by global mask index, and converts per-type attribute numbers into global masks.
 * Each of the three row lookups reads the whole table and then picks the matching row in memory.
 * The helpers chain: getAttributeUniqueIdFromAttributeId builds a mask and resolves it with
 * getAttributeIdFromMask. getAttributeNameFromMask resolves the id first and then asks
 * ADAttributes for the name.
 */
package com.calvodex.rmp.db.dbhelper;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.iamapps.onpremise.ad.ADAttributes;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RmpAttributeUtil {

    static String rmpAttributes = "RMPAttributeDetails";
    static String adAttributes = "ADSIAMADAttributes";
    private static Logger out= Logger.getLogger("General");

    /**
     * These are the columns copied into the Properties returned by the two property lookups, each
     * stored as its toString text.
     */
    private static String[] tableColumns={"ATTR_ID","HAS_SPECIALCASE_ON_BACKUP","HAS_SPECIALCASE_ON_RECOVERY",
    "BACKUP_DATATYPE","ATTRIB_MASK_INDEX","TO_SYNC"};

    /**
     * Returns the first row whose ATTR_ID equals attrId as Properties over tableColumns. It
     * returns null when the table is empty, no row matches, or reading fails. A null value in any
     * listed column throws inside the loop and so also yields null.
     */
    public static Properties getAttributeProperties(Integer attrId)
    {
        try
        {
            Properties attributeProperties = new Properties();
            Criteria criteria = new Criteria(Column.getColumn(rmpAttributes, "ATTR_ID"), attrId, QueryConstants.EQUAL);
            Column col = Column.getColumn(rmpAttributes, "*");

            SelectQuery sQuery = new SelectQueryImpl(Table.getTable(rmpAttributes));
            sQuery.addSelectColumn(col);

            DataObject dataObj = CommonUtil.getCachedPersistence().get(sQuery);
            if (dataObj.isEmpty())
            {
                out.log(Level.INFO, "the selectedAttribute:" + attrId +" is not present in the table");
                return null;
            }

            Iterator iterator = dataObj.getRows(rmpAttributes, criteria);
            if (!iterator.hasNext()){
                return null;
            }

            Row row = (Row) iterator.next();
            for (String column : tableColumns)
            {
                attributeProperties.setProperty(column, row.get(column).toString());
            }
            return attributeProperties;
        }
        catch(Exception e)  {
            out.log(Level.SEVERE, " ", e);
        }
        return null;
    }

    /**
     * This is the same lookup as getAttributeProperties but matched on ATTRIB_MASK_INDEX, so the
     * mask must be in global form, e.g. 4106 for position 10 of type 3.
     */
    public static Properties getAttributeByMask(Integer mask)
    {
        try
        {
            Properties attributeProperties = new Properties();
            Criteria criteria = new Criteria(Column.getColumn(rmpAttributes, "ATTRIB_MASK_INDEX"), mask, QueryConstants.EQUAL);
            Column col = Column.getColumn(rmpAttributes, "*");

            SelectQuery sQuery = new SelectQueryImpl(Table.getTable(rmpAttributes));
            sQuery.addSelectColumn(col);

            DataObject dataObj = CommonUtil.getCachedPersistence().get(sQuery);
            if (dataObj.isEmpty())
            {
                out.log(Level.INFO, "the selectedAttribute mask:" + mask +" is not present in the table");
                return null;
            }

            Iterator iterator = dataObj.getRows(rmpAttributes, criteria);
            if (!iterator.hasNext()){
                return null;
            }

            Row row = (Row) iterator.next();
            for (String column : tableColumns)
            {
                attributeProperties.setProperty(column, row.get(column).toString());
            }
            return attributeProperties;
        }
        catch(Exception e)  {
            out.log(Level.SEVERE, " ", e);
        }
        return null;
    }
    /**
     * Returns the ATTR_ID for a global mask, or -1 when the table is empty or any step throws.
     */
    public static Integer getAttributeIdFromMask(Integer mask){
        try{
            Criteria criteria = new Criteria(Column.getColumn(rmpAttributes, "ATTRIB_MASK_INDEX"), mask, QueryConstants.EQUAL);
            Column col = Column.getColumn(rmpAttributes, "*");

            SelectQuery sQuery = new SelectQueryImpl(Table.getTable(rmpAttributes));
            sQuery.addSelectColumn(col);

            DataObject dataObj = CommonUtil.getCachedPersistence().get(sQuery);
            if (!dataObj.isEmpty()){

                Row row = dataObj.getRow(rmpAttributes, criteria);
                return Integer.parseInt(row.get("ATTR_ID").toString());
            }
            out.log(Level.INFO, "the selectedAttribute mask:" + mask +" is not present in the table");
                return -1;

        }
        catch(Exception e){
            out.log(Level.SEVERE, mask.toString(), e);
            e.printStackTrace();
        }
        return -1;
    }

        public static String getAttributeNameFromMask(Integer mask){
        try{

            ADAttributes adUtil = new ADAttributes();
            // A mask that resolves to -1 is still passed on to ADAttributes. Any exception,
            // including a result without ATTRIB_NAME, makes the method return null.
            JSONObject adProp = adUtil.getAttributeDetails(Long.valueOf(getAttributeIdFromMask(mask)));
                return adProp.get("ATTRIB_NAME").toString();
        }
        catch(Exception e){
                out.log(Level.SEVERE, mask.toString(), e);
                e.printStackTrace();
            }
        return null;
    }
    
    public static int getAttributeMaskFromObjectType(int objectId,int attrMask){
        
        // The global mask is (objectId - 1) * 2048 + attrMask, e.g. object 3 and position 10 give
        // 4106.
        return (objectId-1)*2048+attrMask;
    }
    
        public static long getAttributeUniqueIdFromAttributeId(String objType, String attrId)
        {
        try 
        {
            // objType is a power-of-two flag turned into a type id by log2 + 1, e.g. 4 gives type
            // 3. attrId 10 then becomes mask 4106, which is resolved to its ATTR_ID.
            int attrMask = getAttributeMaskFromObjectType((int) (Math.log(Double.parseDouble(objType)) / Math.log(2) + 1), Integer.parseInt(attrId));
            return Long.valueOf(getAttributeIdFromMask(attrMask));
        } catch (Exception e) {
                e.printStackTrace();
            }
        // This is reached only when objType or attrId fails to parse. attrId itself is then parsed
        // again, which throws if it is not numeric.
        return Long.parseLong(attrId);
        }
}
