/*
 * Serves the value comparison for one backup version of a directory object. doGet parses the JSON
 * "req" parameter and uses getChangeMask to pick, from the client-sent "versions" list, the
 * attribute id array that belongs to the requested backup id and change id. getSimpleChanges then
 * loads that stored backup entity through Search and, for each id in the mask, reads its
 * "o"-prefixed (old) and "b"-prefixed (backup) values, rewriting SID-range and primary group
 * values into display form in place. getCurrentValues can add the object's live values from its
 * current row. The positions in the returned array depend on needOldValue, so the caller must know
 * that flag to read the reply.
 */
package com.calvodex.rmp.restore;

import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.ad.backup.BackupRetriever;
import com.calvodex.rmp.ad.gpo.manager.GpoPreferenceHandler;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.ad.rangedattributes.PrimaryGroupManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.dataobjects.LdapAttribute;
import com.calvodex.rmp.util.LdapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet implementation class GetChangesByBackup
 */
public class GetChangesByBackup extends HttpServlet {

	/**
	 * Reads one JSON parameter "req". The reply is an array of old values (only when
	 * needOldValue), then backup values, then current values. Any failure is logged and the client
	 * gets an error status.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			// The JSONObject constructor throws when "req" is missing or is not JSON text, and the
			// catch below turns that into a 500 status.
			JSONObject reqParams = new JSONObject(req.getParameter("req"));
			Long domainId = reqParams.getLong("d");
			String objectId = reqParams.get("uid").toString();
			String backupId = reqParams.get("bid").toString();
			String changeId = reqParams.get("cid").toString();
			Boolean isRecentFetch = reqParams.getBoolean("recentFetch");
			Integer objectType = reqParams.getInt("objectType");
			Integer changeType = reqParams.getInt("changeType");
			boolean needOldValue = reqParams.getBoolean("needOldValue");
			// The "bid" and "cid" fields were read as strings above for loading the entity; here
			// they are read again as longs to match entries in "versions", so both must also parse
			// as numbers.
			JSONArray changeMask = getChangeMask(reqParams.getJSONArray("versions"), reqParams.getLong("bid"), reqParams.getLong("cid"));
			// When no version matches, changeMask is null, getSimpleChanges fails inside its own
			// try and returns null, and the write below throws, so the client gets the 500 status.
			JSONArray result = getSimpleChanges(domainId, objectId, backupId, changeId, isRecentFetch, objectType, changeType, needOldValue, changeMask);
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().write(result.toString());
		} catch (Exception e) {
			LogWriter.general.log(Level.SEVERE, "restore.GetChangesForComparison {0}", e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Each versions entry is read as a triple [backupId, changeId, attributeIdArray], and the
	 * third element of the first entry whose first two match is returned. For example,
	 * [[5,2,[10,11]],[5,3,[12]]] with bid 5 and cid 3 gives [12]. It returns null when nothing
	 * matches or when an entry is malformed.
	 */
	public JSONArray getChangeMask(JSONArray versions, long bid, long cid) {
		try {
			for (int i = 0; i < versions.length(); i++) {
				JSONArray version = versions.getJSONArray(i);
				if (version.getLong(0) == bid && version.getLong(1) == cid) {
					return version.getJSONArray(2);
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns [oldValues, backupValues, currentValues] when needOldValue is true, and
	 * [backupValues, currentValues] otherwise. The first arrays are index-aligned with changeMask,
	 * and any exception yields null.
	 */
	public static JSONArray getSimpleChanges(Long domainId, String objectId, String backupId, String changeId, Boolean recentFetch, Integer objectType, Integer changeType, boolean needOldValue, JSONArray changeMask) {
		try {
			JSONArray backupValues = new JSONArray();
			JSONObject currentValues = new JSONObject();
			JSONArray result = new JSONArray();
			JSONObject changeData = new JSONObject();
			ArrayList attrList = new ArrayList();

			// Values in backupData are keyed by a prefix plus the attribute id, such as "o10" and
			// "b10". A missing backupData leaves an empty object, so every slot becomes null.
			JSONObject data = Search.getBackupEntity(domainId, backupId, changeId, true);
			if (data.has("backupData")) {
				changeData = data.getJSONObject("backupData");
			}
			if (data.has("attrList")) {
				attrList = new ArrayList(data.getJSONArray("attrList").toList());
			}

			if (needOldValue) {
				JSONArray oldValues = new JSONArray();
				// The mask is walked in order, so the old and backup arrays stay aligned with it.
				// For mask [10,11] where only o10, b10 and b11 exist, old becomes [v, null] and
				// backup becomes [v, v].
				for (int i = 0; i < changeMask.length(); i++) {
					// The cast needs the mask elements to have been parsed as integers; any other
					// element type throws, and the whole call returns null.
					Integer attribId = (Integer) changeMask.get(i);
					String oldKey = "o" + attribId;
					if (changeData.has(oldKey)) {
						// attributes in this range hold SIDs that are resolved for display
						if ((attribId >= 4208) && (attribId <= 4401)) {
							// updateSIDPrivelegeRights rewrites the entry inside changeData, so
							// the get below reads the converted value.
							GpoUtil.updateSIDPrivelegeRights(changeData, oldKey, domainId);
						} else if ((attribId == LdapAttribute.primaryGroup.ldapAttributeId)) {
							// The stored value is looked up as a RID. When a DN is found, it is
							// replaced by its common name; otherwise the raw stored value stays.
							JSONObject objectDetail = PrimaryGroupManager.getObjectDetailByRid(domainId.toString(), changeData.get(oldKey).toString());
							if ((objectDetail != null) && (objectDetail.has("OBJECT_DN"))) {
								changeData.put(oldKey, LdapUtil.getCommonName(objectDetail.get("OBJECT_DN").toString()));
							}
						}
						oldValues.put(changeData.get(oldKey));
					} else {
						// The cast selects the put(Object) overload, which keeps a slot for the
						// missing attribute so the arrays do not shift.
						oldValues.put((JSONObject) null);
					}
					String newKey = "b" + attribId;
					if (changeData.has(newKey)) {
						if ((attribId >= 4208) && (attribId <= 4401)) {
							GpoUtil.updateSIDPrivelegeRights(changeData, newKey, domainId);
						} else if ((attribId == LdapAttribute.primaryGroup.ldapAttributeId)) {
							JSONObject objectDetail = PrimaryGroupManager.getObjectDetailByRid(domainId.toString(), changeData.get(newKey).toString());
							if ((objectDetail != null) && (objectDetail.has("OBJECT_DN"))) {
								changeData.put(newKey, LdapUtil.getCommonName(objectDetail.get("OBJECT_DN").toString()));
							}
						} else if ((attribId >= 4402 && attribId <= 4459) || (attribId >= 5107 && attribId <= 5141)) {
							changeData.put(newKey, changeData.get(newKey));
						}
						backupValues.put(changeData.get(newKey));
					} else {
						backupValues.put((JSONObject) null);
					}
				}
				// Old values go first, so with needOldValue the backup values are at index 1 and
				// the current values are at index 2.
				result.put(oldValues);
			} else {
				// This path does the same backup-value handling as above, but without collecting
				// old values.
				for (int i = 0; i < changeMask.length(); i++) {
					Integer attribId = (Integer) changeMask.get(i);
					String newKey = "b" + attribId;
					if (changeData.has(newKey)) {
						if ((attribId >= 4208) && (attribId <= 4401)) {
							GpoUtil.updateSIDPrivelegeRights(changeData, newKey, domainId);

						} else if ((attribId == LdapAttribute.primaryGroup.ldapAttributeId)) {
							JSONObject objectDetail = PrimaryGroupManager.getObjectDetailByRid(domainId.toString(), changeData.get(newKey).toString());
							if ((objectDetail != null) && (objectDetail.has("OBJECT_DN"))) {
								changeData.put(newKey, LdapUtil.getCommonName(objectDetail.get("OBJECT_DN").toString()));
							}
						} else if ((attribId >= 4402 && attribId <= 4459) || (attribId >= 5107 && attribId <= 5141)) {
							changeData.put(newKey, changeData.get(newKey));
						}

						backupValues.put(changeData.get(newKey));
					} else {
						backupValues.put((JSONObject) null);
					}
				}
			}
			// When recentFetch is false, the empty object is still appended, so the last slot is
			// always present.
			if (recentFetch) {
				// The current row is read with the same "b" prefix as the backup data.
				currentValues = getCurrentValues(domainId, objectId, "b", attrList);
			}
			result.put(backupValues);
			result.put(currentValues);
			return result;
		} catch (Exception e) {
			LogWriter.general.severe("restore.GetChangesForComparison  " + e);
			// A null return makes doGet's result.toString() throw, which ends in the 500 status.
			return null;
		}
	}

	/**
	 * Loads the object's current row, merges its CHANGE_DATA and LINKS_DATA, and walks every set
	 * bit of its CHANGE_MASK. It returns a map from the plain attribute id string to the display
	 * value for each key (prefix plus id) that is present, or null on any exception.
	 */
	public static JSONObject getCurrentValues(Long domainId, String objectId, String key, ArrayList attrList) {
		try {
			JSONObject currentValues = new JSONObject();
			RowHelper row = BackupRetriever.getCurrentEntity(domainId, objectId);
			JSONObject changeData = JSONObjectUtil.merge(row.getJSONObject("CHANGE_DATA"), row.getJSONObject("LINKS_DATA"));
			BitSet changeMask = row.getBitSet("CHANGE_MASK");
			// Values are collected unless the merged data flags the object as deleted under "del";
			// with key "o" they are collected either way.
			if (!((Boolean) JSONObjectUtil.getValue(changeData, "del")) || key.equals("o")) {
				// nextSetBit visits the set bits in ascending order and returns -1 after the last
				// one, which ends the loop.
				for (Integer attribId = changeMask.nextSetBit(0); attribId != -1; attribId = changeMask.nextSetBit(attribId + 1)) {
					String attrKey = key + attribId;
					if (changeData.has(attrKey)) {
						if ((attribId >= 4208) && (attribId <= 4401)) {
							GpoUtil.updateSIDPrivelegeRights(changeData, attrKey, domainId);
						} else if ((attribId == LdapAttribute.primaryGroup.ldapAttributeId)) {
							JSONObject objectDetail = PrimaryGroupManager.getObjectDetailByRid(domainId.toString(), changeData.get(attrKey).toString());
							if ((objectDetail != null) && (objectDetail.has("OBJECT_DN"))) {
								changeData.put(attrKey, LdapUtil.getCommonName(objectDetail.get("OBJECT_DN").toString()));
							}
						}
						// Output keys drop the prefix: "b42" is returned under "42".
						currentValues.put(attribId.toString(), changeData.get(attrKey));
					}
				}
			}
			return currentValues;
		} catch (Exception e) {
			LogWriter.general.severe("restore.GetChangesForComparison  " + e);
			return null;
		}
	}

	/**
	 * Works like the four-argument form, but an id with no entry in the change data falls back to
	 * the row's PREFERENCE_DATA.
	 */
	public static JSONObject getCurrentValues(Long domainId, String objectId, String key) {
		try {
			JSONObject currentValues = new JSONObject();
			RowHelper row = BackupRetriever.getCurrentEntity(domainId, objectId);
			JSONObject changeData = JSONObjectUtil.merge(row.getJSONObject("CHANGE_DATA"), row.getJSONObject("LINKS_DATA"));
			JSONObject preferenceData = new JSONObject();
			// A failure reading PREFERENCE_DATA is ignored and leaves the empty object, so the
			// loop simply has no fallback.
			try {
				if (row.getJSONObject("PREFERENCE_DATA") != null) {
					preferenceData = row.getJSONObject("PREFERENCE_DATA");
				}
			} catch (Exception e) {

			}
			BitSet changeMask = row.getBitSet("CHANGE_MASK");
			if (!((Boolean) JSONObjectUtil.getValue(changeData, "del")) || key.equals("o")) {
				for (Integer attribId = changeMask.nextSetBit(0); attribId != -1; attribId = changeMask.nextSetBit(attribId
						+ 1)) {
					String attrKey = key + attribId;
					if (changeData.has(attrKey)) {
						if ((attribId >= 4208) && (attribId <= 4401)) {
							GpoUtil.updateSIDPrivelegeRights(changeData, attrKey, domainId);
						} else if ((attribId == LdapAttribute.primaryGroup.ldapAttributeId)) {
							JSONObject objectDetail = PrimaryGroupManager.getObjectDetailByRid(domainId.toString(), changeData.get(attrKey).toString());
							if ((objectDetail != null) && (objectDetail.has("OBJECT_DN"))) {
								changeData.put(attrKey, LdapUtil.getCommonName(objectDetail.get("OBJECT_DN").toString()));
							}
						}
						currentValues.put(attribId.toString(), changeData.get(attrKey));
					} else if (preferenceData.has(attrKey)) {
						// The stored preference value is a JSON text string. It is parsed,
						// converted by preferenceXMLHandler, and written back into preferenceData
						// before being copied out.
						JSONObject preferenceXMLString = new JSONObject((String) preferenceData.get(attrKey));
						preferenceData.put(attrKey, GpoPreferenceHandler.preferenceXMLHandler(preferenceXMLString));
						currentValues.put(attribId.toString(), preferenceData.get(attrKey));
					}
				}
			}
			return currentValues;
		} catch (Exception e) {
			LogWriter.general.severe("restore.GetChangesForComparison  " + e);
			return null;
		}
	}

}
