/*
 * Manages stored notification mail templates: listing them as a paged, sortable, searchable table,
 * reading, saving, copying, deleting and sharing single templates, and linking templates to the
 * records of each module. Listing runs getTemplates, then optionally customizeColumns, then
 * getTableData, which uses getRequiredColumnDetails to fix the column set and sort, then
 * getTableQuery and getSearchCriteria to build the query. Sending code calls
 * getConfiguredTemplates or getMailProperties to turn template rows into mail property objects,
 * with admin, technician and caller-supplied macros filled in. The static fields tableSetterId and
 * defaultTemplateId are resolved once at class load and read by almost every method. The default
 * template keeps resource keys in its text columns and is resolved through the resource bundle
 * whenever it is shown.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.security.SecurityHandler;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so all callers share the two cached ids set in the static block. Most
 * public methods catch their own exceptions, log them and return whatever they had built so far
 * (often an empty JSON object or array), so callers see empty results rather than exceptions.
 */
public class NotificationTemplateHandler extends NotificationTemplatesConstants {

	/**
	 * Id of the NOTIFICATION_TEMPLATES table configuration used to load and save each user's
	 * column layout; it stays null if the static block fails.
	 */
	private static Long tableSetterId = null;
	private static Logger logger = Logger.getLogger("O365Logger");
	private static ArrayList<String> previewColumns = null;
	/**
	 * Cached TEMPLATE_ID of the built-in default template. It is compared against request ids to
	 * block editing, copying, sharing and deleting, and to decide when stored text must be
	 * translated through the resource bundle.
	 */
	private static Long defaultTemplateId = null;

	/**
	 * Directory under the install location that is handed to the mail layer as DIRECTORY_PATH,
	 * together with the FILE attachment type, for every prepared template.
	 */
	private static final String DEFAULT_FILE_STORAGE_LOCATION = ProductHandler.INSTALL_LOCATION + ProductHandler.getRelativeWebappDirectory() + "NotificationTemplates";

	static {
		// Runs once when the class is loaded. If either lookup throws, the rest of this block is
		// skipped, and the remaining fields keep whatever value they had reached, so
		// defaultTemplateId can stay null for the life of the class.
		try {
			tableSetterId = TableSetterHandler.getTableIDFromName("NOTIFICATION_TEMPLATES");
			defaultTemplateId = getDefaultTemplateId();

			previewColumns = new ArrayList<String>();
			previewColumns.add("TEMPLATE_ID");
			previewColumns.add("TEMPLATE_NAME");
			previewColumns.add("MAIL_TO");
			previewColumns.add("MAIl_CC");
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while fetching table Setter Id ", exp);
		}
	}

	/**
	 * Finds the default template by its stored TEMPLATE_NAME, which is the resource key itself and
	 * not a translated name. It returns null when no such row exists or when the lookup throws.
	 */
	public static Long getDefaultTemplateId() {
		Long defaultTemplateId = null;
		try {
			DataObject dObj = CommonUtil.getPersistenceLite().get("O365NotificationTemplates", new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_NAME"), "o365.admin.notify_temp.default_temp_name", 0));
			if (!dObj.isEmpty()) {
				defaultTemplateId = (Long) dObj.getFirstRow("O365NotificationTemplates").get("TEMPLATE_ID");
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while fetching default notification template Id ", exp);
		}
		return defaultTemplateId;
	}

	/**
	 * Saves column changes before fetching the data, so the fetched page already reflects the new
	 * layout. A save happens only when CUSTOMIZE_COLUMNS carries a true flag or SORT_COLUMNS is
	 * non-empty, and never for preview requests; preview columns are fixed, so there is nothing to
	 * persist.
	 */
	public static JSONObject getTemplates(JSONObject details) {
		JSONObject templates = new JSONObject();
		try {
			if ((details.has("CUSTOMIZE_COLUMNS") && details.getJSONObject("CUSTOMIZE_COLUMNS").getBoolean("CUSTOMIZE_COLUMNS") || details.has("SORT_COLUMNS") && details.getJSONArray("SORT_COLUMNS").length() > 0) && !details.optBoolean("IS_PREVIEW")) {
				customizeColumns(details);
			}
			templates = getTableData(details);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while fetching mail templates ", exp);
		}
		return templates;
	}

	/**
	 * Returns every column of one template as a flat JSON object. VIEW_ONLY is added when the
	 * requesting user did not create the template. An eSTATUS message is returned when the id no
	 * longer exists.
	 */
	public static JSONObject getTemplate(Long templateId) {
		JSONObject template = new JSONObject();
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
			DataObject obj = CommonUtil.getPersistenceLite().get("O365NotificationTemplates", new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"), templateId, 0));
			if (!obj.isEmpty()) {
				Row row = obj.getFirstRow("O365NotificationTemplates");
				List columns = row.getColumns();
				Iterator itr = columns.iterator();
				while (itr.hasNext()) {
					String columnName = (String) itr.next();
					Object columnValue = row.get(columnName);
					// The default template stores resource keys in these four columns, so the keys
					// are translated here; other templates return their stored text unchanged.
					if (templateId.equals(defaultTemplateId) && (columnName.equals("MAIL_SUBJECT") || columnName.equals("MAIL_CONTENT") || columnName.equals("TEMPLATE_DESC") || columnName.equals("TEMPLATE_NAME"))) {
						columnValue = rb.getString((String) columnValue);
					}
					if (columnName.equals("CREATED_BY") && !userId.equals(columnValue)) {
						template.put("VIEW_ONLY", true);
					}
					if (columnName.equals("MAIL_EDITOR_MODE")) {
						// Stored mode 1 or a missing value maps to "richtext", and any other value
						// maps to "plaintext". saveTemplate performs the reverse mapping, writing
						// 1 or 2.
						columnValue = (columnValue == null ? "richtext" : (columnValue.equals(1) ? "richtext" : "plaintext"));
					}
					template.put(columnName, columnValue);
				}
			} else {
				template.put("eSTATUS", rb.getString("o365.admin.notify_temp.template_deleted"));
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while fetching mail templates ", exp);
		}
		return template;
	}

	/**
	 * Merges the requested column changes into the user's column list and persists it for
	 * tableSetterId. The base list is COLUMNS from the request when present; otherwise it is the
	 * user's saved configuration.
	 */
	public static void customizeColumns(JSONObject details) {
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONArray columns = details.has("COLUMNS") ? details.getJSONArray("COLUMNS") : TableSetterHandler.getUserColumnDetailsForTableId(tableSetterId, userId, false);
			if (details.has("CUSTOMIZE_COLUMNS") || details.has("SORT_COLUMNS")) {
				JSONArray columnsToCustmize = details.has("CUSTOMIZE_COLUMNS") ? details.getJSONObject("CUSTOMIZE_COLUMNS").getJSONArray("COLUMN_DETAILS") : null;
				JSONArray columnsToSort = details.has("SORT_COLUMNS") ? details.getJSONArray("SORT_COLUMNS") : null;
				for (int index = 0; index < columns.length(); index++) {
					JSONObject column = columns.getJSONObject(index);
					// Each entry in both request arrays is matched to a column through COLUMN_ID.
					// Every key in a matching entry overwrites the same key on the column.
					JSONObject columnProperty = columnsToCustmize == null ? null : JSONUtil.getJSONObject(columnsToCustmize, "COLUMN_ID", column.get("COLUMN_ID"));
					JSONObject sortProperty = columnsToSort == null ? null : JSONUtil.getJSONObject(columnsToSort, "COLUMN_ID", column.get("COLUMN_ID"));
					if (columnProperty != null) {
						Iterator keys = columnProperty.keys();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							column.put(key, columnProperty.get(key));
						}
					}
					if (sortProperty != null) {
						Iterator keys = sortProperty.keys();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							column.put(key, sortProperty.get(key));
						}
					} else {
						// When a sort list is given, columns missing from it have SORT_ASC and
						// SORT_TYPE set to null. Putting null into an org.json object removes the
						// key, so only the listed columns keep any sort setting after the save.
						if (columnsToSort != null) {
							column.put("SORT_ASC", (Object) null);
							column.put("SORT_TYPE", (Object) null);
						}
					}
				}
			}
			TableSetterHandler.modifyColumnProperties(columns, true);
			TableSetterHandler.saveColumnConfigurationForUser(userId, tableSetterId, columns);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while customizing table columns ", exp);
		}
	}

	/**
	 * Inserts a new template, or updates an existing one when TEMPLATE_ID is present. Every key of
	 * the input JSON is copied onto the row as a column of the same name. The returned object
	 * carries either sSTATUS or eSTATUS, and an audit entry is written only on success.
	 */
	public static JSONObject saveTemplate(JSONObject template) {
		JSONObject status = new JSONObject();
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
			if (template.has("TEMPLATE_ID") && template.getLong("TEMPLATE_ID") == defaultTemplateId) {
				status.put("eSTATUS", rb.getString("o365.admin.notify_temp.default_template_restricted"));
				return status;
			}
			Boolean isUpdate = template.has("TEMPLATE_ID");
			// The name clash check uses TEMPLATE_NAME alone for an insert. For an update it also
			// adds a criterion on the template's own TEMPLATE_ID, so that saving under an
			// unchanged name is treated apart from a clash with another template.
			Criteria duplicateCriteria = new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_NAME"), template.get("TEMPLATE_NAME"), 0, false);
			duplicateCriteria = isUpdate ? duplicateCriteria.and(new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"), template.get("TEMPLATE_ID"), 1)) : duplicateCriteria;
			DataObject duplicateObj = CommonUtil.getPersistenceLite().get("O365NotificationTemplates", duplicateCriteria);
			if (!duplicateObj.isEmpty()) {
				status.put("eSTATUS", rb.getString("o365.admin.notify_temp.template_name_exists"));
			} else {
				DataObject templateObj = null;
				Row templateRow = null;
				if (isUpdate) {
					templateObj = CommonUtil.getPersistenceLite().get("O365NotificationTemplates", new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"), template.get("TEMPLATE_ID"), 0));
					// The template may have been deleted since the edit form was opened. In that
					// case the method stops with an error instead of writing anything.
					if (templateObj.isEmpty()) {
						status.put("eSTATUS", rb.getString("o365.admin.notify_temp.template_update_not_exists"));
						return status;
					}
					templateRow = templateObj.getFirstRow("O365NotificationTemplates");
					templateRow.set("MODIFIED_BY", userId);
					templateRow.set("MODIFIED_TIME", System.currentTimeMillis());
				} else {
					templateRow = new Row("O365NotificationTemplates");
					templateRow.set("CREATED_BY", userId);
					templateRow.set("CREATION_TIME", System.currentTimeMillis());
				}
				Iterator itr = template.keys();
				while (itr.hasNext()) {
					String columnName = (String) itr.next();
					if (columnName.equals("MAIL_EDITOR_MODE")) {
						// The client sends the editor mode as text. "richtext" is stored as 1 and
						// any other string as 2, matching the decoding in getTemplate.
						templateRow.set(columnName, template.get("MAIL_EDITOR_MODE").equals("richtext") ? 1 : 2);
					} else {
						templateRow.set(columnName, template.get(columnName));
					}
				}
				if (isUpdate) {
					templateObj.updateRow(templateRow);
					CommonUtil.getPersistenceLite().update(templateObj);
					status.put("sSTATUS", rb.getString("o365.admin.notify_temp.template_update_success"));
				} else {
					templateObj = new WritableDataObject();
					templateObj.addRow(templateRow);
					CommonUtil.getPersistenceLite().add(templateObj);
					status.put("sSTATUS", rb.getString("o365.admin.notify_temp.template_add_success"));
				}
			}
			if (status.has("sSTATUS")) {
				// Audit rows record the template name the client sent, together with the added or
				// edited activity type.
				addHDDAudit(template.get("TEMPLATE_NAME"), (isUpdate ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED), (isUpdate ? "o365.delegation.activity_type.edited" : "o365.delegation.activity_type.added"));
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while saving mail template ", exp);
		}
		return status;
	}

	/**
	 * Deletes the ids passed as a JSON array in the TEMPLATE_ID request parameter. The default
	 * template and any template still linked from a module reference table are left in place.
	 * Every other id is audited and removed in a single delete call.
	 */
	public static JSONObject deleteTemplates(HttpServletRequest request) {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			JSONArray templateIds = new JSONArray(request.getParameter("TEMPLATE_ID"));
			List<Long> ids = new ArrayList<Long>();
			for (int i = 0; i < templateIds.length(); i++) {
				// The default id is dropped from the list and an error is recorded, but the loop
				// continues, so the other ids are still processed.
				if (defaultTemplateId.equals(templateIds.getLong(i))) {
					status.put("eSTATUS", rb.getString("o365.admin.notify_temp.default_template_restricted"));
				} else {
					ids.add(templateIds.getLong(i));
				}
			}
			// Builds a comma-joined list of the names of linked templates for the message. For
			// example, if templates A and B are linked, usedTemplates becomes "A,B", and their ids
			// go into usedTemplateIds for the second half of deleteCriteria.
			JSONArray assignedTemplates = getAssignedTemplates(ids.toArray());
			List<Long> usedTemplateIds = new ArrayList<Long>();
			String usedTemplates = null;
			for (int index = 0; index < assignedTemplates.length(); index++) {
				JSONObject assignedTemplate = assignedTemplates.getJSONObject(index);
				usedTemplateIds.add(assignedTemplate.getLong("TEMPLATE_ID"));
				if (usedTemplates == null) {
					usedTemplates = assignedTemplate.getString("TEMPLATE_NAME");
				} else {
					usedTemplates += "," + assignedTemplate.getString("TEMPLATE_NAME");
				}
			}
			Criteria deleteCriteria = new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"), ids.toArray(), 8).and(new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"), usedTemplateIds.toArray(), 9));
			// The rows are read and audited before the delete, because their names can no longer
			// be fetched once the rows are gone.
			DataObject dObj = CommonUtil.getPersistenceLite().get("O365NotificationTemplates", deleteCriteria);
			Iterator itr = dObj.getRows("O365NotificationTemplates");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				NotificationTemplateHandler.addHDDAudit(row.get("TEMPLATE_NAME"), HDTAuditHandler.DELETE_ACTIVITY, "o365.delegation.activity_type.deleted");
			}
			CommonUtil.getPersistenceLite().delete(deleteCriteria);
			// An earlier default-template error takes precedence. For ids [default, 5, 7] with 7
			// linked, template 5 is still deleted but the reply carries only the default-template
			// message.
			if (!status.has("eSTATUS")) {
				if (usedTemplates == null) {
					status.put("sSTATUS", rb.getString("o365.admin.notify_temp.delete_success"));
				} else {
					status.put("eSTATUS", rb.handleGetObject("o365.admin.notify_temp.unable_to_delete_assigned_templates", new String[] { usedTemplates }));
				}
			}
		} catch (Exception exp) {
			// A failure while writing the error message is swallowed, so the original exception is
			// still logged.
			try {
				status.put("eSTATUS", rb.getString("o365.admin.notify_temp.delete_failure"));
			} catch (Exception ex) {
			}
			logger.log(Level.SEVERE, "Exception while deleting mail templates ", exp);
		}
		return status;
	}

	/**
	 * Creates a new template row from an existing one under a new name. TEMPLATE_ID is left for
	 * the database to assign, CREATED_BY becomes the current user, and SHARE_TYPE is reset to
	 * NONE. Every other column, including creation and modification times, is copied as is.
	 */
	public static JSONObject copyTemplate(Long templateId, String templateName) {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			if (Objects.equals(templateId, defaultTemplateId)) {
				status.put("eSTATUS", rb.getString("o365.admin.notify_temp.default_template_restricted"));
			} else {
				// Name uniqueness is checked before the source is loaded, so a clashing name is
				// reported even when the source template is missing.
				DataObject obj = CommonUtil.getPersistenceLite().get("O365NotificationTemplates", new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_NAME"), templateName, 0, false));
				if (!obj.isEmpty()) {
					status.put("eSTATUS", rb.getString("o365.admin.notify_temp.template_name_exists"));
				} else {
					DataObject dO = CommonUtil.getPersistenceLite().get("O365NotificationTemplates", new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"), templateId, 0));
					if (dO.isEmpty()) {
						status.put("eSTATUS", rb.getString("o365.admin.notify_temp.copy_template_not_avail"));
					} else {
						Row orgRow = dO.getFirstRow("O365NotificationTemplates");
						Iterator columns = orgRow.getColumns().iterator();
						Row row = new Row("O365NotificationTemplates");
						Long userId = AuthUtil.getUserCredential().getUserId();
						while (columns.hasNext()) {
							String column = (String) columns.next();
							if (column.equals("TEMPLATE_ID")) {
								continue;
							}
							if (column.equals("CREATED_BY")) {
								row.set(column, userId);
								continue;
							}
							if (column.equals("TEMPLATE_NAME")) {
								row.set(column, templateName);
								continue;
							}
							if (column.equals("SHARE_TYPE")) {
								row.set(column, ShareType.NONE.getValue());
								continue;
							}
							row.set(column, orgRow.get(column));
						}
						// The copy is added to the DataObject that holds the source row, and
						// update then persists the new row along with it.
						dO.addRow(row);
						CommonUtil.getPersistenceLite().update(dO);
						addHDDAudit(templateName, HDTAuditHandler.COPIED, "o365.delegation.activity_type.copied");
						status.put("sSTATUS", rb.getString("o365.admin.notify_temp.copy_success"));
					}
				}
			}
		} catch (Exception exp) {
			try {
				status.put("eSTATUS", rb.getString("o365.admin.notify_temp.copy_failure"));
			} catch (Exception ex) {
			}
			logger.log(Level.SEVERE, "Exception while copying mail templates ", exp);
		}
		return status;
	}

	/**
	 * Builds COLUMN_ARRAY (column definitions for the client), COLUMN_ID_MAP (visible column id to
	 * column name, in insertion order), and the active and default sort pairs of column id and
	 * ascending flag. getTableQuery and getTableData rely on all of these being present.
	 */
	private static JSONObject getRequiredColumnDetails(JSONObject details) throws Exception {
		JSONObject columnObject = new JSONObject();
		Long userId = AuthUtil.getUserCredential().getUserId();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
		LinkedHashMap<Long, String> columnIdMap = new LinkedHashMap<Long, String>();
		Pair<Long, Boolean> sortColumn = null;
		Pair<Long, Boolean> defaultSortColumn = null;
		JSONArray columnArray = null;
		int index = 0;
		// Preview mode uses a fixed three-column layout with ids 1 to 3, sorted on the name
		// column. The ascending flag comes from SORT_TYPE in the request and defaults to true.
		if (details.optBoolean("IS_PREVIEW")) {
			columnArray = new JSONArray();
			JSONObject column = new JSONObject();

			column.put("COLUMN_NAME", "TEMPLATE_NAME");
			column.put("COLUMN_DISPLAY_NAME", rb.getString("o365.admin.notify_temp.data_column.template_name"));
			column.put("IS_SEARCH_COLUMN", true);
			column.put("COLUMN_ID", 1L);
			column.put("COLUMN_INDEX", 1);
			column.put("COLUMN_TYPE", 1);
			column.put("SORT", true);
			column.put("SORT_TYPE", details.has("SORT_TYPE") ? details.getBoolean("SORT_TYPE") : true);
			columnArray.put(column);

			column = new JSONObject();
			column.put("COLUMN_NAME", "MAIL_TO");
			column.put("COLUMN_DISPLAY_NAME", rb.getString("o365.admin.notify_temp.data_column.mail_to"));
			column.put("COLUMN_ID", 2L);
			column.put("COLUMN_INDEX", 2);
			columnArray.put(column);

			column = new JSONObject();
			column.put("COLUMN_NAME", "MAIL_CC");
			column.put("COLUMN_DISPLAY_NAME", rb.getString("o365.admin.notify_temp.data_column.mail_cc"));
			column.put("COLUMN_ID", 3L);
			column.put("COLUMN_INDEX", 3);
			columnArray.put(column);

			sortColumn = defaultSortColumn = Pair.of(1L, (details.has("SORT_TYPE") ? details.getBoolean("SORT_TYPE") : true));
			columnIdMap.put(1L, "TEMPLATE_NAME");
			columnIdMap.put(2L, "MAIL_TO");
			columnIdMap.put(3L, "MAIL_CC");
		} else {
			columnArray = TableSetterHandler.getUserColumnDetailsForTableId(tableSetterId, userId, false);
			for (; index < columnArray.length(); index++) {
				JSONObject column = columnArray.getJSONObject(index);
				// Hidden columns are left out of the map, so they are neither selected nor
				// rendered. The last visible column that carries SORT_TYPE wins as the active
				// sort. The default sort pair is taken from IS_DEFAULT_SORT and is always
				// ascending.
				if (column.optBoolean("IS_VISIBLE")) {
					columnIdMap.put(column.getLong("COLUMN_ID"), column.getString("COLUMN_NAME"));
					if (column.has("SORT_TYPE")) {
						sortColumn = Pair.of(column.getLong("COLUMN_ID"), column.getBoolean("SORT_TYPE"));
					}
					if (column.optBoolean("IS_DEFAULT_SORT")) {
						defaultSortColumn = Pair.of(column.getLong("COLUMN_ID"), true);
					}
				}
			}
			// When no column carries a sort, the default sort column is given SORT_TYPE so that
			// the client shows the order actually applied. This step expects some visible column
			// to be flagged IS_DEFAULT_SORT.
			if (sortColumn == null) {
				JSONObject defaultSortEnabledColumn = JSONUtil.getJSONObject(columnArray, "COLUMN_ID", defaultSortColumn.getLeft());
				defaultSortEnabledColumn.put("SORT_TYPE", defaultSortColumn.getRight());
			}
			TableSetterHandler.modifyColumnProperties(columnArray, false);
		}
		columnObject.put("COLUMN_ARRAY", columnArray);
		// A null sortColumn removes the key in org.json, which is how getTableQuery knows to fall
		// back to DEFAULT_SORT_COLUMN_MAP.
		columnObject.put("SORT_COLUMN_MAP", sortColumn);
		columnObject.put("DEFAULT_SORT_COLUMN_MAP", defaultSortColumn);
		// The map is stored as a raw Java object and not as JSON, so readers must fetch it with
		// get and cast it back.
		columnObject.put("COLUMN_ID_MAP", (Object) columnIdMap);
		return columnObject;
	}

	/**
	 * ANDs together one criterion for each entry of the search object, whose keys are column ids.
	 * A DATETIME column expects an object with START_DATE and END_DATE and is searched with a
	 * two-element Long array. Every other column is searched with the raw value, using a different
	 * operator constant.
	 */
	private static Criteria getSearchCriteria(String tableName, JSONObject searchObject, JSONObject columnObject, Long userId) throws Exception {
		Criteria searchCriteria = null;
		Iterator keys = searchObject.keys();
		LinkedHashMap<Long, String> columnIdMap = (LinkedHashMap<Long, String>) columnObject.get("COLUMN_ID_MAP");
		JSONArray columnArray = columnObject.getJSONArray("COLUMN_ARRAY");
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
		while (keys.hasNext()) {
			Long key = Long.parseLong(keys.next().toString());
			JSONObject column = JSONUtil.getJSONObject(columnArray, "COLUMN_ID", key);
			ColumnDataType columnDataType = ColumnDataType.getColumnDataType(column.getInt("COLUMN_TYPE"));
			Object searchValue = columnDataType == ColumnDataType.DATETIME ? new Long[] { searchObject.getJSONObject(key.toString()).getLong("START_DATE"), searchObject.getJSONObject(key.toString()).getLong("END_DATE") } : searchObject.get(key.toString());
			int queryConstants = columnDataType == ColumnDataType.DATETIME ? 14 : 12;
			Criteria currentCriteria = new Criteria(Column.getColumn(tableName, columnIdMap.get(key)), searchValue, queryConstants, false);
			// The default template stores a resource key as its name, so a text search would miss
			// its translated name. When the translated name contains the search text, ignoring
			// case, a criterion on the key itself is ORed in so that the default template still
			// matches.
			if (column.get("COLUMN_NAME").equals("TEMPLATE_NAME") && rb.getString("o365.admin.notify_temp.default_temp_name").toLowerCase().contains(((String) searchValue).toLowerCase())) {
				currentCriteria = currentCriteria.or(new Criteria(Column.getColumn(tableName, columnIdMap.get(key)), "o365.admin.notify_temp.default_temp_name", queryConstants, false));
			}
			if (searchCriteria == null) {
				searchCriteria = currentCriteria;
			} else {
				searchCriteria = searchCriteria.and(currentCriteria);
			}
		}
		return searchCriteria;
	}

	/**
	 * Produces one page of the template table for the current user. Each row's DATA holds an
	 * actions cell (outside preview) followed by one formatted cell per visible column, in
	 * COLUMN_ID_MAP order. NAVIGATION reports the page actually returned.
	 */
	public static JSONObject getTableData(JSONObject details) {
		JSONObject tableData = new JSONObject();
		try {
			JSONArray dataArray = new JSONArray();
			Long userId = AuthUtil.getUserCredential().getUserId();
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
			JSONObject navigation = details.has("NAVIGATION") ? details.getJSONObject("NAVIGATION") : new JSONObject();
			// The column details are stored back into the request object because getTableQuery
			// reads them from there.
			details.put("COLUMN_OBJECT", NotificationTemplateHandler.getRequiredColumnDetails(details));
			SelectQuery query = getTableQuery(details);
			int totalCount = DBUtil.getUnmodifiedQueryCount(query);
			int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")) : 25;
			int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.getString("PAGE")) : 1;
			// Out-of-range pages are moved to the last page. With 60 rows and 25 per page,
			// maxPageNav is 2 and the remainder is 10, so a request for page 5 becomes page 3.
			// That gives startCount 1 + 75 - 25 = 51 and returns rows 51 to 60. Page 0 is treated
			// as page 1 before this check.
			int maxPageNav = totalCount / recPerPage;
			if (pageNav == 0) {
				pageNav = 1;
			}
			if (pageNav < 0 || pageNav > maxPageNav) {
				if (totalCount % recPerPage == 0) {
					pageNav = maxPageNav;
				} else {
					pageNav = maxPageNav + 1;
				}
			}
			int startCount = (1 + (recPerPage * pageNav) - recPerPage);
			// The fetch size is the smaller of the page size and the total count. With no rows at
			// all, the page ends up as 0, which is why START and END are forced to 0 below.
			Range r = new Range(startCount, recPerPage < totalCount ? recPerPage : totalCount);
			query.setRange(r);
			DataObject obj = CommonUtil.getPersistenceLite().get(query);
			Iterator rows = obj.getRows("O365NotificationTemplates");
			new JSONObject();
			LinkedHashMap<Long, String> columnIdMap = (LinkedHashMap<Long, String>) details.getJSONObject("COLUMN_OBJECT").get("COLUMN_ID_MAP");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Iterator columnNames = columnIdMap.values().iterator();
				JSONArray data = new JSONArray();
				if(!details.optBoolean(("IS_PREVIEW"))) {
					JSONObject actions = new JSONObject();
					setActions(actions, rb);
					// Actions are shown but disabled for the default template. They are also
					// disabled for templates created by someone else, unless the viewer is the
					// default admin.
					if (defaultTemplateId.equals(row.get("TEMPLATE_ID"))) {
						actions.put("DISABLED", true);
						actions.put("TOOLTIP", rb.getString("o365.admin.notify_temp_actions_not_allowed_default"));
					} else if (!userId.equals(row.get("CREATED_BY")) && !authObject.isDefaultAdmin) {
						actions.put("DISABLED", true);
						actions.put("TOOLTIP", rb.getString("o365.admin.notify_temp_actions_not_allowed"));
					}
					data.put(actions);
				}
				while (columnNames.hasNext()) {
					String columnName = (String) columnNames.next();
					Object columnValue = row.get(columnName);
					// This column is never printed from its stored value. It is replaced by the
					// names of the records that use the template, or "-" when there are none. This
					// check runs before the blank check, so an empty stored value still shows the
					// linked names.
					if (columnName.equals("EXTENDED_PROPERTIES")) {
						JSONArray configuredReports = getConfiguredReports((Long) row.get("TEMPLATE_ID"));
						data.put(configuredReports.length() == 0 ? "-" : configuredReports);
						continue;
					} else if (((columnValue instanceof String) && StringUtils.isBlank((String) columnValue)) || columnValue == null) {
						data.put("-");
						continue;
					}
					switch (columnName) {
					case "MODE":
						data.put(rb.getString(Mode.getMode((int) columnValue).getKey()));
						break;
					case "MODULE":
						data.put(rb.getString(Module.getModule(((Long) columnValue).intValue()).getKey()));
						break;
					case "MAIL_SEVERITY":
						data.put(rb.getString(MailSeverity.getMailSeverity((int) columnValue).getKey()));
						break;
					case "CREATED_BY":
					case "MODIFIED_BY":
						data.put(UserHandler.getUserCache((Long) columnValue));
						break;
					case "CREATION_TIME":
					case "MODIFIED_TIME":
						SimpleDateFormat dateFormat = TimeZoneHandler.getSimpleDateFormat(userId);
						// The stored times are epoch milliseconds. SimpleDateFormat.format accepts
						// a Number and formats it in the viewer's time zone pattern.
						data.put(dateFormat.format(columnValue));
						break;
					case "MAIL_TO":
					case "MAIL_CC":
						// Stored as a comma-separated string, sent as an array. For example,
						// "a@x,b@x" becomes ["a@x","b@x"].
						String[] mailIds = ((String) columnValue).split(",");
						JSONArray mailList = new JSONArray();
						for (int index = 0; index < mailIds.length; index++) {
							mailList.put(mailIds[index]);
						}
						data.put(mailList);
						break;
					case "TEMPLATE_DESC":
					case "TEMPLATE_NAME":
						data.put(row.get("TEMPLATE_ID").equals(defaultTemplateId) ? rb.getString((String) columnValue) : columnValue);
						break;
					default:
						data.put(columnValue);
						break;
					}
				}
				// PK carries the id for row actions. UNIQUE_DISPLAY_VALUE is the name the client
				// shows, translated for the default template.
				dataArray.put(new JSONObject().put("DATA", data).put("PK", row.get("TEMPLATE_ID")).put("UNIQUE_DISPLAY_VALUE", (row.get("TEMPLATE_ID").equals(defaultTemplateId) ? rb.getString((String) row.get("TEMPLATE_NAME")) : row.get("TEMPLATE_NAME"))));
			}
			navigation.put("START", totalCount == 0 ? 0 : startCount);
			navigation.put("END", totalCount == 0 ? 0 : (startCount - 1) + dataArray.length());
			navigation.put("TOTAL", totalCount);
			navigation.put("PAGE", pageNav);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			tableData.put("DATA", dataArray);
			tableData.put("COLUMNS", details.getJSONObject("COLUMN_OBJECT").getJSONArray("COLUMN_ARRAY"));
			tableData.put("NAVIGATION", navigation);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while fetching mail templates ", exp);
		}
		return tableData;
	}

	/**
	 * Builds the listing query. Search, visibility and module criteria are ANDed, and each null
	 * part is skipped. The select columns are the visible columns plus TEMPLATE_ID, which is
	 * always needed for the row key, and the sort comes from the active or default sort pair.
	 */
	public static SelectQuery getTableQuery(JSONObject details) throws Exception {
		Long userId = AuthUtil.getUserCredential().getUserId();
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
		JSONObject columnObject = details.getJSONObject("COLUMN_OBJECT");
		LinkedHashMap<Long, String> columnIdMap = (LinkedHashMap<Long, String>) columnObject.get("COLUMN_ID_MAP");
		Criteria searchCriteria = details.has("SEARCH") ? getSearchCriteria("O365NotificationTemplates", details.getJSONObject("SEARCH"), columnObject, userId) : null;
		SortColumn sortColumn = null;
		// Uses the active sort when getRequiredColumnDetails stored one, and otherwise falls back
		// to the default sort pair.
		Pair<Long, Boolean> sortColumnPair = (Pair<Long, Boolean>) columnObject.get(columnObject.has("SORT_COLUMN_MAP") ? "SORT_COLUMN_MAP" : "DEFAULT_SORT_COLUMN_MAP");
		sortColumn = new SortColumn(Column.getColumn("O365NotificationTemplates", columnIdMap.get(sortColumnPair.getLeft())), sortColumnPair.getRight());
		// The subquery yields the ids of templates shared with this user. It is used only together
		// with the SHARE_TYPE restriction below, so share rows left over on a template of another
		// share type grant no access.
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365NotificationTemplatesShare"));
		subQuery.addSelectColumn(Column.getColumn("O365NotificationTemplatesShare", "TEMPLATE_ID"));
		subQuery.setCriteria(new Criteria(Column.getColumn("O365NotificationTemplatesShare", "SHARED_USER_ID"), userId, 0));
		DerivedColumn sharedTemplateIds = new DerivedColumn("TEMPLATE_ID_1", subQuery);
		Criteria userCriteria = null;
		// The default admin sees every template. Other users see templates with a null creator,
		// templates shared to all, and templates restricted to a set that includes them. Their own
		// templates are added only when their menus include NOTIFICATION_TEMPLATES.
		if (!authObject.isDefaultAdmin) {
			userCriteria = new Criteria(Column.getColumn("O365NotificationTemplates", "CREATED_BY"), null, 0);
			userCriteria = userCriteria.or(new Criteria(Column.getColumn("O365NotificationTemplates", "SHARE_TYPE"), ShareType.ALL.getValue(), 0));
			userCriteria = userCriteria.or(new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"), sharedTemplateIds, 8).and(new Criteria(Column.getColumn("O365NotificationTemplates", "SHARE_TYPE"), NotificationTemplatesConstants.ShareType.RESTRICTED.getValue(), 0)));
			if (authObject.lhsMenus.contains("NOTIFICATION_TEMPLATES")) {
				userCriteria = userCriteria.or(new Criteria(Column.getColumn("O365NotificationTemplates", "CREATED_BY"), userId, 0));
			}
		}
		Criteria moduleCriteria = null;
		// When a module is given, templates with no module are kept alongside that module's
		// templates.
		if (details.has("CURRENT_MODULE")) {
			moduleCriteria = new Criteria(Column.getColumn("O365NotificationTemplates", "MODULE"), null, 0);
			moduleCriteria = moduleCriteria.or(new Criteria(Column.getColumn("O365NotificationTemplates", "MODULE"), details.getInt("CURRENT_MODULE"), 0));
		}
		Criteria criteria = searchCriteria;
		criteria = criteria == null ? userCriteria : criteria.and(userCriteria);
		criteria = criteria == null ? moduleCriteria : criteria.and(moduleCriteria);
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365NotificationTemplates"));
		query.addSelectColumns(DBUtil.getSelectColumnList("O365NotificationTemplates", columnIdMap.values().toArray()));
		query.addSelectColumn(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"));
		query.setCriteria(criteria);
		query.addSortColumn(sortColumn);
		return query;
	}

	/**
	 * Fills one row's action cell with four entries: edit, delete, and two client components for
	 * copy and share. Their tooltips and placeholders are translated through rb. getTableData
	 * calls it again for every row.
	 */
	public static void setActions(JSONObject action, ADSResourceBundle rb) throws Exception {
		action.put("ACTION", true);
		JSONArray actions = new JSONArray();
		JSONObject childAction = null;

		childAction = new JSONObject();
		childAction.put("TOOLTIP", rb.getString("o365.admin.notify_temp.edit_temp"));
		childAction.put("ACTION", "editTemplate");
		childAction.put("CLASS", "o365-icon icn-edit");
		actions.put(childAction);

		childAction = new JSONObject();
		childAction.put("TOOLTIP", rb.getString("o365.admin.notify_temp.delete_temp"));
		childAction.put("ACTION", "deleteTemplate");
		childAction.put("CLASS", "o365-icon icn-trash");
		actions.put(childAction);

		childAction = new JSONObject();
		childAction.put("COMPONENT", true);
		childAction.put("COMPONENT_NAME", "o365-copy-settings");
		childAction.put("COMPONENT_CLASS", "o365-display-webkit-inline-box");
		JSONObject properties = new JSONObject();
		properties.put("TOOLTIP", rb.getString("o365.admin.notify_temp.copy_temp"));
		properties.put("PLACE_HOLDER", rb.getString("o365.admin.notify_temp.new_temp_name"));
		childAction.put("PROPERTIES", properties);
		actions.put(childAction);

		childAction = new JSONObject();
		childAction.put("COMPONENT", true);
		childAction.put("COMPONENT_NAME", "o365-share-settings");
		childAction.put("COMPONENT_CLASS", "o365-display-webkit-inline-box");
		JSONObject properties1 = new JSONObject();
		properties1.put("TOOLTIP", rb.getString("o365.admin.notify_temp.share_temp"));
		properties1.put("TITLE", rb.getString("o365.delegation.activity.notification_template"));
		properties1.put("HELP_TEXT", rb.getString("o365.admin.notify_temp.tech_share_info"));
		properties1.put("NO_USERS_AVAILABLE", rb.getString("o365.admin.notify_temp.no_template_enabled_user"));
		childAction.put("PROPERTIES", properties1);
		actions.put(childAction);
		action.put("ACTIONS", actions);
	}

	/**
	 * Returns only TEMPLATE_ID and TEMPLATE_NAME for the templates linked to reportId, with no
	 * mail fields and no macro replacement.
	 */
	public static JSONArray getConfiguredTemplates(Module module, Long reportId) {
		return getConfiguredTemplates(module, reportId, false, null, null);
	}

	public static JSONArray getConfiguredTemplates(Module module, Long reportId, Boolean withMailProperties, HashMap<String, String> macroValueMap) {
		return getConfiguredTemplates(module, reportId, withMailProperties, null, macroValueMap);
	}

	public static JSONArray getConfiguredTemplates(Module module, Long reportId, Boolean withMailProperties, Long userId) {
		return getConfiguredTemplates(module, reportId, withMailProperties, userId, null);
	}

	/**
	 * Reads the templates linked to one record of a module through that module's reference table.
	 * With withMailProperties it returns each template as mail properties, with columns renamed
	 * through columnsMap and macros filled in. Without it, only the id and name are returned.
	 * userId selects both the technician address and the language.
	 */
	public static JSONArray getConfiguredTemplates(Module module, Long reportId, Boolean withMailProperties, Long userId, HashMap<String, String> macroValueMap) {
		JSONArray configuredTemplates = new JSONArray();
		try {
			// Both addresses are fetched only when mail fields are requested, because only MAIL_TO
			// and MAIL_CC need them.
			String adminMailId = withMailProperties ? getAdminMailId() : null;
			String technicianMailId = withMailProperties ? getTechnicianMailId(userId) : null;
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
			JSONObject referenceTableVsColumnMap = module.getReferenceTableVsColumnMap();
			String referenceTable = referenceTableVsColumnMap.getString("TABLE_NAME");
			String referenceColumn = referenceTableVsColumnMap.getString("COLUMN_NAME");
			SelectQuery query = new SelectQueryImpl(Table.getTable(referenceTable));
			query.addJoin(new Join(referenceTable, "O365NotificationTemplates", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, 1));
			query.setCriteria(new Criteria(Column.getColumn(referenceTable, referenceColumn), reportId, 0));
			query.addSelectColumn(Column.getColumn(referenceTable, referenceColumn));
			query.addSelectColumn(Column.getColumn(referenceTable, "TEMPLATE_ID", "TEMPLATE_ID_1"));
			String[] columnsList = withMailProperties ? new String[] { "TEMPLATE_ID", "MAIL_TO", "MAIL_CC", "MAIL_SUBJECT", "MAIL_CONTENT", "MAIL_SEVERITY", "MAIL_ATTACHMENT" } : new String[] { "TEMPLATE_ID", "TEMPLATE_NAME" };
			query.addSelectColumns(DBUtil.getSelectColumnList("O365NotificationTemplates", columnsList));
			DataObject obj = CommonUtil.getPersistenceLite().get(query);
			Iterator itr = obj.getRows("O365NotificationTemplates");
			HashMap<String, String> columnsMap = new HashMap<String, String>();
			columnsMap.put("MAIL_TO", "TO_ADDRESSES");
			columnsMap.put("MAIL_CC", "CC_ADDRESS");
			columnsMap.put("MAIL_SUBJECT", "SUBJECT");
			columnsMap.put("MAIL_CONTENT", "MESSAGE");
			columnsMap.put("MAIL_SEVERITY", "PRIORITY");
			columnsMap.put("MAIL_ATTACHMENT", "FILE_NAME");
			Set<String> dbColumnNames = columnsMap.keySet();
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject template = new JSONObject();
				for (int index = 0; index < columnsList.length; index++) {
					String dbColumnName = columnsList[index];
					String modifiedColumnName = dbColumnNames.contains(dbColumnName) ? columnsMap.get(dbColumnName) : dbColumnName;
					if (dbColumnName.equals("MAIL_CC")) {
						Object value = row.get(dbColumnName);
						// A blank CC becomes null. Otherwise the macros are replaced and the text
						// is split on commas into an array.
						template.put(modifiedColumnName, (value != null && StringUtils.isNotBlank(value.toString())) ? replaceMailIdMacros(value.toString(), adminMailId, technicianMailId).split(",") : null);
					} else if (dbColumnName.equals("MAIL_ATTACHMENT")) {
						String value = (String) row.get(dbColumnName);
						// Attachments are stored as a JSON array string and are parsed back into a
						// JSONArray.
						template.put(modifiedColumnName, value == null ? null : new JSONArray(value));
					} else if (dbColumnName.equals("MAIL_TO")) {
						template.put(modifiedColumnName, replaceMailIdMacros((String) row.get(dbColumnName), adminMailId, technicianMailId));
					} else if (dbColumnName.equals("MAIL_SUBJECT") || dbColumnName.equals("MAIL_CONTENT")) {
						// Subject and content always pass through the resource bundle first. Each
						// macro in the map then replaces every %NAME% occurrence; quoteReplacement
						// keeps $ and \ in the values literal.
						String value = rb.getString((String) row.get(dbColumnName));
						if (macroValueMap != null) {
							for (String macro : macroValueMap.keySet()) {
								value = value.replaceAll("%" + macro + "%", Matcher.quoteReplacement(macroValueMap.get(macro)));
							}
						}
						template.put(modifiedColumnName, value);
					} else if (dbColumnName.equals("MAIL_SEVERITY")) {
						// A missing severity is sent as the MEDIUM text; otherwise the stored
						// number is mapped to its severity text.
						template.put(modifiedColumnName, (row.get(dbColumnName) == null ? MailSeverity.MEDIUM.getText() : MailSeverity.getMailSeverity(Integer.parseInt(row.get(dbColumnName).toString())).getText()));
					} else if (dbColumnName.equals("TEMPLATE_NAME")) {
						template.put(modifiedColumnName, defaultTemplateId.equals(row.get("TEMPLATE_ID")) ? rb.getString((String) row.get(dbColumnName)) : row.get(dbColumnName));
					} else {
						template.put(modifiedColumnName, row.get(dbColumnName));
					}
				}
				if (withMailProperties) {
					template.put("IMG_CONTENT", ProductHandler.getDefaultWebappContext() + "NotificationTemplates");
					template.put("ATTACHMENT_TYPE", "FILE");
					template.put("DIRECTORY_PATH", DEFAULT_FILE_STORAGE_LOCATION);
				}
				configuredTemplates.put(template);
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while fetching configured mail templates ", exp);
		}
		return configuredTemplates;
	}

	/**
	 * Makes the reference table rows for reportId match mailTemplates. A null list removes every
	 * link for the record. Otherwise the rows are loaded, those selected by the TEMPLATE_ID
	 * criterion are marked for deletion, a row is added for each id not already loaded, and a
	 * single update writes all changes.
	 */
	public static void manageConfiguredTemplates(Module module, Long reportId, JSONArray mailTemplates) {
		try {
			Long[] templateIds = getTemplateIds(mailTemplates);
			JSONObject referenceTableVsColumnMap = module.getReferenceTableVsColumnMap();
			String referenceTable = referenceTableVsColumnMap.getString("TABLE_NAME");
			String referenceColumn = referenceTableVsColumnMap.getString("COLUMN_NAME");
			if (templateIds == null) {
				DeleteQuery deleteQuery = new DeleteQueryImpl(referenceTable);
				deleteQuery.setCriteria(new Criteria(Column.getColumn(referenceTable, referenceColumn), reportId, 0));
				CommonUtil.getPersistenceLite().delete(deleteQuery);
			} else {
				DataObject obj = CommonUtil.getPersistenceLite().get(referenceTable, new Criteria(Column.getColumn(referenceTable, referenceColumn), reportId, 0));
				obj.deleteRows(referenceTable, new Criteria(Column.getColumn(referenceTable, "TEMPLATE_ID"), templateIds, 9));
				for (int index = 0; index < templateIds.length; index++) {
					Row row = new Row(referenceTable);
					row.set(referenceColumn, reportId);
					row.set("TEMPLATE_ID", templateIds[index]);
					// The row lookup prevents a duplicate link for an id that is already stored,
					// so sending the same list twice leaves the table unchanged.
					if (obj.getRow(referenceTable, row) == null) {
						obj.addRow(row);
					}
				}
				CommonUtil.getPersistenceLite().update(obj);
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while managing mail templates ", exp);
		}
	}

	/**
	 * Uses the current session's technician address when userId is null, and the default resource
	 * bundle rather than the user's own.
	 */
	public static JSONArray getMailProperties(JSONArray mailTemplates, Long userId) {
		return getMailProperties(mailTemplates, getAdminMailId(), getTechnicianMailId(userId), HDTAuthHandler.getDefaultADSResourceBundle(), null);
	}

	public static JSONArray getMailProperties(JSONArray mailTemplates, Long userId, HashMap<String, String> macroValueMap) {
		return getMailProperties(mailTemplates, getAdminMailId(), getTechnicianMailId(userId), HDTAuthHandler.getDefaultADSResourceBundle(userId), macroValueMap);
	}

	/**
	 * Loads the given templates by id and turns each row into a mail property object, with the
	 * address macros and caller macros replaced. The result has one entry per template found, in
	 * the order the persistence layer returns them, which is not necessarily the order of
	 * mailTemplates.
	 */
	public static JSONArray getMailProperties(JSONArray mailTemplates, String adminMailId, String technicianMailId, ADSResourceBundle rb, HashMap<String, String> macroValueMap) {
		JSONArray mailProperties = new JSONArray();
		try {
			Long[] templateIds = getTemplateIds(mailTemplates);
			DataObject templateObj = CommonUtil.getPersistenceLite().get("O365NotificationTemplates", new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"), templateIds, 8));
			Iterator rows = templateObj.getRows("O365NotificationTemplates");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject mailProp = new JSONObject();
				mailProp.put("TO_ADDRESSES", replaceMailIdMacros((String) row.get("MAIL_TO"), adminMailId, technicianMailId));
				mailProp.put("CC_ADDRESS", (row.get("MAIL_CC") == null || StringUtils.isBlank(row.get("MAIL_CC").toString())) ? null : replaceMailIdMacros(row.get("MAIL_CC").toString(), adminMailId, technicianMailId).split(","));
				mailProp.put("PRIORITY", row.get("MAIL_SEVERITY") == null ? MailSeverity.MEDIUM.getText() : MailSeverity.getMailSeverity(Integer.parseInt(row.get("MAIL_SEVERITY").toString())).getText());
				mailProp.put("FILE_NAME", row.get("MAIL_ATTACHMENT") == null ? null : new JSONArray(row.get("MAIL_ATTACHMENT").toString()));
				mailProp.put("IMG_CONTENT", ProductHandler.getDefaultWebappContext() + "NotificationTemplates");
				mailProp.put("ATTACHMENT_TYPE", "FILE");
				mailProp.put("DIRECTORY_PATH", DEFAULT_FILE_STORAGE_LOCATION);
				String mailSubject = rb.getString((String) row.get("MAIL_SUBJECT"));
				String mailContent = rb.getString((String) row.get("MAIL_CONTENT"));
				if (macroValueMap != null) {
					for (String macro : macroValueMap.keySet()) {
						mailSubject = mailSubject.replaceAll("%" + macro + "%", Matcher.quoteReplacement(macroValueMap.get(macro)));
						mailContent = mailContent.replaceAll("%" + macro + "%", Matcher.quoteReplacement(macroValueMap.get(macro)));
					}
				}
				mailProp.put("SUBJECT", mailSubject);
				mailProp.put("MESSAGE", mailContent);
				mailProperties.put(mailProp);
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while fetching mail properties ", exp);
		}
		return mailProperties;
	}

	/**
	 * Returns "" when the mail settings cannot be read, so macro replacement still gets a non-null
	 * value.
	 */
	public static String getAdminMailId() {
		String adminMailId = "";
		try {
			adminMailId = MailHandler.getMailSettings().getString("ADMIN_MAIL_ID");
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while fetching admin mail Id ", exp);
		}
		return adminMailId;
	}

	/**
	 * Forms login@domain from either the session credential (when userId is null) or the AaaLogin
	 * row for userId. No address is formed for the O365 authentication domain or for an integrated
	 * product. In all such cases, and for an unknown user, it falls back to the admin address.
	 */
	public static String getTechnicianMailId(Long userId) {
		String technicianMailId = "";
		try {
			if (userId == null) {
				Credential credential = AuthUtil.getUserCredential();
				if (credential != null && !credential.getDomainName().equals(AuthConstants.O365_AUTHENTICATION) && !ProductHandler.isIntegratedProduct) {
					technicianMailId = credential.getLoginName() + "@" + credential.getDomainName();
				}
			} else {
				DataObject userObj = CommonUtil.getPersistenceLite().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
				if (!userObj.isEmpty()) {
					Row userRow = userObj.getFirstRow("AaaLogin");
					String loginName = (String) userRow.get("NAME");
					String domainName = (String) userRow.get("DOMAINNAME");
					if (!domainName.equals(AuthConstants.O365_AUTHENTICATION) && !ProductHandler.isIntegratedProduct) {
						technicianMailId = loginName + "@" + domainName;
					}
				}
			}
			if (StringUtils.isBlank(technicianMailId)) {
				technicianMailId = getAdminMailId();
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while fetching technician mail Id ", exp);
		}
		return technicianMailId;
	}

	/**
	 * Replaces every %Admin% and %Technician% in a recipient string. For example, "%Admin%,ops@x"
	 * becomes the admin address followed by ",ops@x". A null input is returned unchanged.
	 */
	public static String replaceMailIdMacros(String mailId, String adminMailId, String technicianMailId) throws Exception {
		if (mailId != null) {
			mailId = mailId.replaceAll("%Admin%", Matcher.quoteReplacement(adminMailId));
			mailId = mailId.replaceAll("%Technician%", Matcher.quoteReplacement(technicianMailId));
		}
		return mailId;
	}

	/**
	 * Extracts TEMPLATE_ID from each object in the array. A null array gives null, which
	 * manageConfiguredTemplates treats as removing every link. If an entry fails to parse, the
	 * array returned is partly filled, with nulls after the failing index.
	 */
	public static Long[] getTemplateIds(JSONArray mailTemplates) {
		Long[] templateIds = null;
		try {
			if (mailTemplates != null) {
				templateIds = new Long[mailTemplates.length()];
				for (int index = 0; index < mailTemplates.length(); index++) {
					templateIds[index] = mailTemplates.getJSONObject(index).getLong("TEMPLATE_ID");
				}
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while fetching mail template Ids ", exp);
		}
		return templateIds;
	}

	/**
	 * Returns the macro list for the alert, monitoring and search modules, and an empty array for
	 * any other module.
	 */
	public static JSONArray getMacros(int moduleId) {
		JSONArray macros = new JSONArray();
		try {
			Module module = Module.getModule(moduleId);
			switch (module) {
			case ALERT:
				macros = ProfileHandler.getProfileMacros();
				break;
			case MONITORING:
				macros = MonitorHandler.getMonitorProfileMacros();
				break;
			case SEARCH:
				macros = SecurityHandler.getSecurityProfileMacros();
				break;
			default:
				break;
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while fetching macros ", exp);
		}
		return macros;
	}

	/**
	 * Returns SHARE_TYPE for a template and, only when it is RESTRICTED, the users it is shared
	 * with as SERVER_VALUE (user id) and CLIENT_VALUE (display name) pairs. An eSTATUS message is
	 * returned when the template no longer exists.
	 */
	public static JSONObject getShareSettings(Long templateId) {
		JSONObject sharedSettings = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365NotificationTemplates"));
			query.addJoin(new Join("O365NotificationTemplates", "O365NotificationTemplatesShare", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, 1));
			query.addJoin(new Join("O365NotificationTemplatesShare", "AaaLogin", new String[] { "SHARED_USER_ID" }, new String[] { "USER_ID" }, 1));
			Criteria criteria = new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"), templateId, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"));
			query.addSelectColumn(Column.getColumn("O365NotificationTemplates", "SHARE_TYPE"));
			query.addSelectColumn(Column.getColumn("O365NotificationTemplatesShare", "TEMPLATE_ID", "TEMPLATE_ID_1"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			DataObject dObj = CommonUtil.getPersistenceLite().get(query);
			if (!dObj.isEmpty()) {
				Row templateRow = dObj.getFirstRow("O365NotificationTemplates");
				int shareType = (int) templateRow.get("SHARE_TYPE");
				if (shareType == ShareType.RESTRICTED.getValue()) {
					Iterator itr = dObj.getRows("AaaLogin");
					JSONArray sharedUsers = new JSONArray();
					while (itr.hasNext()) {
						Row shareRow = (Row) itr.next();
						// Users of the O365 authentication domain are shown by name alone; all
						// others as name@domain.
						Object shareduserName = AuthConstants.O365_AUTHENTICATION.equals(shareRow.get("DOMAINNAME")) ? shareRow.get("NAME") : shareRow.get("NAME") + "@" + shareRow.get("DOMAINNAME");
						sharedUsers.put(new JSONObject().put("SERVER_VALUE", shareRow.get("USER_ID")).put("CLIENT_VALUE", shareduserName));
					}
					sharedSettings.put("SHARED_USERS", sharedUsers);
				}
				sharedSettings.put("SHARE_TYPE", shareType);
			} else {
				sharedSettings.put("eSTATUS", rb.getString("o365.admin.notify_temp.template_deleted"));
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while fetching shared users ", exp);
		}
		return sharedSettings;
	}

	/**
	 * Blocks the default template and then stores the new share type. For RESTRICTED, the share
	 * rows are first made to match SHARED_USER_IDS with the same delete-then-add pattern used in
	 * manageConfiguredTemplates. Other share types leave the existing share rows in place.
	 */
	public static JSONObject saveShareSettings(JSONObject settings) {
		JSONObject status = new JSONObject();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			Long templateId = settings.getLong("ID");
			if (Objects.equals(templateId, defaultTemplateId)) {
				status.put("eSTATUS", rb.getString("o365.admin.notify_temp.default_template_restricted"));
				return status;
			}
			int shareType = settings.getInt("SHARE_TYPE");
			if (ShareType.RESTRICTED.getValue() == shareType) {
				JSONArray sharedUserIds = settings.getJSONArray("SHARED_USER_IDS");
				Long[] ids = new Long[sharedUserIds.length()];
				for (int i = 0; i < sharedUserIds.length(); i++) {
					ids[i] = sharedUserIds.getLong(i);
				}
				DataObject obj = CommonUtil.getPersistenceLite().get("O365NotificationTemplatesShare", new Criteria(Column.getColumn("O365NotificationTemplatesShare", "TEMPLATE_ID"), templateId, 0));
				obj.deleteRows("O365NotificationTemplatesShare", new Criteria(Column.getColumn("O365NotificationTemplatesShare", "SHARED_USER_ID"), ids, 9));
				for (int index = 0; index < ids.length; index++) {
					Row row = new Row("O365NotificationTemplatesShare");
					row.set("TEMPLATE_ID", templateId);
					row.set("SHARED_USER_ID", ids[index]);
					if (obj.getRow("O365NotificationTemplatesShare", row) == null) {
						obj.addRow(row);
					}
				}
				CommonUtil.getPersistenceLite().update(obj);
			}
			// SHARE_TYPE is written after the share rows, for every share type, so switching to
			// ALL or NONE takes effect even though old share rows remain.
			UpdateQuery updateQuery = new UpdateQueryImpl("O365NotificationTemplates");
			updateQuery.setUpdateColumn("SHARE_TYPE", shareType);
			updateQuery.setCriteria(new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"), templateId, 0));
			CommonUtil.getPersistenceLite().update(updateQuery);
			// The name is read back after the update so that the audit entry and success message
			// carry the stored name.
			Object templateName = CommonUtil.getPersistenceLite().get("O365NotificationTemplates", new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"), templateId, 0)).getFirstRow("O365NotificationTemplates").get("TEMPLATE_NAME");
			addHDDAudit(templateName, HDTAuditHandler.SHARED, "o365.delegation.activity_type.shared");
			status.put("sSTATUS", rb.handleGetObject("o365.admin.notify_temp.share_settings_update_success", new String[] { (String) templateName }));
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while saving share settings ", exp);
			try {
				status.put("eSTATUS", rb.getString("o365.admin.notify_temp.share_settings_update_failure"));
			} catch (Exception ex) {
			}
		}
		return status;
	}

	/**
	 * Lists users who could receive a share of template id, one page at a time. These are users
	 * with a delegated role holding NOTIFICATION_TEMPLATES or one of the actions of the template's
	 * module, with USER_ID criteria against the requester, the default admin and the template's
	 * creator. An optional SEARCH on the login name narrows the list.
	 */
	public static JSONObject getShareableUsers(String navigationDetails, Long id) {
		JSONObject delegatedUsers = new JSONObject();
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONArray data = new JSONArray();
			JSONObject navigation = navigationDetails != null ? new JSONObject(navigationDetails) : new JSONObject();
			Row templateRow = CommonUtil.getPersistenceLite().get("O365NotificationTemplates", new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"), id, 0)).getFirstRow("O365NotificationTemplates");
			Long createdBy = (Long) templateRow.get("CREATED_BY");
			Module module = Module.getModule(((Long) templateRow.get("MODULE")).intValue());
			ArrayList<String> allowedActions = new ArrayList<String>();
			allowedActions.add("NOTIFICATION_TEMPLATES");
			switch (module) {
			case ALERT:
				allowedActions.add("ALERT");
				allowedActions.add("ALERT_PROFILES");
				break;
			case MONITORING:
				allowedActions.add("MONITORING");
				allowedActions.add("MONITOR_PROFILES");
				break;
			case SEARCH:
				allowedActions.add("SECURITY");
				allowedActions.add("SECURITY_PROFILES");
				break;
			case REPORT:
				allowedActions.add("REPORTS");
				allowedActions.add("DELEGATION");
				break;
			case MANAGEMENT:
				allowedActions.add("MANAGEMENT");
				break;
			case AUDIT:
				allowedActions.add("AUDIT");
				break;
			case SCHEDULE:
				allowedActions.add("SCHEDULE_REPORTS");
				break;
			default:
				break;
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			query.addJoin(new Join("AaaLogin", "O365DelegatedVtenants", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 2));
			query.addJoin(new Join("O365DelegatedVtenants", "ADSRoleVsActions", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1));
			query.addJoin(new Join("ADSRoleVsActions", "ADSActions", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 1));
			Criteria criteria = new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), allowedActions.toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 1));
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), RoleHandler.getDefaultAdminUserId(), 1));
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), createdBy, 1));
			if (navigation.has("SEARCH")) {
				criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), navigation.getString("SEARCH"), 12, false));
			}
			query.setCriteria(criteria);
			query.addSelectColumns(DBUtil.getSelectColumnList("AaaLogin", new String[] { "LOGIN_ID", "USER_ID", "NAME", "DOMAINNAME" }));
			// ROLE_ID is in the GROUP BY clause but not selected, so a user holding several
			// matching roles can produce several grouped rows. DISTINCT applies to the selected
			// columns.
			ArrayList<Column> groupByColumns = DBUtil.getSelectColumnList("AaaLogin", new String[] { "LOGIN_ID", "USER_ID", "NAME", "DOMAINNAME" });
			groupByColumns.add(Column.getColumn("O365DelegatedVtenants", "ROLE_ID"));
			GroupByClause gr = new GroupByClause(groupByColumns);
			query.setGroupByClause(gr);
			query.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), navigation.has("SORT_TYPE") ? navigation.getBoolean("SORT_TYPE") : true));
			query.setDistinct(true);
			int totalCount = DBUtil.getUnmodifiedQueryCount(query);
			int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")) : 25;
			int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.getString("PAGE")) : 1;
			int maxPageNav = totalCount / recPerPage;
			// Unlike getTableData, page 0 or below is moved to the last page here. With 60 users
			// and 25 per page, page 0 becomes page 3.
			if (pageNav <= 0 || pageNav > maxPageNav) {
				if (totalCount % recPerPage == 0) {
					pageNav = maxPageNav;
				} else {
					pageNav = maxPageNav + 1;
				}
			}
			int startCount = (1 + (recPerPage * pageNav) - recPerPage);
			Range r = new Range(startCount, (recPerPage < totalCount ? recPerPage : totalCount));
			query.setRange(r);
			DataObject obj = CommonUtil.getPersistenceLite().get(query);
			Iterator rows = obj.getRows("AaaLogin");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Object shareduserName = AuthConstants.O365_AUTHENTICATION.equals(row.get("DOMAINNAME")) ? row.get("NAME") : row.get("NAME") + "@" + row.get("DOMAINNAME");
				data.put(new JSONObject().put("SERVER_VALUE", row.get("USER_ID")).put("CLIENT_VALUE", shareduserName));
			}
			navigation.put("START", totalCount == 0 ? 0 : startCount);
			navigation.put("END", totalCount == 0 ? 0 : (startCount - 1) + data.length());
			navigation.put("TOTAL_COUNT", totalCount);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE", pageNav);
			delegatedUsers.put("ROWS", data);
			delegatedUsers.put("NAVIGATION", navigation);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while fetching delegated users ", exp);
		}
		return delegatedUsers;
	}

	/**
	 * Writes one audit entry in the mail template category with the given target, activity type
	 * and status key. Failures are only logged, so the operation being audited is never undone or
	 * reported as failed.
	 */
	public static void addHDDAudit(Object target, Object activityType, Object status) {
		try {
			JSONObject activity = new JSONObject();
			activity.put("TARGET", target);
			activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MAIL_TEMPLATES);
			activity.put("ACTIVITY_TYPE_ID", activityType);
			activity.put("STATUS", status);
			HDTAuditHandler.updateHDDAudit(activity, false);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while updating HDT Audit Activities ", exp);
		}
	}

	/**
	 * Returns the id and name of each template among ids that is referenced from any module's
	 * reference table. ids may be an array or a subquery column. The templates table is joined to
	 * every reference table, one criterion per reference column is ORed, and the result is grouped
	 * by id and name so each template appears once. The connection is always closed in finally.
	 */
	public static JSONArray getAssignedTemplates(Object ids) throws Exception {
		Connection connection = null;
		DataSet dataSet = null;
		JSONArray assignedTemplates = new JSONArray();
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365NotificationTemplates"));
			Criteria criteria = null;
			for (Module module : Module.values()) {
				JSONObject referenceTableVsColumnMap = module.getReferenceTableVsColumnMap();
				if (referenceTableVsColumnMap != null) {
					Join join = new Join("O365NotificationTemplates", referenceTableVsColumnMap.getString("TABLE_NAME"), new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, 1);
					// Modules can share a reference table, and the same join must not be added
					// twice.
					if (!query.getJoins().contains(join)) {
						query.addJoin(join);
					}
					if (criteria == null) {
						criteria = new Criteria(Column.getColumn(referenceTableVsColumnMap.getString("TABLE_NAME"), referenceTableVsColumnMap.getString("COLUMN_NAME")), null, 1);
					} else {
						criteria = criteria.or(new Criteria(Column.getColumn(referenceTableVsColumnMap.getString("TABLE_NAME"), referenceTableVsColumnMap.getString("COLUMN_NAME")), null, 1));
					}
				}
			}
			query.setCriteria(criteria.and(new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"), ids, 8)));
			query.addSelectColumn(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"));
			query.addSelectColumn(Column.getColumn("O365NotificationTemplates", "TEMPLATE_NAME"));
			List<Column> groupBy = new ArrayList<Column>();
			groupBy.add(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"));
			groupBy.add(Column.getColumn("O365NotificationTemplates", "TEMPLATE_NAME"));
			query.setGroupByClause(new GroupByClause(groupBy));
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				assignedTemplates.put(new JSONObject().put("TEMPLATE_ID", dataSet.getAsLong("TEMPLATE_ID")).put("TEMPLATE_NAME", dataSet.getAsString("TEMPLATE_NAME")));
			}
		} catch (Exception exp) {
			throw exp;
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
		return assignedTemplates;
	}

	/**
	 * Moves ownership of oldUser's templates that are still referenced somewhere to newUser. It
	 * records the previous owner's display text in EXTENDED_PROPERTIES as "Created by ...".
	 * Templates that are not referenced keep oldUser as creator.
	 */
	public static void changeAssignedTemplatesOwner(Long oldUser, Long newUser) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365NotificationTemplates"));
		query.addSelectColumn(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"));
		query.setCriteria(new Criteria(Column.getColumn("O365NotificationTemplates", "CREATED_BY"), oldUser, 0));
		DerivedColumn templateIds = new DerivedColumn("TEMPLATE_ID_1", query);
		JSONArray assignedTemplates = getAssignedTemplates(templateIds);
		Long[] assignedTemplateIds = new Long[assignedTemplates.length()];
		for (int index = 0; index < assignedTemplates.length(); index++) {
			assignedTemplateIds[index] = assignedTemplates.getJSONObject(index).getLong("TEMPLATE_ID");
		}
		UpdateQuery updateQuery = new UpdateQueryImpl("O365NotificationTemplates");
		updateQuery.setUpdateColumn("CREATED_BY", newUser);
		updateQuery.setUpdateColumn("EXTENDED_PROPERTIES", "Created by " + UserHandler.getUserCache(oldUser));
		updateQuery.setCriteria(new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"), assignedTemplateIds, 8));
		CommonUtil.getPersistenceLite().update(updateQuery);
	}

	/**
	 * Lists the names of the records that use a template, for the table's EXTENDED_PROPERTIES
	 * cell. A normal template is checked only against its own module's reference table. The
	 * default template is checked against every module except ALERT.
	 */
	public static JSONArray getConfiguredReports(Long templateId) {
		JSONArray configuredReports = new JSONArray();
		try {
			Module currentModule = templateId.equals(defaultTemplateId) ? null : Module.getModule(((Long) CommonUtil.getPersistenceLite().get("O365NotificationTemplates", new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"), templateId, 0)).getFirstRow("O365NotificationTemplates").get("MODULE")).intValue());
			for (Module module : Module.values()) {
				JSONObject referenceTableVsColumnMap = module.getReferenceTableVsColumnMap();
				if (referenceTableVsColumnMap == null) {
					continue;
				}
				if (currentModule != null && currentModule != null && currentModule != module) {
					continue;
				}
				// The subquery selects the record ids from the module's reference table that point
				// at this template. Each case below then looks up those records' names.
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable(referenceTableVsColumnMap.getString("TABLE_NAME")));
				subQuery.addSelectColumn(Column.getColumn(referenceTableVsColumnMap.getString("TABLE_NAME"), referenceTableVsColumnMap.getString("COLUMN_NAME")));
				subQuery.setCriteria(new Criteria(Column.getColumn(referenceTableVsColumnMap.getString("TABLE_NAME"), "TEMPLATE_ID"), templateId, 0));
				DerivedColumn reportIds = new DerivedColumn("REPORT_IDS", subQuery);
				DataObject obj;
				SelectQuery query;
				switch (module) {
				case MONITORING:
					query = new SelectQueryImpl(Table.getTable("O365MonitorReportProfiles"));
					query.setCriteria(new Criteria(Column.getColumn("O365MonitorReportProfiles", referenceTableVsColumnMap.getString("COLUMN_NAME")), reportIds, 8));
					query.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", referenceTableVsColumnMap.getString("COLUMN_NAME")));
					query.addSelectColumn(Column.getColumn("O365MonitorReportProfiles", "REPORT_PROFILE_NAME"));
					obj = CommonUtil.getPersistenceLite().get(query);
					if (!obj.isEmpty()) {
						Iterator rows = obj.getRows("O365MonitorReportProfiles");
						while (rows.hasNext()) {
							Row row = (Row) rows.next();
							configuredReports.put(row.get("REPORT_PROFILE_NAME"));
						}
					}
					break;
				case ALERT:
					// The ALERT case is reached for the default template only through the loop
					// over all modules, and it is skipped there. For a template whose own module
					// is ALERT, the names come from the same report profile table that SEARCH
					// uses.
					if (currentModule == null) {
						continue;
					}
					// falls through to the report profile lookup
				case SEARCH:
					query = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
					query.setCriteria(new Criteria(Column.getColumn("O365ReportProfiles", referenceTableVsColumnMap.getString("COLUMN_NAME")), reportIds, 8));
					query.addSelectColumn(Column.getColumn("O365ReportProfiles", referenceTableVsColumnMap.getString("COLUMN_NAME")));
					query.addSelectColumn(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_NAME"));
					obj = CommonUtil.getPersistenceLite().get(query);
					if (!obj.isEmpty()) {
						Iterator rows = obj.getRows("O365ReportProfiles");
						while (rows.hasNext()) {
							Row row = (Row) rows.next();
							configuredReports.put(row.get("REPORT_PROFILE_NAME"));
						}
					}
					break;
				case SCHEDULE:
					query = new SelectQueryImpl(Table.getTable("Schedule"));
					// Schedule names are found through the link table, which holds the reference
					// column.
					query.addJoin(new Join("Schedule", "O365ScheduleReports", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2));
					query.setCriteria(new Criteria(Column.getColumn("O365ScheduleReports", referenceTableVsColumnMap.getString("COLUMN_NAME")), reportIds, 8));
					query.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
					query.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
					obj = CommonUtil.getPersistenceLite().get(query);
					if (!obj.isEmpty()) {
						Iterator rows = obj.getRows("Schedule");
						while (rows.hasNext()) {
							Row row = (Row) rows.next();
							configuredReports.put(row.get("SCHEDULE_NAME"));
						}
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while fetching configured reports", exp);
		}
		return configuredReports;
	}
}
