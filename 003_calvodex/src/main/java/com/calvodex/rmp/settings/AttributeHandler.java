/*
 * Finds optional attributes in the Active Directory schema and records them as custom attributes
 * in the database tables. For each search filter, loadOptionalAttributes reads the mayContain list
 * from the forest's schema naming context, builds an attributeSchema filter with formFilter and
 * passes the matching entries to addAttributesToTables. That method stores each new attribute
 * through ADAttributes, takes a free mask index from getAttributeMask, writes it to
 * RMPAttributeDetails, adds sync rows and finally sets the mask bits in the backup settings.
 * getAttributeData looks up a single attribute the same way and passes it to
 * ConfigureCustomAttributes instead.
 */
package com.calvodex.rmp.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.iamapps.onpremise.ad.ADAttributes;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.adsync.ADSyncAttributesConfig;
import com.calvodex.rmp.ad.adsync.ADSyncConfigForBackup;
import com.calvodex.rmp.ad.adsync.ADSyncObjectsConfig;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.AttributeDataType;
import com.calvodex.rmp.constants.CustomAttributeStatus;
import com.calvodex.rmp.constants.ObjectSearchFilter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.settings.customattributes.ConfigureCustomAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class AttributeHandler {

	public static void loadOptionalAttributes(JSONObject domainDetails) throws Exception {
		try {
			String domainName = domainDetails.get("DOMAIN_NAME").toString();
			String baseDN = getSchemaNamingContext(Long.parseLong(domainDetails.get("FOREST_ID").toString()));
			// The loop index is both the search filter number and the object type the found
			// attributes are stored under, so filter numbers run from 1 to highValue.
			for (int i = 1; i <= ObjectSearchFilter.highValue; i++) {
				ArrayList<Properties> list = executeQuery(domainName, new String[] { "mayContain" },
						ObjectSearchFilter.getSearchFilter(i), baseDN);
				if (!list.isEmpty()) {
					// Only the first schema entry returned for a filter is used for its mayContain
					// list; filters with no result are skipped.
					Properties prop = list.get(0);
					ArrayList attr = (ArrayList) prop.get("mayContain");
					String filter = formFilter(attr);
					ArrayList<Properties> attribData = executeQuery(domainName,
							new String[] { "lDAPDisplayName", "Name", "isSingleValued", "oMSyntax" }, filter, baseDN);
					addAttributesToTables(attribData, i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * A found attribute is passed on as a custom attribute, and the result also carries
	 * displayName and isMultivalued. A missing one gives only the key "d" with the NotFound
	 * status. Any exception is printed, and whatever result holds at that point is returned.
	 */
	public static JSONObject getAttributeData(JSONObject domainDetails, String ldapName,int objectType) {
		JSONObject result = new JSONObject();
		try {
			String domainName = domainDetails.get("DOMAIN_NAME").toString();
			String baseDN = getSchemaNamingContext(Long.parseLong(domainDetails.get("FOREST_ID").toString()));
			// The single name is wrapped in a list so the same filter builder as the bulk load can
			// be used.
			ArrayList list = new ArrayList<>(Arrays.asList(ldapName));
			String filter = formFilter(list);
			ArrayList<Properties> attribData = executeQuery(domainName,
					new String[] { "lDAPDisplayName", "Name", "isSingleValued", "oMSyntax" }, filter, baseDN);
			if(attribData.size()>0) {
				JSONObject data = new JSONObject();
				Properties prop = attribData.get(0);
				int dataType = BackupUtil.getInteger(prop, "oMSyntax");
				boolean isSingleValued = BackupUtil.getBoolean(prop, "isSingleValued");
				data.put("ldapName",BackupUtil.getString(prop, "lDAPDisplayName"));
				data.put("displayName",BackupUtil.getString(prop, "Name"));
				data.put("dataType", AttributeDataType.getDataHandlerType(dataType));
				data.put("associatedObject",objectType );
				// The schema stores isSingleValued, so the flag is inverted to express
				// multi-valued.
				data.put("isMultivalued", !isSingleValued);
				result = ConfigureCustomAttributes.addCustomAttributes(data);
				result.put("displayName", data.get("displayName"));
				result.put("isMultivalued", data.get("isMultivalued"));
			} else {
				result.put("d", CustomAttributeStatus.NotFound.statusId);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static ArrayList executeQuery(String domainName, String[] attributeList, String searchFilter,
			String baseDN) throws Exception {
		try {
			return ADSNativeHandler.executeADQuery(domainName, attributeList, searchFilter, baseDN);
		} catch (Exception e) {
			LogWriter.general.severe("AttributeHandler.loadAttributes " + e);
			e.printStackTrace();
			// The failure reaches the caller, so a failed query is not taken for an empty result.
			throw e;
		}
	}

	/**
	 * Returns null after printing the stack trace if the lookup fails in any way, so callers then
	 * query with a null base DN.
	 */
	public static String getSchemaNamingContext(Long forestId) {
		String baseDN = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSForestConfiguration"));
			selectQuery.addSelectColumn(Column.getColumn("ADSForestConfiguration", "FOREST_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSForestConfiguration", "SCHEMA_NAMING_CONTEXT"));
			Criteria criteria = new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_ID"), forestId, 0);
			selectQuery.setCriteria(criteria);
			DataObject dObject = CommonUtil.getPersistence().get(selectQuery);
			Row row = dObject.getFirstRow("ADSForestConfiguration");
			baseDN = row.get("SCHEMA_NAMING_CONTEXT").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return baseDN;
	}

	/**
	 * Example: for ["cn"] the filter is
	 * "(&(ObjectCategory=attributeSchema)(|(lDAPDisplayName=cn))(|(oMSyntax=…)…))", with one
	 * oMSyntax term per AttributeDataType value. Only attributes whose syntax the product can
	 * handle are returned. Each name is escaped so it cannot change the filter's structure.
	 */
	public static String formFilter(ArrayList attributes) {
		String filter = "(&(ObjectCategory=attributeSchema)(|";
		for (int i = 0; i < attributes.size(); i++) {
			filter += "(lDAPDisplayName=" + escapeFilterValue(attributes.get(i).toString()) + ")";
		}
		filter += ")(|";
		for (int j = 0; j < AttributeDataType.attrValues.length; j++) {
			filter += "(oMSyntax=" + AttributeDataType.attrValues[j].typeId + ")";
		}
		filter += "))";
		return filter;
	}

	// Escapes LDAP filter special characters (RFC 4515) in an assertion value
	private static String escapeFilterValue(String value) {
		StringBuilder escaped = new StringBuilder();
		for (char ch : value.toCharArray()) {
			switch (ch) {
			// The backslash is replaced by its own escape; the other cases each add a new
			// backslash. Example: "a*b" becomes "a\2ab".
			case '\\': escaped.append("\\5c"); break;
			case '*': escaped.append("\\2a"); break;
			case '(': escaped.append("\\28"); break;
			case ')': escaped.append("\\29"); break;
			case '\0': escaped.append("\\00"); break;
			default: escaped.append(ch);
			}
		}
		return escaped.toString();
	}

	/**
	 * Returns the new attribute id, or null when the insert throws, which makes the caller skip
	 * the mask and sync steps.
	 */
	private static Long updateAttributesTable(JSONObject attrDetails) {
		try {
			ADAttributes custAttr = new ADAttributes();
			return custAttr.addCustomAttribute(attrDetails);
		} catch (Exception e) {
			LogWriter.general.severe("AttributeHandler updateAttributesTable : " + e + LogWriter.getStackTrace(e));
			return null;
		}
	}

	private static void addRMPAttributesTable(JSONObject customAttribute, ArrayList<Integer> attrMaskList) {
		try {
			// The mask is read from the database on each call, so the row written by the previous
			// attribute in the same load is already counted as used.
			Integer newAttrMask = getAttributeMask(customAttribute.getInt("OBJECT_TYPE"));
			if (newAttrMask==null) {
				return;
			}
			customAttribute.put("attrMask", newAttrMask);
			DataObject addRow = new WritableDataObject();
			Row rmpAttributes = new Row("RMPAttributeDetails");
			rmpAttributes.set("ATTR_ID", customAttribute.getInt("attrId"));
			rmpAttributes.set("BACKUP_DATATYPE", customAttribute.getInt("DATA_HANDLER_TYPE"));
			rmpAttributes.set("TAB_NAME", "CustomAttributes");
			rmpAttributes.set("ATTRIB_MASK_INDEX", customAttribute.getInt("attrMask"));
			addRow.addRow(rmpAttributes);
			CommonUtil.getPersistence().add(addRow);
			// The mask goes into the list only after the row has been added, so the backup bits
			// match the stored rows.
			attrMaskList.add(customAttribute.getInt("attrMask"));
		} catch (Exception e) {
			// Removing attrMask tells addAttributesToTables not to create sync rows for an
			// attribute whose mask row failed.
			customAttribute.remove("attrMask");
			LogWriter.general.severe("AttributeHandler addRMPAttributesTable : " + e + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns the lowest mask index for the object type, from the custom-attribute start up to but
	 * not including the value for 2048, that no RMPAttributeDetails row of that type already uses.
	 * Returns null when every index is taken or a query fails.
	 */
	public static Integer getAttributeMask(int objectType) {
		try {
			SelectQuery lastCustomAttribute = new SelectQueryImpl(Table.getTable("ADSIAMADAttributes"));
			lastCustomAttribute.addSelectColumn(Column.getColumn("ADSIAMADAttributes", "ATTRIB_ID"));
			Criteria criteria = new Criteria(Column.getColumn("ADSIAMADAttributes", "OBJECT_TYPE"), objectType,
					QueryConstants.EQUAL);
			lastCustomAttribute.setCriteria(criteria);
			ArrayList<Integer> attrMasks = new ArrayList<Integer>();
			DataObject obj = CommonUtil.getPersistence().get(lastCustomAttribute);
			Iterator iterator = obj.getRows("ADSIAMADAttributes");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				// ATTRIB_ID is read as a Long and narrowed to int to match the ATTR_ID values used
				// in the IN criterion below.
				Integer attMask = ((Long) row.get("ATTRIB_ID")).intValue();
				attrMasks.add(attMask);
			}
			SelectQuery mask = new SelectQueryImpl(Table.getTable("RMPAttributeDetails"));
			mask.addSelectColumn(Column.getColumn("RMPAttributeDetails", "ATTR_ID"));
			mask.addSelectColumn(Column.getColumn("RMPAttributeDetails", "ATTRIB_MASK_INDEX"));
			Criteria crit = new Criteria(Column.getColumn("RMPAttributeDetails", "ATTR_ID"),
					attrMasks.toArray(new Integer[attrMasks.size()]), QueryConstants.IN);
			mask.setCriteria(crit);
			ArrayList<Integer> attributeMasks = new ArrayList<Integer>();
			DataObject dObj = CommonUtil.getPersistence().get(mask);
			Iterator iter = dObj.getRows("RMPAttributeDetails");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				Integer attMask = ((Integer) row.get("ATTRIB_MASK_INDEX"));
				attributeMasks.add(attMask);
			}
			Integer maxValue = ObjectType.getAttrMask(objectType, 2048);
			Integer startValue = ObjectType.getAttrMask(objectType, LdapAttribute.customAttributeStart.ldapAttributeId);
			// Linear scan: with 5 and 6 taken and a start of 5, the method returns 7.
			while (startValue < maxValue) {
				if (!attributeMasks.contains(startValue)) {
					return startValue;
				}
				startValue++;
			}
		} catch (Exception e) {
			LogWriter.general.severe("AttributeHandler getCustomAttributeMask : " + e + LogWriter.getStackTrace(e));
		}
		return null;
	}

	public static void addAttributesToTables(ArrayList attributes, int objectType) {
		try {
			// Collects every mask assigned during this call, so the backup settings are updated
			// once at the end rather than per attribute.
			ArrayList<Integer> attrMaskList = new ArrayList<Integer>();
			for (int i = 0; i < attributes.size(); i++) {
				Properties attrProp = (Properties) attributes.get(i);
				String lDAPName = BackupUtil.getString(attrProp, "lDAPDisplayName");
				String displayName = BackupUtil.getString(attrProp, "Name");
				int syntax = BackupUtil.getInteger(attrProp, "oMSyntax");
				boolean isSingleValued = BackupUtil.getBoolean(attrProp, "isSingleValued");
				// An attribute already stored for this object type is skipped, as is one whose
				// syntax has no data type (getDataType gives null).
				boolean isUniqueLdap = isUniqueLdapName(lDAPName, objectType);
				String attributeType = AttributeDataType.getDataType(syntax);
				if (isUniqueLdap && attributeType != null) {
					JSONObject attrDetails = new JSONObject();
					attrDetails.put("ATTRIB_NAME", lDAPName);
					// Spaces become underscores in the key, so "Employee Number" gives
					// "rmp.common.disp_name.Employee_Number".
					attrDetails.put("DISPLAY_NAME", "rmp.common.disp_name." + displayName.replace(" ", "_"));
					attrDetails.put("OBJECT_TYPE", String.valueOf(objectType));
					attrDetails.put("DATA_HANDLER_TYPE", AttributeDataType.getDataHandlerType(syntax));
					attrDetails.put("IS_CUSTOM", "true");
					attrDetails.put("IS_MULTI_VALUED", !isSingleValued);
					attrDetails.put("DATA_TYPE", attributeType);
					Long attrId = updateAttributesTable(attrDetails);
					if (attrId != null) {
						attrDetails.put("attrId", attrId);
						addRMPAttributesTable(attrDetails, attrMaskList);
					}
					// attrMask is present only when an id and a mask were both stored, so sync
					// rows are added only for fully registered attributes.
					if (attrDetails.has("attrMask")) {
						ArrayList<Long> objectIds = ADSyncConfigForBackup.getAllObjectIds(objectType);
						ADSyncObjectsConfig.addCustomAttributesSyncRows(objectIds, objectType, lDAPName);
						ADSyncAttributesConfig.addSyncConfigRows(objectIds, lDAPName);
					}
				}
			}
			if (!attrMaskList.isEmpty()) {
				addAttrToBackupSettings(attrMaskList, objectType);
			}
		} catch (Exception e) {
			LogWriter.general.severe("AttributeHandler.addAttributesToTables " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Reports the name as unique only when no row has this name and object type. On a query error
	 * it returns false, so the attribute is skipped rather than added twice.
	 */
	private static boolean isUniqueLdapName(String ldapName, int objectType) throws Exception {
		try {
			SelectQuery customAttributeId = new SelectQueryImpl(Table.getTable("ADSIAMADAttributes"));
			customAttributeId.addSelectColumn(Column.getColumn("ADSIAMADAttributes", "ATTRIB_ID"));
			Criteria objectTypeCriteria = new Criteria(Column.getColumn("ADSIAMADAttributes", "OBJECT_TYPE"),
					objectType, QueryConstants.EQUAL);
			Criteria nameCriteria = null;
			nameCriteria = new Criteria(Column.getColumn("ADSIAMADAttributes", "ATTRIB_NAME"), ldapName,
					QueryConstants.EQUAL, false);
			customAttributeId.setCriteria(objectTypeCriteria.and(nameCriteria));
			DataObject obj = CommonUtil.getPersistence().get(customAttributeId);
			Iterator iterator = obj.getRows("ADSIAMADAttributes");
			if (iterator.hasNext()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			LogWriter.general.severe("AttributeHandler checkLdapName : " + e);
			e.printStackTrace();
			return false;
		}
	}

	public static void addAttrToBackupSettings(ArrayList<Integer> attrMaskList, int objectType) {
		try {
			if (attrMaskList != null) {
				Criteria criteria = new Criteria(
						Column.getColumn("RMPBackupSettings", "OBJECT_TYPES"),
						Long.valueOf(0L),
						5);
				DataObject dobj = CommonUtil.getPersistence().get("RMPBackupSettings", criteria);
				Row settingsRow = dobj.getFirstRow("RMPBackupSettings");
				String data = (String) settingsRow.get("ATTRIBUTES");
				// ATTRIBUTES holds a bracketed, comma-separated list such as "[1, 0, 4]". Brackets
				// are removed and each entry is parsed into the array by position. Entries that
				// fail to parse, including an empty string, stay 0.
				String[] list = data.replaceAll("\\[", "").replaceAll("\\]", "").split(",");
				// A fixed 2560-slot array holds up to 8 mask bits per slot, so a mask index
				// divided by 8 must be below 2560.
				int attributes[] = new int[2560];
				for (int i = 0; i < list.length; i++) {
					try {
						attributes[i] = Integer.parseInt(list[i].trim());
					} catch (NumberFormatException e) {
					}
				}
				for (Integer attrMask : attrMaskList) {
					// Each mask is a bit position. Example: mask 19 gives byte 2 and bit 3, so
					// attributes[2] |= 8.
					int iBit = attrMask % 8;
					int nBit = attrMask / 8;
					attributes[nBit] |= (1 << iBit);
				}
				// The whole 2560-slot array is written back in Arrays.toString form, which
				// replaces the stored list in full.
				settingsRow.set("ATTRIBUTES", Arrays.toString(attributes));
				dobj.updateRow(settingsRow);
				CommonUtil.getPersistence().update(dobj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
