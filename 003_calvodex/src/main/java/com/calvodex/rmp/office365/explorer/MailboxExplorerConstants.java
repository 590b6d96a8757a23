package com.calvodex.rmp.office365.explorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Field sets of the mailbox explorer: which item fields each folder type shows, how each field is
 * searched, and which fields hold dates. The field names are those of the item documents that the
 * backup writes to the o365mailbox_* indices.
 */
public class MailboxExplorerConstants {

	/** Folder types that have their own field set; any other type uses "Unknown". */
	public static final List<String> knownFolderTypes = new ArrayList<String>(Arrays.asList("Mail", "Calendar", "Contacts", "Tasks", "Notes", "Journal", "Unknown"));

	/** Folder types whose items carry an Importance flag. */
	public static final List<String> foldersWithImportance = new ArrayList<String>(Arrays.asList("Mail", "Calendar", "Tasks", "Unknown"));

	/** Fields stored as dd-MM-yyyy HH:mm:ss by the backup and indexed as epoch milliseconds. */
	public static final List<String> dateTimeFields = new ArrayList<String>(Arrays.asList("DateTimeReceived", "DateTimeSent", "DateTimeCreated", "LastModifiedTime", "Start", "End", "DueDate", "StartDate", "CompleteDate"));

	/** Fields every folder type shows, ahead of its own fields. */
	public static final JSONArray commonUIFields = new JSONArray(Arrays.asList("Subject", "HasAttachments", "AttachmentList", "ITEM_SIZE", "index", "originalId"));

	/** Fields read back from the data index for a restore. */
	public static final List<String> restoreDataFields = new ArrayList<String>(Arrays.asList("ITEM_ID", "ITEM_TYPE", "PARENT_FOLDER_ID", "FOLDER_UNIQUE_ID", "PARENT_FOLDER_NAME", "BACKUP_IDENTIFIER", "ITEM_SIZE", "FilePath", "AttachmentIndex", "EmbeddedLevels"));

	/** Per folder type: the fields shown (UIFields) and the default sort. */
	public static final JSONObject fieldDetails = new JSONObject();

	/** Search type of each field, as the advanced search filter handles it. */
	public static final JSONObject fieldsSearchType = new JSONObject();

	static {
		putFolder("Mail", "DateTimeReceived", false, "From", "ToRecipients", "CcRecipients", "DateTimeReceived", "DateTimeSent");
		putFolder("Calendar", "Start", false, "Organizer", "Location", "Start", "End", "Duration");
		putFolder("Contacts", "DisplayName", true, "DisplayName", "CompanyName", "EmailAddress", "BusinessPhone", "MobilePhone");
		putFolder("Tasks", "DueDate", false, "Status", "PercentComplete", "StartDate", "DueDate", "CompleteDate", "Priority");
		putFolder("Notes", "LastModifiedTime", false, "DateTimeCreated", "LastModifiedTime");
		putFolder("Journal", "Start", false, "Start", "End", "Duration");
		putFolder("Unknown", "DateTimeCreated", false, "From", "DateTimeCreated", "LastModifiedTime");

		for (String field : new String[] { "From", "ToRecipients", "CcRecipients", "Organizer", "EmailAddress", "Location", "DisplayName", "CompanyName" }) {
			fieldsSearchType.put(field, "textWithKeyword");
		}
		for (String field : new String[] { "BusinessPhone", "MobilePhone", "Status", "ITEM_TYPE" }) {
			fieldsSearchType.put(field, "keyword");
		}
		fieldsSearchType.put("Subject", "text");
		fieldsSearchType.put("Body", "text");
		fieldsSearchType.put("Importance", "importance");
		fieldsSearchType.put("Priority", "priority");
		fieldsSearchType.put("Sensitivity", "sensitivity");
		fieldsSearchType.put("TaskStatus", "taskStatus");
		fieldsSearchType.put("PercentComplete", "percent");
		fieldsSearchType.put("ITEM_SIZE", "percent");
		fieldsSearchType.put("Duration", "percent");
		for (String field : dateTimeFields) {
			fieldsSearchType.put(field, "date");
		}
	}

	private static void putFolder(String folderType, String sortField, boolean isAscending, String... uiFields) {
		fieldDetails.put(folderType, new JSONObject().put("UIFields", new JSONArray(Arrays.asList(uiFields))).put("sortField", sortField).put("isAscending", isAscending));
	}
}
