/*
 * Creates, imports, updates and deletes custom directory attributes, keeping several tables in
 * step: the attribute definition written through ADAttributes, its mask row in
 * RMPAttributeDetails, per-object sync configuration rows, and its RMPCustomAttributes row. Adding
 * checks name uniqueness, writes the definition, reserves a mask, then writes sync rows and the
 * RMPCustomAttributes row in that order. Update and delete first look up attrId and attrMask from
 * RMPCustomAttributes by object type and LDAP name, so both depend on that row existing. Outcomes
 * are reported as integer codes under the JSON key "d", and CSV import collects one such result
 * per data line.
 */
package com.calvodex.rmp.settings.customattributes;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.iamapps.onpremise.ad.ADAttributes;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.ad.adsync.ADSyncAttributesConfig;
import com.calvodex.rmp.ad.adsync.ADSyncConfigForBackup;
import com.calvodex.rmp.ad.adsync.ADSyncObjectsConfig;
import com.calvodex.rmp.ad.adsync.SyncFilter;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.settings.AttributeHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomAttributesManager {

	/**
	 * Status codes in "d": 0 success (with attrMask), 2 LDAP name already used, 4 LDAP name free
	 * but display name used, 3 no free attribute mask, 5 backup in progress, 6 definition not
	 * written or an exception was caught.
	 */
	public static JSONObject addCustomAttribute(CustomAttributesObject customAttribute) {

		JSONObject result = new JSONObject();
		try {
			if (!CustomAttributesBackup.isCustomAttrBackingUp.isEmpty()) {// Custom attribute fetch should not start when the
																			// backup is running
				result.put("d", 5);
				return result;
			}

			// Type 1 checks the LDAP name and type 2 the display name, both only within the
			// attribute's object type; both queries run before either result is used.
			boolean isLdapNameUnique = checkUniqueAttribute(customAttribute, 1);
			boolean isDisplayNameUnique = checkUniqueAttribute(customAttribute, 2);
			if (isLdapNameUnique && isDisplayNameUnique) {
				// Returns the new attribute id from ADAttributes, or null when building or writing
				// the definition threw, which is reported as 6.
				Long attrId = updateAttributesTable(customAttribute, true);
				if (attrId != null) {
					customAttribute.attrId = attrId;
					// This assigns attrMask; if no mask is free it stays null and the branch below
					// removes the attribute row added above and returns 3.
					addRMPAttributesTable(customAttribute);
					if (customAttribute.attrMask != null) {
						// Every existing object of this type gets sync rows for the new LDAP name
						// before the RMPCustomAttributes row is added; if any of these steps
						// throws, the catch returns 6 without removing what was already written.
						ArrayList<Long> objectIds = ADSyncConfigForBackup.getAllObjectIds(customAttribute.objectType);
						ADSyncObjectsConfig.addCustomAttributesSyncRows(objectIds, customAttribute.objectType, customAttribute.ldapName);
						ADSyncAttributesConfig.addSyncConfigRows(objectIds, customAttribute.ldapName);
						addCustomAttributesTable(customAttribute);
						result.put("d", 0);
						result.put("attrMask", customAttribute.attrMask);
						return result;
					} else {
						new ADAttributes().deleteCustomAttribute(attrId);
						result.put("d", 3);
						return result;
					}					
				} else {
					LogWriter.general.severe("CustomAttributesManager addCustomAttributes :Attribute Id is null ");
					result.put("d", 6);
					return result;
				}
			} else if (isLdapNameUnique) {
				result.put("d", 4);
				return result;
			} else {
				result.put("d", 2);
				return result;
			}

		} catch (Exception e) {
			LogWriter.general.severe("CustomAttributesManager addCustomAttributes : " + e + LogWriter.getStackTrace(e));
			// JSONObject.put can throw in org.json, so this inner catch returns the result as it
			// stands, possibly without a "d" key.
			try {
				result.put("d", 6);
				return result;
			} catch (Exception ex) {
				LogWriter.general.severe("CustomAttributesManager addCustomAttributes : " + e + LogWriter.getStackTrace(ex));
				return result;
			}
		}
	}

	/**
	 * Reads the whole upload into one string via IOUtils.copy from a stream to a writer, then
	 * parses it; any failure while reading or importing yields -12.
	 */
	public static JSONObject uploadCsvFile(Part uploadedFile) throws Exception {
		JSONObject result = new JSONObject();
		try {
			String strFile = null;
			StringWriter writer = new StringWriter();
			try (InputStream content = uploadedFile.getInputStream()) {
				IOUtils.copy(content, writer);
			}
			strFile = writer.toString();
			result = importCustomAttribute(strFile);
		} catch (Exception e) {
			result.put("d", -12);
			LogWriter.general.severe("Error in uploadCsvFile" + e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Line one is a header and is skipped; every following line must look like "Display
	 * Name",ldapName,DataType,ObjectType,true|false. Each line adds one entry to resultArr with
	 * its own "d" and errObj, while the top-level "d" is 1 once the text was read through and -12
	 * if reading failed.
	 */
	public static JSONObject importCustomAttribute(String strFile) {
		JSONObject result = new JSONObject();
		JSONArray resultArr = new JSONArray();
		BufferedReader buffer = null;
		try {

			buffer = new BufferedReader(new StringReader(strFile));
			// The header line is read here and then overwritten by the loop, so its contents are
			// never checked.
			String line = buffer.readLine();
			String cvsSplitBy = ",";
			int lineNo = 0;
			while ((line = buffer.readLine()) != null) {
				JSONArray errorObj = new JSONArray();
				JSONObject singleCustom = new JSONObject();
				String[] customAttr = new String[5];
				try {
					// The line must begin with a quote, and the last quote-comma pair ends the
					// display name, so the name may itself hold commas. For "Emp,
					// Code",empCode,Integer,User,false the pair is at index 10, giving Emp, Code
					// and the remainder from index 12.
					int startIndex = line.indexOf("\"");
					int index = line.lastIndexOf("\",");
					if (index == -1 || startIndex != 0) {
						errorObj.put(-17);
						singleCustom.put("d", -100);
						singleCustom.put("errObj", errorObj);
						resultArr.put(singleCustom);
						LogWriter.general.severe("importingCustomAttributes : Display name should be in Double quotes" + lineNo);
						continue;

					}
					String dispName = line.substring(1, index);
					String remaningLine = line.substring(index + 2);

					customAttr[0] = dispName;
					// String.split drops trailing empty strings, so a missing last field or a
					// comma inside any later field leaves other than four parts and gives -18.
					String[] customAttrTemp = remaningLine.split(cvsSplitBy);
					if (customAttrTemp.length != 4) {
						errorObj.put(-18);
						singleCustom.put("d", -100);
						singleCustom.put("errObj", errorObj);
						resultArr.put(singleCustom);
						LogWriter.general.severe("importingCustomAttributes : No other data can have comma in them  " + lineNo);
						continue;
					}
					for (int i = 0; i < 4; i++) {
						customAttr[i + 1] = customAttrTemp[i];
					}

					// Unknown text maps to -1; all four checks below run, so one line can report
					// several codes (-13 object type, -9 space in LDAP name, -14 data type, -16
					// multivalued flag).
					int dataType = getDataType(customAttr[2]);
					int objType = getObjType(customAttr[3]);
					int multiVal = getMultiVal(customAttr[4]);
					// An invalid flag reads as false here, but the -16 error below keeps such a
					// line from being added.
					boolean boolMulti = (multiVal == 1);
					LogWriter.general
							.info("Updating from path importingCustomAttributes : " + lineNo + customAttr[0] + customAttr[1] + customAttr[2] + customAttr[3] + customAttr[4]);

					singleCustom.put("displayName", customAttr[0]);
					singleCustom.put("ldapName", customAttr[1]);
					singleCustom.put("dataType", customAttr[2]);
					singleCustom.put("objectType", customAttr[3]);
					singleCustom.put("isMultivalued", customAttr[4]);
					CustomAttributesObject customAttributes = new CustomAttributesObject();

					customAttributes.displayName = customAttr[0];
					customAttributes.ldapName = customAttr[1];
					customAttributes.dataType = dataType;
					customAttributes.objectType = objType;
					customAttributes.isMultivalued = boolMulti;

					// Echoes the mapped numeric object type and boolean flag next to the raw text
					// so the caller can see how each field was read.
					singleCustom.put("eqObjectType", customAttributes.objectType);
					singleCustom.put("eqIsMultivalued", customAttributes.isMultivalued);

					if (customAttributes.objectType == -1) {
						errorObj.put(-13);
						LogWriter.general.severe("importingCustomAttributes : Error ObjectType invalid  " + customAttr[3]);
					}
					// Only spaces are rejected in the LDAP name; no other characters are checked
					// here.
					if (customAttributes.ldapName.contains(" ")) {
						errorObj.put(-9);
						LogWriter.general.severe("importingCustomAttributes : Error ldapName invalid  " + customAttributes.ldapName);
					}
					if (customAttributes.dataType == -1) {
						errorObj.put(-14);
						LogWriter.general.severe("importingCustomAttributes : Error dataType invalid  " + customAttr[2]);
					}
					if (multiVal == -1) {
						errorObj.put(-16);
						LogWriter.general.severe("importingCustomAttributes : Error Multivalue invalid  " + customAttr[4]);
					}

					// Only error-free lines are added; their "d" becomes addCustomAttribute's own
					// status (0, 2, 3, 4, 5 or 6), while lines with validation errors get -100.
					if (errorObj.length() == 0) {
						JSONObject singleCustomResult = addCustomAttribute(customAttributes);
						int status = singleCustomResult.getInt("d");
						singleCustom.put("d", status);
						// addCustomAttribute signals success with 0, and only then is attrMask
						// copied into the row result.
						if (status == 0) {						
							singleCustom.put("attrMask", singleCustomResult.get("attrMask"));
						}
					} else {
						singleCustom.put("d", -100);
					}

				} catch (Exception e) {
					// Any exception while handling a line, such as a failed JSON put, records -15
					// with -100 and moves on to the next line.
					errorObj.put(-15);
					singleCustom.put("d", -100);
					LogWriter.general.severe("importingCustomAttributes : Error While Parsing the data" + e);
				}

				// The two early rejections above already added their entry and skipped ahead with
				// continue, so each line is added to resultArr exactly once.
				singleCustom.put("errObj", errorObj);
				resultArr.put(singleCustom);
			}
			result.put("resultArr", resultArr);
			result.put("d", 1);

		} catch (Exception e) {
			try {
				result.put("d", -12);
			} catch (Exception ex) {
			}
			LogWriter.general.severe("importingCustomAttributes : Error While reading File" + e + LogWriter.getStackTrace(e));
		} finally {
			if (buffer != null) {
				try {
					buffer.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;

	}

	/**
	 * Codes 3, 6, 7 and 10 are the ones updateAttributesTable maps to String, boolean, Integer and
	 * Long; names match ignoring case but not surrounding spaces.
	 */
	public static int getDataType(String strDataType) {
		if (strDataType.equalsIgnoreCase("Unicode String")) {
			return 3;
		} else if (strDataType.equalsIgnoreCase("Boolean")) {
			return 6;
		} else if (strDataType.equalsIgnoreCase("Integer")) {
			return 7;
		} else if (strDataType.equalsIgnoreCase("Large Integer")) {
			return 10;
		}
		return -1;
	}

	/**
	 * Yields 1 to 5 for User, Computer, contact, Group and Ou, ignoring case; text with
	 * surrounding spaces such as " User" falls through to -1.
	 */
	public static int getObjType(String strObjType) {
		if (strObjType.equalsIgnoreCase("User")) {
			return 1;
		} else if (strObjType.equalsIgnoreCase("Computer")) {
			return 2;
		} else if (strObjType.equalsIgnoreCase("contact")) {
			return 3;
		} else if (strObjType.equalsIgnoreCase("Group")) {
			return 4;
		} else if (strObjType.equalsIgnoreCase("Ou")) {
			return 5;
		}
		return -1;
	}

	/**
	 * Three results rather than a boolean, so that text other than true or false can be reported
	 * as -16 instead of being read as false.
	 */
	public static int getMultiVal(String strMulti) {
		if(strMulti.equalsIgnoreCase("true")){
			return 1;
		}else if(strMulti.equalsIgnoreCase("false")){
			return 0;
		}
		else return -1;
	}

	/**
	 * updateAttributesTable returns the constant 2 after a successful update and null on failure,
	 * so only 2 lets the two follow-up updates run. In RMPCustomAttributes only display name, data
	 * type and the multivalued flag are set, while object type and LDAP name serve purely to find
	 * the row.
	 */
	public static boolean updateCustomAttribute(JSONObject data) {
		try {
			CustomAttributesObject customAttribute = CustomAttributesObject.getCustomAttribute(data);
			// Fills attrId and attrMask from RMPCustomAttributes; when no row matches, both fields
			// keep whatever values the object already held.
			getCustomAttributeIds(customAttribute);
			Long returnVal = updateAttributesTable(customAttribute, false);
			if (returnVal != null && returnVal == 2) {
				updateRMPAttributesTable(customAttribute);
				updateCustomAttributesTable(customAttribute);
			} else {
				return false;
			}
		} catch (Exception e) {
			LogWriter.general.severe("CustomAttributesManager updateCustomAttributes : " + e + LogWriter.getStackTrace(e));
			return false;
		}
		return true;
	}

	/**
	 * Removes the mask row, the definition, the sync rows and finally the RMPCustomAttributes
	 * rows; an exception stops at the failing step and returns false, leaving earlier deletions
	 * done.
	 */
	public static boolean deleteCustomAttribute(JSONObject data) {
		try {
			CustomAttributesObject customAttribute = CustomAttributesObject.getCustomAttribute(data);
			getCustomAttributeIds(customAttribute); // get Attribute Id
			deleteRMPAttributesTable(customAttribute);
			ADAttributes custAttr = new ADAttributes();
			custAttr.deleteCustomAttribute(customAttribute.attrId);
			ArrayList<Long> objectIds = ADSyncConfigForBackup.getAllObjectIds(customAttribute.objectType);
			ADSyncAttributesConfig.deleteSyncConfigRow(objectIds, customAttribute.ldapName);
			// Rewrites the list in place so that each id x becomes x - CUSTOM_ATTR_OFFSET, and the
			// second delete removes sync rows keyed by those shifted ids.
			for (int i = 0; i < objectIds.size(); i++) {
				objectIds.set(i, objectIds.get(i) - SyncFilter.CUSTOM_ATTR_OFFSET);
			}
			ADSyncAttributesConfig.deleteSyncConfigRow(objectIds, customAttribute.ldapName);
			Criteria objectTypeCriteria = new Criteria(Column.getColumn("RMPCustomAttributes", "OBJECT_TYPE"), customAttribute.objectType, QueryConstants.EQUAL);
			Criteria ldapNameCriteria = new Criteria(Column.getColumn("RMPCustomAttributes", "LDAP_NAME"), customAttribute.ldapName, QueryConstants.EQUAL);
			Criteria deleteCriteria = objectTypeCriteria.and(ldapNameCriteria);
			// Deletes every RMPCustomAttributes row matching both object type and LDAP name.
			CommonUtil.getPersistence().delete(deleteCriteria);

		} catch (Exception e) {
			LogWriter.general.severe("CustomAttributesManager deleteCustomAttribute : " + e + LogWriter.getStackTrace(e));
			return false;
		}
		return true;
	}

	/**
	 * Inserts one RMPCustomAttributes row built by setRows; addCustomAttribute calls it last,
	 * after attrId and attrMask have been assigned.
	 */
	private static void addCustomAttributesTable(CustomAttributesObject customAttributesObj) throws DataAccessException {
		DataObject addrow = new WritableDataObject();
		Row newCustomAttr = customAttributesObj.setRows();
		addrow.addRow(newCustomAttr);
		CommonUtil.getPersistence().add(addrow);
	}

	private static void updateCustomAttributesTable(CustomAttributesObject customAttribute) throws DataAccessException {
		// Matches on ATTRIBUTE_ID, so attrId must already have been filled by
		// getCustomAttributeIds.
		Criteria ldapNameCriteria = new Criteria(Column.getColumn("RMPCustomAttributes", "ATTRIBUTE_ID"), customAttribute.attrId, QueryConstants.EQUAL);
		// 2. Creating Persistence and instantiating the UpdateQuery with the table name
		Persistence per = CommonUtil.getPersistence();
		UpdateQuery updateQuery = new UpdateQueryImpl("RMPCustomAttributes");

		// 3. Adding necessary update Criteria and Columns and updating them
		updateQuery.setCriteria(ldapNameCriteria);
		updateQuery.setUpdateColumn("DISPLAY_NAME", customAttribute.displayName);
		updateQuery.setUpdateColumn("DATATYPE", customAttribute.dataType);
		updateQuery.setUpdateColumn("IS_MULTIVALUED", customAttribute.isMultivalued);

		// 4. Updating and saving the table after updation
		per.update(updateQuery);
	}

	/**
	 * Stores the display name as a prefixed key with spaces turned to underscores, e.g. "Emp Code"
	 * becomes rmp.common.disp_name.Emp_Code, the same form checkUniqueAttribute searches. Returns
	 * the new id on add, 2 on update, and null whenever an exception is caught.
	 */
	private static Long updateAttributesTable(CustomAttributesObject customAttribute, boolean isNewAttribute) {
		try {
			JSONObject attrDetails = new JSONObject();
			attrDetails.put("ATTRIB_NAME", customAttribute.ldapName);
			attrDetails.put("DISPLAY_NAME", "rmp.common.disp_name." + customAttribute.displayName.replace(" ", "_"));
			attrDetails.put("OBJECT_TYPE", String.valueOf(customAttribute.objectType));
			attrDetails.put("DATA_HANDLER_TYPE", customAttribute.dataType);
			attrDetails.put("IS_CUSTOM", "true");

			if (customAttribute.isMultivalued)
				attrDetails.put("IS_MULTI_VALUED", "true");
			else
				attrDetails.put("IS_MULTI_VALUED", "false");

			// Maps the numeric data type code to a type name; any code not listed, including -1,
			// is stored as String.
			switch (customAttribute.dataType) {
				case 3:
					attrDetails.put("DATA_TYPE", "String");
					break;

				case 7:
					attrDetails.put("DATA_TYPE", "Integer");
					break;

				case 8:
					attrDetails.put("DATA_TYPE", "byte[]");
					break;

				case 10:
					attrDetails.put("DATA_TYPE", "Long");
					break;

				case 6:
					attrDetails.put("DATA_TYPE", "boolean");
					break;

				default:
					attrDetails.put("DATA_TYPE", "String");
					break;
			}

			ADAttributes custAttr = new ADAttributes();
			if (isNewAttribute)
				return custAttr.addCustomAttribute(attrDetails);
			else {
				// Update reuses the existing attribute id so the definition already stored is the
				// one changed.
				attrDetails.put("ATTRIB_ID", customAttribute.attrId);
				custAttr.updateCustomAttribute(attrDetails);
				return (long) 2;
			}

		} catch (Exception e) {
			LogWriter.general.severe("CustomAttributesManager updateAttributesTable : " + e + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Takes a mask from AttributeHandler for the object type; if none is returned, attrMask stays
	 * null, which addCustomAttribute reports as 3.
	 */
	private static void addRMPAttributesTable(CustomAttributesObject customAttribute) {
		try {
			Integer newAttrMask = AttributeHandler.getAttributeMask(customAttribute.objectType);
			if (newAttrMask == null) {
				return;
			}
			customAttribute.attrMask = newAttrMask;
			DataObject addRow = new WritableDataObject();
			Row rmpAttributes = new Row("RMPAttributeDetails");
			rmpAttributes.set("ATTR_ID", customAttribute.attrId);
			rmpAttributes.set("BACKUP_DATATYPE", customAttribute.dataType);
			rmpAttributes.set("TAB_NAME", "CustomAttributes");
			rmpAttributes.set("ATTRIB_MASK_INDEX", customAttribute.attrMask);
			addRow.addRow(rmpAttributes);
			CommonUtil.getPersistence().add(addRow);
		} catch (Exception e) {
			// The mask was assigned before the insert, so it is reset here to make a failed insert
			// look like no free mask, letting the caller delete the definition.
			customAttribute.attrMask = null;
			LogWriter.general.severe("CustomAttributesManager updateRMPAttributesTable : " + e + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Only BACKUP_DATATYPE changes; the mask index and TAB_NAME set at creation stay as they were.
	 */
	private static void updateRMPAttributesTable(CustomAttributesObject customAttribute) throws DataAccessException {
		Criteria attrIdCriteria = new Criteria(Column.getColumn("RMPAttributeDetails", "ATTR_ID"), customAttribute.attrId, QueryConstants.EQUAL);
		Persistence per = CommonUtil.getPersistence();
		UpdateQuery updateQuery = new UpdateQueryImpl("RMPAttributeDetails");

		updateQuery.setCriteria(attrIdCriteria);
		updateQuery.setUpdateColumn("BACKUP_DATATYPE", customAttribute.dataType);
		per.update(updateQuery);
	}

	// delete row from RMPAttributesDetailsTable
	private static void deleteRMPAttributesTable(CustomAttributesObject customAttribute) throws DataAccessException {
		Persistence per = CommonUtil.getPersistence();
		DataObject delrow = new WritableDataObject();
		// The delete matches on ATTR_ID, as the add and update in this class do for the same
		// table.
		Criteria criteria = new Criteria(Column.getColumn("RMPAttributeDetails", "ATTR_ID"), customAttribute.attrId, QueryConstants.EQUAL);
		delrow.deleteRows("RMPAttributeDetails", criteria);
		per.update(delrow);
	}

	// to check if the attribute name is unique
	private static boolean checkUniqueAttribute(CustomAttributesObject customAttribute, int type) throws Exception {
		try {
			SelectQuery customAttributeId = new SelectQueryImpl(Table.getTable("ADSIAMADAttributes"));
			customAttributeId.addSelectColumn(Column.getColumn("ADSIAMADAttributes", "ATTRIB_ID"));
			Criteria objectTypeCriteria = new Criteria(Column.getColumn("ADSIAMADAttributes", "OBJECT_TYPE"), customAttribute.objectType, QueryConstants.EQUAL);
			Criteria nameCriteria = null;
			if (type == 1)
				nameCriteria = new Criteria(Column.getColumn("ADSIAMADAttributes", "ATTRIB_NAME"), customAttribute.ldapName, QueryConstants.EQUAL, false);
			else if (type == 2) {
				// "Emp Code" is compared as rmp.adAttr.Emp_Code or rmp.common.disp_name.Emp_Code.
				String str = customAttribute.displayName.replaceAll(" ", "_");
				nameCriteria = new Criteria(Column.getColumn("ADSIAMADAttributes", "DISPLAY_NAME"), "rmp.adAttr." + str, QueryConstants.EQUAL, false);
				nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("ADSIAMADAttributes", "DISPLAY_NAME"), "rmp.common.disp_name." + str, QueryConstants.EQUAL, false));
			}
			customAttributeId.setCriteria(objectTypeCriteria.and(nameCriteria));

			DataObject obj = CommonUtil.getPersistence().get(customAttributeId);
			Iterator iterator = obj.getRows("ADSIAMADAttributes");
			if (iterator.hasNext()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			LogWriter.general.severe("CustomAttributesManager getCustomAttributeIds : " + e + LogWriter.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Collects every mask already used by RMPCustomAttributes rows of this object type, then
	 * returns the first unused value from the mask of customAttributeStart up to, but not
	 * including, the mask of 2048. Returns null when every value in that range is taken or the
	 * query fails.
	 */
	public static Integer getCustomAttributeMask(int objectType) {
		try {
			SelectQuery lastCustomAttribute = new SelectQueryImpl(Table.getTable("RMPCustomAttributes"));
			lastCustomAttribute.addSelectColumn(Column.getColumn("RMPCustomAttributes", "ATTRIBUTE_MASK"));
			lastCustomAttribute.addSelectColumn(Column.getColumn("RMPCustomAttributes", "UNIQUE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("RMPCustomAttributes", "OBJECT_TYPE"), objectType, QueryConstants.EQUAL);
			lastCustomAttribute.setCriteria(criteria);
			ArrayList<Integer> attrMasks = new ArrayList<Integer>();
			DataObject obj = CommonUtil.getPersistence().get(lastCustomAttribute);
			Iterator iterator = obj.getRows("RMPCustomAttributes");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Integer attMask = (Integer) row.get("ATTRIBUTE_MASK");
				attrMasks.add(attMask);
			}
			Integer maxValue = ObjectType.getAttrMask(objectType, 2048);
			Integer startValue = ObjectType.getAttrMask(objectType, LdapAttribute.customAttributeStart.ldapAttributeId);
			// Linear scan: if the start value S and S+1 are both in use, S+2 is returned.
			while (startValue < maxValue) {
				if (!attrMasks.contains(startValue)) {
					return startValue;
				}
				startValue++;
			}
			return null;
		} catch (Exception e) {
			LogWriter.general.severe("CustomAttributesManager getCustomAttributeMask : " + e + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Copies ATTRIBUTE_ID and ATTRIBUTE_MASK from the first row matching object type and LDAP
	 * name; on no match or on an error, which is only logged, both fields keep their prior values.
	 */
	private static void getCustomAttributeIds(CustomAttributesObject customAttribute) {
		try {
			SelectQuery customAttributeId = new SelectQueryImpl(Table.getTable("RMPCustomAttributes"));
			customAttributeId.addSelectColumn(Column.getColumn("RMPCustomAttributes", "UNIQUE_ID"));
			customAttributeId.addSelectColumn(Column.getColumn("RMPCustomAttributes", "ATTRIBUTE_ID"));
			customAttributeId.addSelectColumn(Column.getColumn("RMPCustomAttributes", "ATTRIBUTE_MASK"));
			Criteria objectTypeCriteria = new Criteria(Column.getColumn("RMPCustomAttributes", "OBJECT_TYPE"), customAttribute.objectType, QueryConstants.EQUAL);
			Criteria ldapNameCriteria = new Criteria(Column.getColumn("RMPCustomAttributes", "LDAP_NAME"), customAttribute.ldapName, QueryConstants.EQUAL);
			customAttributeId.setCriteria(objectTypeCriteria.and(ldapNameCriteria));

			DataObject obj = CommonUtil.getPersistence().get(customAttributeId);
			Iterator iterator = obj.getRows("RMPCustomAttributes");
			if (iterator.hasNext()) {
				Row backupRow = (Row) iterator.next();
				customAttribute.attrId = (Long) backupRow.get("ATTRIBUTE_ID");
				customAttribute.attrMask = (Integer) backupRow.get("ATTRIBUTE_MASK");
			}
		} catch (Exception e) {
			LogWriter.general.severe("CustomAttributesManager getCustomAttributeIds : " + e + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Adds the LDAP name of every RMPCustomAttributes row, across all object types, to the
	 * caller's set, so a name used by several types appears once; on failure the set keeps
	 * whatever was added before the error.
	 */
	public static void getCustomAttributesForSync(HashSet<String> syncAttrRows) {
		try {
			SelectQuery lastCustomAttribute = new SelectQueryImpl(Table.getTable("RMPCustomAttributes"));
			lastCustomAttribute.addSelectColumn(Column.getColumn("RMPCustomAttributes", "UNIQUE_ID"));
			lastCustomAttribute.addSelectColumn(Column.getColumn("RMPCustomAttributes", "LDAP_NAME"));
			DataObject dataObject = CommonUtil.getPersistence().get(lastCustomAttribute);
			Iterator iterator = dataObject.getRows("RMPCustomAttributes");
			while (iterator.hasNext()) {
				Row customAttr = (Row) iterator.next();
				String ldapName = (String) customAttr.get("LDAP_NAME");
				syncAttrRows.add(ldapName);
			}
		} catch (Exception e) {
			LogWriter.general.severe("CustomAttributesManager getCustomAttributesForSync : " + e + LogWriter.getStackTrace(e));
		}
	}

}
