package com.calvodex.rmp.office365.explorer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters of one mailbox explorer search, read from the request JSON: which backup point
 * and mailboxes, which folder or item type, the advanced search filter, the page and sort, and
 * the item selection of a restore. SearchObject runs the search these fields describe.
 */
public class SearchFilter {

	public long backupId;
	public long backupIdentifier;
	public ArrayList<Long> mailboxes;
	public String folderType;
	public String parentId;
	public boolean forRestore;
	public boolean advancedSearch;
	public JSONArray filter;
	public JSONArray includeFields;
	public ArrayList<String> selectedItems;
	public ArrayList<String> unselectedItems;
	public boolean includeOnlyChangesAtBackupPoint;
	public boolean isReindexingRequired;
	public Integer from;
	public int size;
	public String sortField;
	public boolean isAscending;
	public boolean needSum;
	public String sumField;

	public SearchFilter(JSONObject params) throws JSONException {
		backupId = params.getLong("backupId");
		backupIdentifier = params.getLong("backupIdentifier");

		// One mailbox when mailboxId is given, the listed ones for "mailboxes", else every
		// mailbox of the backup point.
		mailboxes = new ArrayList<Long>();
		if (params.has("mailboxId")) {
			mailboxes.add(params.getLong("mailboxId"));
		} else {
			JSONArray ids = params.has("mailboxes") ? params.getJSONArray("mailboxes") : O365ExplorerServer.getMailboxes(backupId, backupIdentifier, true);
			for (int i = 0; i < ids.length(); i++) {
				mailboxes.add(ids.getLong(i));
			}
		}

		String type = params.optString("folderType", "");
		boolean knownType = MailboxExplorerConstants.knownFolderTypes.contains(type);
		// Item types that have no field set of their own use the "Unknown" one.
		folderType = knownType ? type : "Unknown";
		parentId = params.has("parentId") && !params.isNull("parentId") ? params.get("parentId").toString() : null;
		forRestore = params.optBoolean("forRestore", false);
		advancedSearch = params.optBoolean("advancedSearch", false);
		filter = params.optJSONArray("filter");
		includeFields = params.optJSONArray("includeFields");
		selectedItems = toStringList(params.optJSONArray("selectedItems"));
		unselectedItems = toStringList(params.optJSONArray("unselectedItems"));
		includeOnlyChangesAtBackupPoint = params.optBoolean("includeOnlyChangesAtBackupPoint", false);
		isReindexingRequired = params.optBoolean("isReindexingRequired", false);

		// Page pageNo of the given size; without pageNo the search keeps Elasticsearch's default
		// window.
		size = params.has("size") ? params.getInt("size") : 10;
		from = params.has("pageNo") ? params.getInt("pageNo") * size : null;

		if (params.has("sortField")) {
			sortField = params.getString("sortField");
			isAscending = params.optBoolean("isAscending", true);
		} else if (knownType) {
			JSONObject fieldDetails = MailboxExplorerConstants.fieldDetails.getJSONObject(folderType);
			sortField = fieldDetails.getString("sortField");
			isAscending = fieldDetails.getBoolean("isAscending");
		}

		needSum = params.optBoolean("needSum", false);
		sumField = params.optString("sumField", null);
	}

	private static ArrayList<String> toStringList(JSONArray array) throws JSONException {
		if (array == null) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.get(i).toString());
		}
		return list;
	}
}
