/*
 * Builds lookup data for attributes and group policy settings, each with its own persistence
 * query. Global mask indexes become per-type positions by subtracting (type - 1) * 2048, so mask
 * 2053 of type 2 becomes position 5. getAttributeDetails gives localized display names per object
 * type at those positions. getGpoData and getCustomGpo give per-setting status labels and
 * multi-value text, and getMultiValueDetails lists positions of multi-valued attributes and
 * settings. On failure the methods log the exception and return their partly built result, or null
 * for getGPODetailsDObj.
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
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.gpo.constants.GpoMultiValue;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.constants.ObjectType;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAttributeData
{

/**
 * Returns an array whose slot i-1 holds the name array for object type i, for i from 1 to
 * ObjectType.highValue. The array is empty if the join yields no rows.
 */
public static JSONArray getAttributeDetails() {
        JSONArray attributeInfo = new JSONArray();
        try
        {
            JsMessage rBundle=ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
            SelectQuery selectVerAndCur = new SelectQueryImpl(Table.getTable("RMPAttributeDetails"));
            // Joining on ATTR_ID = ATTRIB_ID gives each detail row an attribute row that carries
            // its OBJECT_TYPE and DISPLAY_NAME.
            Join join = new Join("RMPAttributeDetails", "ADSIAMADAttributes", new String[]{"ATTR_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN);
            selectVerAndCur.addJoin(join);
            selectVerAndCur.addSelectColumn(Column.getColumn("ADSIAMADAttributes", "*"));
            selectVerAndCur.addSelectColumn(Column.getColumn("RMPAttributeDetails", "*"));

            DataObject dobj = CommonUtil.getPersistence().get(selectVerAndCur);

            if (!dobj.isEmpty()) {
                for (int i = 1; i <= ObjectType.highValue; i++) {
                    JSONArray objectAttrs = new JSONArray();
                    Criteria criteria = new Criteria(Column.getColumn("ADSIAMADAttributes", "OBJECT_TYPE"), i + "", QueryConstants.EQUAL);
                    Iterator itr = dobj.getRows("RMPAttributeDetails", criteria);

                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Criteria adsIamcriteria = new Criteria(Column.getColumn("ADSIAMADAttributes", "ATTRIB_ID"), (Long) row.get("ATTR_ID"), QueryConstants.EQUAL);
                        // The joined attribute row is fetched by ATTRIB_ID to read its
                        // DISPLAY_NAME, which is then used as a key into the JavaScript message
                        // bundle.
                        Row adsIamRow = dobj.getRow("ADSIAMADAttributes", adsIamcriteria);

                        String displayName = (String) adsIamRow.get("DISPLAY_NAME");
                        // JSONArray.put(index, value) pads gaps with nulls, so type 3 mask 4106
                        // lands at position 10 even when positions 0 to 9 are unused.
                        objectAttrs.put(((Integer) row.get("ATTRIB_MASK_INDEX")).intValue() - ((i - 1) * 2048), rBundle.getString(displayName));
                    }
                    // Type 8 also takes every GPOSettingDetails row, placed by SETTING_ID with the
                    // same offset of 7 * 2048, so a setting can replace an attribute name at the
                    // same position.
                    if (i == 8) {
                        DataObject gpoDobj = CommonUtil.getPersistence().get("GPOSettingDetails", (Criteria) null);
                        if (!gpoDobj.isEmpty()) {
                            Iterator gpoItr = gpoDobj.getRows("GPOSettingDetails");
                            while (gpoItr.hasNext()) {
                                Row gpoRow = (Row) gpoItr.next();
                                objectAttrs.put(((Integer) gpoRow.get("SETTING_ID")).intValue() - ((i - 1) * 2048), rBundle.getString((String) gpoRow.get("DISPLAY_NAME")));
                            }
                        }
                    }
                   attributeInfo.put(i - 1, objectAttrs);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return attributeInfo;
    }
/**
 * Maps each setting's position, as a string, to an object of STATUS_ID to localized STATUS_VALUE.
 * Rows for the same setting merge into one object, and a repeated STATUS_ID keeps the last label.
 */
public static JSONObject getGpoData() {

		JSONObject gpoData = new JSONObject();
		try {
			 JsMessage rBundle=ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
			SelectQuery selectGpo = new SelectQueryImpl(Table.getTable("RMPGPOSettingsData"));
			selectGpo.addSelectColumn(Column.getColumn("RMPGPOSettingsData", "*"));

			DataObject dataObj = CommonUtil.getPersistence().get(selectGpo);
			if (!dataObj.isEmpty()) {
				Iterator iter = dataObj.getRows("RMPGPOSettingsData");

				while (iter.hasNext()) {
					Row r = (Row) iter.next();
					// The offset uses the GroupPolicy type id; with id 8, SETTING_ID 14341 becomes
					// position 5.
					int setId = ((Integer) r.get("SETTING_ID")).intValue() - ((ObjectType.GroupPolicy.id.intValue() - 1) * 2048);
					String settingId = Integer.toString(setId);
					JSONObject gpoValue;

					if (gpoData.has(settingId))
						gpoValue = gpoData.getJSONObject(settingId);
					else
						gpoValue = new JSONObject();

					gpoValue.put(r.get("STATUS_ID").toString(), rBundle.getString((String) r.get("STATUS_VALUE")));
					gpoData.put(settingId, gpoValue);
				}
			}

		} catch (Exception e) {
			LogWriter.gpo.severe("Exception caught at getGpoData: " + e);
		}
		return gpoData;
	}
 /**
  * Returns GPO_KEYS and GPO_VALUES objects, each mapping a setting position to its raw text. A
  * later row for the same setting replaces an earlier one.
  */
 public static JSONObject getCustomGpo()
    {
        JSONObject customGPO=new JSONObject();
        JSONObject gpoKeys=new JSONObject();
        JSONObject gpoValues=new JSONObject();
        try
        {
            SelectQuery selectGpo=new SelectQueryImpl(Table.getTable("RMPMultiValueGpoData"));
            selectGpo.addSelectColumn(Column.getColumn("RMPMultiValueGpoData", "*"));
            DataObject dataObj=CommonUtil.getPersistence().get(selectGpo);
            if(!dataObj.isEmpty())
            {
                Iterator iter=dataObj.getRows("RMPMultiValueGpoData");
                while(iter.hasNext())
                {
                    Row row=(Row)iter.next();
                    int setId=((Integer)row.get("SETTING_ID")).intValue()-((ObjectType.GroupPolicy.id.intValue()-1)*2048);
                    String settingId=Integer.toString(setId);
                    String keys=(String) row.get("GPO_MULTI_KEY");
                    String values=(String) row.get("GPO_MULTI_VALUE");
                    // Text of two characters or fewer is left out, so that setting gets no entry
                    // in the matching object.
                    if(keys.length()>2)gpoKeys.put(settingId,keys);
                    if(values.length()>2)gpoValues.put(settingId, values);
                }
            }
            customGPO.put("GPO_KEYS", gpoKeys);
            customGPO.put("GPO_VALUES", gpoValues);
        }
        catch(Exception e)
        {
            LogWriter.gpo.severe("Exception caught at getGpoData: "+e);
        }
        return customGPO;
    }
 /**
  * Collects positions, as Integers without duplicates, of multi-valued attributes and of group
  * policy settings. Positions from different object types share one list.
  */
 public static ArrayList getMultiValueDetails()
    {
        ArrayList multiValue=new ArrayList();
        try
        {
        SelectQuery selectMultiVal=new SelectQueryImpl(Table.getTable("ADSIAMADAttributes"));
        Join multiValJoin=new Join("ADSIAMADAttributes","RMPAttributeDetails", new String[]{"ATTRIB_ID"}, new String[]{"ATTR_ID"}, Join.INNER_JOIN);
        selectMultiVal.addJoin(multiValJoin);
        selectMultiVal.addSelectColumn(Column.getColumn("ADSIAMADAttributes", "*"));
        selectMultiVal.addSelectColumn(Column.getColumn("RMPAttributeDetails", "*"));
        DataObject multiValdob=CommonUtil.getPersistence().get(selectMultiVal);
        if(!multiValdob.isEmpty())
        {
            Iterator muliter=multiValdob.getRows("ADSIAMADAttributes");
            while(muliter.hasNext())
            {
                Row multiRow=(Row)muliter.next();
                if((Boolean)multiRow.get("IS_MULTI_VALUED"))
                {
                Criteria crit=new Criteria(Column.getColumn("RMPAttributeDetails","ATTR_ID"),multiRow.get("ATTRIB_ID"),QueryConstants.EQUAL);
                Row muRow=multiValdob.getRow("RMPAttributeDetails",crit);
                int objtype=Integer.parseInt(multiRow.get("OBJECT_TYPE").toString());
                int mask=(((Integer)muRow.get("ATTRIB_MASK_INDEX")).intValue()-((objtype-1)*2048));
                // Only positions below 225 are added, e.g. type 2 mask 2053 adds 5, while mask
                // 2300 (position 252) is skipped.
                if(!multiValue.contains(mask)&&mask<225)multiValue.add(mask);
                }
            }
        }
        SelectQuery selMultiValGpo=new SelectQueryImpl(Table.getTable("GPOSettingDetails"));
        selMultiValGpo.addSelectColumn(Column.getColumn("GPOSettingDetails", "*"));
        DataObject multidob=CommonUtil.getPersistence().get(selMultiValGpo);
        if(!multidob.isEmpty())
        {
            Iterator mulGpoIter=multidob.getRows("GPOSettingDetails");
            while(mulGpoIter.hasNext())
            {
                Row multiGpoRow=(Row) mulGpoIter.next();
                int gpoMask=((Integer)multiGpoRow.get("SETTING_ID")).intValue()-(((ObjectType.GroupPolicy.id.intValue())-1)*2048);
                // A setting is added if it is flagged multi-value or if GpoMultiValue maps its
                // POLICY_NAME to a non-zero id. The contains checks keep each position once.
                if( (Boolean)multiGpoRow.get("IS_MULTIVALUE") && (!multiValue.contains(gpoMask)))multiValue.add(gpoMask);
                int gpoId=GpoMultiValue.getType(multiGpoRow.get("POLICY_NAME").toString()).id;
                if((gpoId!=0)&&(!multiValue.contains(gpoMask)))multiValue.add(gpoMask);
            }
        }
        }
        catch(Exception e)
        {
            LogWriter.general.severe("Exception caught at multiValueDetails: "+e);
        }
        return multiValue;
    }

 /**
  * Returns every GPOSettingDetails row from the cached persistence, or null if the read throws.
  */
 public static DataObject getGPODetailsDObj()
    {
        try
        {
            return CommonUtil.getCachedPersistence().get("GPOSettingDetails", (Criteria) null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }    
}
