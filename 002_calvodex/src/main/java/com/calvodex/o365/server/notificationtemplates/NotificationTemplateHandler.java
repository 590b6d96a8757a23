/*
 * Extends the framework notification template handler with per-module template links, auditing,
 * sharing and mail assembly. Each Module constant may name a reference table and column that tie
 * templates to a record identified by refID, and getConfiguredTemplates,
 * manageConfiguredTemplates, getOnlyTemplateProperties and getAssignedTemplates all query through
 * that pair. For sending, getConfiguredMailProperties loads the linked templates and passes each
 * one through getMailProperties, which resolves recipients, priority and subject and content
 * macros. The save, delete, copy and share overrides delegate to the superclass first and write an
 * HDT audit entry only when the returned status carries sSTATUS. The listing overrides mark or
 * narrow results using the caller's HDTAuthObject.
 */
package com.calvodex.o365.server.notificationtemplates;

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
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplatesConstants;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplatesUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import com.calvodex.o365.server.security.SecurityHandler;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTemplateHandler extends com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler {

	/**
	 * One shared logger. Most failures in this class are logged here and swallowed, and the method
	 * then returns its empty or partly built result.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");
	private static Map<String, JSONObject> moduleDetailsMap = null;

	public static final String SEND_MAIL_NOTIFICATION_TEMPLATE_TYPE = "SEND_MAIL";
	
	/**
	 * Both paths end in the NotificationTemplates folder under the product webapp.
	 * getMailProperties reads them back as IMG_CONTENT and as part of DIRECTORY_PATH, so changing
	 * them changes the values handed to the mailer.
	 */
	public NotificationTemplateHandler(){
		super();
		setRelativeEmberAppDir(ProductHandler.getRelativeWebappDirectory() + "NotificationTemplates" + File.separator);
		setWebAppContext(ProductHandler.getDefaultWebappContext() + "NotificationTemplates" + File.separator);
	}

	// The framework's getInstance() hands out this handler.
	static {
		setInstance(new NotificationTemplateHandler());
	}

	/**
	 * Ties a module name to the table and column that bind its templates to a referring record.
	 * REPORTS, MANAGEMENT and AUDIT use the no-argument constructor, so both names are null and
	 * every method here skips joins or writes for them. ALERT and SEARCH share one table and one
	 * column.
	 */
	public enum Module {
		REPORTS, MANAGEMENT, AUDIT,
		ALERT("O365ProfileVsNotificationTemplates", "REPORT_PROFILE_ID"),
		MONITORING("O365MonitorVsNotificationTemplates", "MONITOR_REPORT_PROFILE_ID"),
		SEARCH("O365ProfileVsNotificationTemplates", "REPORT_PROFILE_ID"),
		SCHEDULE("O365ScheduleReportVsNotificationTemplates", "SCHEDULE_REPORT_ID"),
		AUTOMATION("O365AutomationVsNotificationTemplates", "AUTOMATION_ID");

		private String refTableName;
		private String refColumnName;

		private Module() {
			this.refTableName = null;
			this.refColumnName = null;
		}

		private Module(String refTableName, String refColName) {
			this.refTableName = refTableName;
			this.refColumnName = refColName;
		}

		/**
		 * The static block below fills this map with each constant's name(). getModule therefore
		 * matches only the exact upper-case names and returns null for anything else. Every caller
		 * in this class dereferences the result inside a try, so an unknown name ends up as an
		 * empty result.
		 */
		private static final Map<String, NotificationTemplateHandler.Module> LOOKUP = new HashMap();

		public String getRefTableName() {
			return this.refTableName;
		}

		public String getRefColumnName() {
			return this.refColumnName;
		}

		public static Module getModule(String uniqueName) {
			return LOOKUP.get(uniqueName);
		}

		static {
			for (Module module : values()) {
				LOOKUP.put(module.name(), module);
			}

		}
	}

	/**
	 * Builds the option lists the template editor needs: the modes without SMS and MAIL_SMS, the
	 * cached module details, the severities and the recipient macros. Attachment formats and
	 * editor options are added only when the notification template params table exists. If either
	 * of those fails, the error is logged at FINE and keys already put stay, so a bad
	 * RT_EDITOR_OPTIONS value still leaves ATTACHMENT_FORMATS in place.
	 */
	public JSONObject getDefaults(Long userID) throws Exception {
		HDTAuthHandler.getDefaultADSResourceBundle();
		JSONObject defaults = new JSONObject();

		Set<NotificationTemplatesConstants.Mode> excludeModes = new HashSet<NotificationTemplatesConstants.Mode>() {
			{
				add(NotificationTemplatesConstants.Mode.SMS);
				add(NotificationTemplatesConstants.Mode.MAIL_SMS);
			}
		};
		defaults.put("MODES", NotificationTemplatesConstants.Mode.getMap(userID, excludeModes));
		defaults.put("MODULES", getAllModuleDetailsCache());
		defaults.put("MAIL_SEVERITY", NotificationTemplatesConstants.MailSeverity.getMap(userID));
		defaults.put("MAIL_RCPT_MACROS_LIST", getModuleMailRecipientMacros());

		Hashtable table = NotificationTemplatesUtil.getNotificationTemplatesParams();
		if (table != null) {
			try {
				JSONArray formats = NotificationTemplatesUtil.getNotificationTemplateAttachmentFormats();
				defaults.put("ATTACHMENT_FORMATS", formats);
				// RT_EDITOR_OPTIONS must be JSON array text. A missing value or any other text
				// throws into the catch below.
				JSONArray editorConfig = new JSONArray((String) table.get("RT_EDITOR_OPTIONS"));
				defaults.put("EDITOR_OPTIONS", editorConfig);
			} catch (Exception e) {
				logger.log(Level.FINE, "Exception while fetching configurations", e);
			}

		}

		return defaults;
	}

	/**
	 * Audits only after the superclass reports success through sSTATUS. A request carrying
	 * TEMPLATE_ID is logged as an edit and any other as an add. The target is the TEMPLATE_NAME
	 * from the request data, not from the stored row.
	 */
	@Override
	public JSONObject saveTemplate(JSONObject data, Long user) throws JSONException {
		JSONObject status = super.saveTemplate(data, user);
		if (status.has("sSTATUS")) {
			boolean isUpdate = data.has("TEMPLATE_ID");
			addHDDAudit(data.get("TEMPLATE_NAME"),
					isUpdate ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED, isUpdate ?
							"o365.delegation.activity_type.edited" : "o365.delegation.activity_type.added");
		}
		return status;
	}

	/**
	 * Writes one delete audit for each name in the superclass's DELETED_TEMPLATES array. A JSON
	 * failure, such as that key being absent, stops the loop and is logged at FINE. Later names
	 * then go unaudited, while the returned status is unchanged.
	 */
	@Override
	public JSONObject deleteTemplates(JSONArray jsonArray, Long user) {
		JSONObject status = super.deleteTemplates(jsonArray, user);
		if (status.has("sSTATUS")) {
			try {
				JSONArray deletedTemplates = status.getJSONArray("DELETED_TEMPLATES");
				for (int index = 0; index < deletedTemplates.length(); index++) {
					addHDDAudit(deletedTemplates.get(index),
							HDTAuditHandler.DELETE_ACTIVITY, "o365.delegation.activity_type.deleted");
				}
			} catch (JSONException e) {
				logger.log(Level.FINE, "Exception while adding HDT audit", e);
			}
		}
		return status;
	}

	@Override
	public JSONObject copyTemplate(Long templateID, String copyNumberInterfix, Long userId) {
		JSONObject status = super.copyTemplate(templateID, copyNumberInterfix, userId);
		if (status.has("sSTATUS")) {
			// The audit target is the name of the new copy.
			addHDDAudit(status.opt("TEMPLATE_NAME"), HDTAuditHandler.COPIED, "o365.delegation.activity_type.copied");
		}
		return status;
	}

	/**
	 * Returns the id and name of each template that matches criteria and also passes the OR-ed
	 * per-module reference-column criteria built below. criteria goes straight into the id
	 * criterion, so it may be a value array or a DerivedColumn sub-query, as
	 * changeAssignedTemplatesOwner passes. Exceptions propagate, and the finally closes the data
	 * set before the connection.
	 */
	@Override
	public JSONArray getAssignedTemplates(Object criteria) throws Exception {
		Connection connection = null;
		DataSet dataSet = null;
		JSONArray assignedTemplates = new JSONArray();
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
			Criteria crit = null;
			// Each module with both reference names adds a join to its table and one more OR
			// branch on its reference column. Adding a module that has a reference table therefore
			// widens this query with no other change.
			for (Module module : Module.values()) {
				String refTableName = module.getRefTableName();
				String refColName = module.getRefColumnName();
				if ((refTableName != null) && (refColName != null)) {
					Join join = new Join("ADSNotificationTemplates", refTableName, new String[]{"NOTIFICATION_TEMPLATE_ID"},
							new String[]{"NOTIFICATION_TEMPLATE_ID"}, 1);
					// ALERT and SEARCH name the same table, so without this check the second of
					// them would join that table again.
					if (!query.getJoins().contains(join)) {
						query.addJoin(join);
					}
					if (crit == null) {
						crit = new Criteria(Column.getColumn(refTableName, refColName), null, 1);
					} else {
						crit = crit.or(new Criteria(Column.getColumn(refTableName, refColName), null, 1));
					}
				}
			}
			// Reached only when no module has a reference table. The method then returns an empty
			// array without running a query.
			if (crit == null) {
				return assignedTemplates;
			}
			query.setCriteria(crit.and(new Criteria(
					Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), criteria, 8)));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_NAME"));
			// Joining several reference tables can yield the same template once per matching
			// reference row. Grouping by id and name collapses those into one entry per template.
			List<Column> groupBy = new ArrayList<>();
			groupBy.add(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
			groupBy.add(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_NAME"));
			query.setGroupByClause(new GroupByClause(groupBy));
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				assignedTemplates.put(new JSONObject()
					.put("NOTIFICATION_TEMPLATE_ID", dataSet.getAsLong("NOTIFICATION_TEMPLATE_ID"))
					.put("TEMPLATE_NAME", dataSet.getAsString("TEMPLATE_NAME")));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
		return assignedTemplates;
	}

	/**
	 * Lists the id and translated name of the templates linked to refID through the module's
	 * reference table. A module without a reference table gets no join and no criteria, so the
	 * query returns every template. An unknown module name, or any other failure, is logged at
	 * INFO and leaves the array empty or partly filled.
	 */
	public static JSONArray getOnlyTemplateProperties(String moduleUniqueName, Long refID) {
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		JSONArray result = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_NAME"));
			Module module = Module.getModule(moduleUniqueName);
			String refTableName = module.getRefTableName();
			String refColName = module.getRefColumnName();
			if ((refTableName != null) && (refColName != null)) {
				Join join = new Join("ADSNotificationTemplates", refTableName, new String[] { "NOTIFICATION_TEMPLATE_ID" },
						new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1);
				query.addJoin(join);
				query.setCriteria(
						new Criteria(Column.getColumn(refTableName, refColName), refID, 0));
			}
			DataObject object = CommonUtil.getPersistenceLite().get(query);
			if (!object.isEmpty()) {
				Iterator rows = object.getRows("ADSNotificationTemplates");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					JSONObject obj = new JSONObject();
					Long templateID = (Long) row.get("NOTIFICATION_TEMPLATE_ID");
					String templaterName = (String) row.get("TEMPLATE_NAME");
					obj.put("TEMPLATE_ID", templateID);
					// TEMPLATE_NAME may be a resource key. It is translated with the bundle from
					// getDefaultADSResourceBundle() called without a user id, not the requesting
					// user's bundle.
					obj.put("TEMPLATE_NAME", rb.getString(templaterName));
					result.put(obj);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "NotificationTemplateHandler Exception:: getOnlyTemplateProperties", e);
		}

		return result;
	}

	/**
	 * Works in two steps. First it collects the template ids linked to refID in the module's
	 * reference table, then it loads them through getTemplatesProperties for userId. For SCHEDULE
	 * it also copies per-link flags into each template's config, and getMailProperties later turns
	 * those into DONT_ATTACH_EMPTY_FILE and COMPRESS_ATTACHMENTS. Any exception, including one
	 * from an unknown module name, is logged and yields an empty list.
	 */
	public static List<NotificationTemplate> getConfiguredTemplates(String moduleUniqueName, Long refID, Long userId) {
		Connection connection = null;
		DataSet dataSet = null;
		List<NotificationTemplate> notificationTemplates = new ArrayList();
		try {

			List<Long> templateIds = new ArrayList<>();
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			SelectQuery query = new SelectQueryImpl(Table.getTable("O365NotificationTemplates"));
			query.addSelectColumn(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"));
			Module module = Module.getModule(moduleUniqueName);
			String refTableName = module.getRefTableName();
			String refColName = module.getRefColumnName();
			if ((refTableName != null) && (refColName != null)) {
				Join join = new Join("O365NotificationTemplates", refTableName, new String[] { "TEMPLATE_ID" },
						new String[] { "NOTIFICATION_TEMPLATE_ID" }, 1);

				query.addJoin(join);
				query.setCriteria(
						new Criteria(Column.getColumn(refTableName, refColName), refID, 0));
				query.addSelectColumn(
						Column.getColumn(refTableName, "NOTIFICATION_TEMPLATE_ID"));

			}
			// The ids read here come from the reference table's NOTIFICATION_TEMPLATE_ID column,
			// which the join matches against TEMPLATE_ID.
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				templateIds.add(dataSet.getAsLong("NOTIFICATION_TEMPLATE_ID"));
			}

			if (!"SCHEDULE".equals(moduleUniqueName)) {
				return NotificationTemplateHandler.getInstance().getTemplatesProperties(templateIds,userId);
			} else {
				// Loads every reference row for this refID once, then picks each template's row
				// out of the in-memory DataObject instead of querying once per template.
				DataObject dataObject = CommonUtil.getPersistenceLite().get(refTableName,
						new Criteria(Column.getColumn(refTableName, refColName), refID, 0));
				
				List<NotificationTemplate> templateList = NotificationTemplateHandler.getInstance()
						.getTemplatesProperties(templateIds,userId);
				for (NotificationTemplate template : templateList) {
					Row row = dataObject.getRow(refTableName,
							new Criteria(Column.getColumn(refTableName, "NOTIFICATION_TEMPLATE_ID"),
									template.getTemplateId(), 0));
					// Flags are only ever added as true. An absent or false column adds nothing.
					// Example: COMPRESS_ATTACHMENTS true and DONT_ATTACH_EMPTY_FILE null turn a
					// null config into {"COMPRESS_ATTACHMENTS":true}.
					if (row != null) {
						Boolean compressAttachments = (Boolean) row.get("COMPRESS_ATTACHMENTS");
						Boolean dontAttachEmptyFile = (Boolean) row.get("DONT_ATTACH_EMPTY_FILE");
						JSONObject config = template.getTemplateConfig();
						if (config == null) {
							config = new JSONObject();
						}
						if ((compressAttachments != null) && (compressAttachments.booleanValue())) {
							config.put("COMPRESS_ATTACHMENTS", true);
						}
						if ((dontAttachEmptyFile != null) && (dontAttachEmptyFile.booleanValue())) {
							config.put("DONT_ATTACH_EMPTY_FILE", true);
						}
						template.setTemplateConfig(config);
					}
				}
				
				return templateList;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "getconfiguredTemplates", e);
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
		return notificationTemplates;
	}

	/**
	 * The templates of the template page (O365NotificationTemplates), whose ids the modules'
	 * reference tables hold; a name, subject or content that is a resource key is translated.
	 */
	@Override
	public List<NotificationTemplate> getTemplatesProperties(List<Long> templateIds, Long userId) {
		List<NotificationTemplate> templates = new ArrayList<>();
		// A null or empty id list returns an empty list without querying.
		if (templateIds == null || templateIds.isEmpty()) {
			return templates;
		}
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
			DataObject dObj = CommonUtil.getPersistenceLite().get("O365NotificationTemplates",
					new Criteria(Column.getColumn("O365NotificationTemplates", "TEMPLATE_ID"), templateIds.toArray(), 8));
			Iterator<Row> rows = dObj.getRows("O365NotificationTemplates");
			while (rows.hasNext()) {
				Row row = rows.next();
				// Each row becomes a MAIL-mode template, and a null MAIL_SEVERITY defaults to
				// MEDIUM. MAIL_TO and MAIL_CC are comma lists: null becomes empty, and
				// StringUtils.split drops empty tokens, so "a@x,,b@y" gives ["a@x","b@y"].
				// MAIL_ATTACHMENT must be JSON array text. The config argument is null here, and
				// getConfiguredTemplates fills it for SCHEDULE.
				Object severity = row.get("MAIL_SEVERITY");
				Object attachments = row.get("MAIL_ATTACHMENT");
				templates.add(new NotificationTemplate((Long) row.get("TEMPLATE_ID"), rb.getString((String) row.get("TEMPLATE_NAME")),
						NotificationTemplatesConstants.Mode.MAIL.getValue(),
						severity == null ? NotificationTemplatesConstants.MailSeverity.MEDIUM.getValue() : Integer.valueOf(severity.toString()),
						rb.getString((String) row.get("MAIL_SUBJECT")), rb.getString((String) row.get("MAIL_CONTENT")),
						new JSONArray(StringUtils.split(StringUtils.defaultString((String) row.get("MAIL_TO")), ",")),
						new JSONArray(StringUtils.split(StringUtils.defaultString((String) row.get("MAIL_CC")), ",")),
						attachments == null ? new JSONArray() : new JSONArray(attachments.toString()), null));
			}
		} catch (Exception e) {
			// A failure on any row is logged at SEVERE, and the method returns the templates built
			// before it.
			logger.log(Level.SEVERE, "Exception while fetching notification templates " + templateIds, e);
		}
		return templates;
	}

	/**
	 * Reads ADMIN_MAIL_ID from the mail settings. A missing key or a settings failure is logged
	 * and leaves the empty string.
	 */
	public static String getAdminMailId() {
		String adminMailId = "";

		try {
			adminMailId = MailHandler.getMailSettings().getString("ADMIN_MAIL_ID");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching admin mail Id ", e);
		}

		return adminMailId;
	}

	/**
	 * Builds login@domain for a technician: from the current session credential when userId is
	 * null, and from the AaaLogin row otherwise. O365_AUTHENTICATION-domain users get no such
	 * address, nor does any user while ProductHandler.isIntegratedProduct is set. Any blank result
	 * falls back to getAdminMailId. Example: login "tech" in domain "corp" gives "tech@corp".
	 */
	public static String getTechnicianMailId(Long userId) {
		String technicianMailId = "";

		try {
			if (userId == null) {
				Credential credential = AuthUtil.getUserCredential();
				if ((credential != null)
						&& (!credential.getDomainName().equals(AuthConstants.O365_AUTHENTICATION))
						&& (!ProductHandler.isIntegratedProduct)) {
					technicianMailId = credential.getLoginName() + "@" + credential.getDomainName();
				}
			} else {
				// A missing AaaLogin row leaves the address blank, so the admin address is used
				// instead.
				DataObject userObj = CommonUtil.getPersistenceLite().get("AaaLogin", new Criteria(
						Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
				if (!userObj.isEmpty()) {
					Row userRow = userObj.getFirstRow("AaaLogin");
					String loginName = (String) userRow.get("NAME");
					String domainName = (String) userRow.get("DOMAINNAME");
					if (!domainName.equals(AuthConstants.O365_AUTHENTICATION)
							&& (!ProductHandler.isIntegratedProduct)) {
						technicianMailId = loginName + "@" + domainName;
					}
				}
			}
			if (StringUtils.isBlank(technicianMailId)) {
				technicianMailId = getAdminMailId();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching technician mail Id ", e);
		}

		return technicianMailId;
	}

	/**
	 * Turns one template into the property map the mailer reads. The map of %Admin% and
	 * %Technician% to addresses is passed to getToMacros and getCcMacros, and their results are
	 * appended after the fixed ids. Example: to ids ["a@x"] and macro results ["adm@x"], joined by
	 * JSONUtil.joinWithSeparator, give TO_ADDRESSES "a@x,adm@x". With no fixed ids there is no
	 * leading comma. TO_ADDRESSES stays a comma string, while CC_ADDRESS is split into an array,
	 * or null when blank.
	 */
	public static JSONObject getMailProperties(NotificationTemplate notificationTemplate, Long userId,
			Map<String, Object> macroValueMap) throws Exception {
		JSONObject mailProperties = new JSONObject();
		String toAddresses = "";
		String ccAddresses = "";
		Map<String, String> rcptMacrosMap = new HashMap();
		rcptMacrosMap.put("%Admin%", getAdminMailId());
		rcptMacrosMap.put("%Technician%", getTechnicianMailId(userId));

		JSONArray toMailIds = notificationTemplate.getToMailIds();
		toAddresses = JSONUtil.joinWithSeparator(toMailIds, ",");
		JSONArray toMacros = notificationTemplate.getToMacros(rcptMacrosMap);
		toAddresses = toAddresses + (StringUtils.isNotBlank(toAddresses) ? "," : "")
				+ JSONUtil.joinWithSeparator(toMacros, ",");

		JSONArray ccMailIds = notificationTemplate.getCcMailIds();
		ccAddresses = JSONUtil.joinWithSeparator(ccMailIds, ",");
		JSONArray ccMacros = notificationTemplate.getCcMacros(rcptMacrosMap);
		ccAddresses = ccAddresses + (StringUtils.isNotBlank(ccAddresses) ? "," : "")
				+ JSONUtil.joinWithSeparator(ccMacros, ",");

		// Severity is compared with LOW and then HIGH. Any other value, MEDIUM or an unlisted
		// number, becomes "Medium".
		Integer severity = notificationTemplate.getMailSeverity();
		String priority = severity == NotificationTemplatesConstants.MailSeverity.LOW.getValue()
				? "Low"
				: severity == NotificationTemplatesConstants.MailSeverity.HIGH.getValue() ? "High" : "Medium";

		mailProperties.put("TO_ADDRESSES", toAddresses);
		mailProperties.put("CC_ADDRESS", StringUtils.isNotBlank(ccAddresses) ? ccAddresses.split(",") : null);
		mailProperties.put("PRIORITY", priority);
		mailProperties.put("FILE_NAME", notificationTemplate.getMailAttachmentDetails());
		mailProperties.put("IMG_CONTENT", NotificationTemplateHandler.getInstance().getWebAppContext());
		mailProperties.put("ATTACHMENT_TYPE", "FILE");
		mailProperties.put("DIRECTORY_PATH", ProductHandler.INSTALL_LOCATION + File.separator
				+ NotificationTemplateHandler.getInstance().getRelativeEmberAppDirectory());

		// Each flag is true only when the template config holds it as true, as
		// getConfiguredTemplates sets for SCHEDULE links. A null config gives false for both.
		JSONObject config = notificationTemplate.getTemplateConfig();
		mailProperties.put("DONT_ATTACH_EMPTY_FILE",
				config != null && config.optBoolean("DONT_ATTACH_EMPTY_FILE"));
		mailProperties.put("COMPRESS_ATTACHMENTS",
				config != null && config.optBoolean("COMPRESS_ATTACHMENTS"));

		String mailSubject = notificationTemplate.getMailSubject();
		String mailContent = notificationTemplate.getMailContent();
		// Each key K replaces every %K% in the subject and the content. The key forms part of a
		// regex pattern, while quoteReplacement keeps the value literal, so a value such as "$5"
		// is not read as a group reference. Values are cast to String, and the subject and content
		// must be non-null whenever the map is given.
		if (macroValueMap != null) {
			for (String macro : macroValueMap.keySet()) {
				mailSubject = mailSubject.replaceAll("%" + macro + "%",
						Matcher.quoteReplacement((String) macroValueMap.get(macro)));
				mailContent = mailContent.replaceAll("%" + macro + "%",
						Matcher.quoteReplacement((String) macroValueMap.get(macro)));
				logger.log(Level.INFO, "macro key: " + macro + "value: " + macroValueMap.get(macro));
			}
		}

		mailProperties.put("SUBJECT", mailSubject);
		mailProperties.put("MESSAGE", mailContent);

		return mailProperties;
	}

	/**
	 * Runs getConfiguredTemplates, then getMailProperties for each template, keeping their order.
	 * An empty array means no template is linked or the lookup failed.
	 */
	public static JSONArray getConfiguredMailProperties(String moduleUniqueName, Long refID, Long userId,
			Map<String, Object> macroValueMap) throws Exception {
		List<NotificationTemplate> notificationTemplates = getConfiguredTemplates(moduleUniqueName, refID, userId);
		JSONArray mailProperties = new JSONArray();
		for (int i = 0; i < notificationTemplates.size(); i++) {
			NotificationTemplate template = notificationTemplates.get(i);
			JSONObject mailProps = getMailProperties(template, userId, macroValueMap);
			mailProperties.put(mailProps);
		}

		return mailProperties;
	}

	/**
	 * Brings the module's reference rows for refID in line with mailTemplates. A null array, which
	 * getTemplateIds returns only for null input, deletes every row for refID. Otherwise the rows
	 * are loaded, those matched by the criterion on the new id list are removed, and each pair of
	 * refID and template id not yet present is added. A single update then writes the DataObject.
	 * A module without a reference table does nothing, and failures are only logged.
	 */
	public static void manageConfiguredTemplates(String moduleUniqueName, Long refID, JSONArray mailTemplates) {
		try {
			List<Long> templateIds = getTemplateIds(mailTemplates);
			Module module = Module.getModule(moduleUniqueName);
			String referenceTable = module.getRefTableName();
			String referenceColumn = module.getRefColumnName();
			if ((referenceTable != null) && (referenceColumn != null)) {
				// An empty JSON array gives an empty but non-null list, so it takes the
				// load-and-update path, not this bulk delete.
				if (templateIds == null) {
					DeleteQuery deleteQuery = new DeleteQueryImpl(referenceTable);
					deleteQuery.setCriteria(
							new Criteria(Column.getColumn(referenceTable, referenceColumn), refID, 0));
					CommonUtil.getPersistenceLite().delete(deleteQuery);
				} else {
					DataObject obj = CommonUtil.getPersistenceLite().get(referenceTable,
							new Criteria(Column.getColumn(referenceTable, referenceColumn), refID, 0));
					obj.deleteRows(referenceTable,
							new Criteria(Column.getColumn(referenceTable, "NOTIFICATION_TEMPLATE_ID"),
									templateIds.toArray(), 9));
					for (int i = 0; i < templateIds.size(); i++) {
						Row row = new Row(referenceTable);
						row.set(referenceColumn, refID);
						row.set("NOTIFICATION_TEMPLATE_ID", templateIds.get(i));
						Criteria uniqueCrit = new Criteria(
								Column.getColumn(referenceTable, referenceColumn), refID, 0)
										.and(Column.getColumn(referenceTable, "NOTIFICATION_TEMPLATE_ID"),
												templateIds.get(i), 0);
						if (obj.getRow(referenceTable, uniqueCrit) == null) {
							obj.addRow(row);
						}
					}
					CommonUtil.getPersistenceLite().update(obj);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while managing mail templates ", e);
		}
	}

	/**
	 * Returns null only for a null array, which manageConfiguredTemplates treats as remove all.
	 * Each element must hold a numeric TEMPLATE_ID. A failure part way through is logged and
	 * returns the ids read so far, so [{"TEMPLATE_ID":5},{}] yields [5].
	 */
	public static List<Long> getTemplateIds(JSONArray mailTemplates) {
		List<Long> templateIds = null;

		try {
			if (mailTemplates != null) {
				templateIds = new ArrayList();
				for (int index = 0; index < mailTemplates.length(); index++) {
					templateIds.add(Long.valueOf(mailTemplates.getJSONObject(index).getLong("TEMPLATE_ID")));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while fetching mail template Ids ", e);
		}

		return templateIds;
	}

	/**
	 * Loads one template with its share rows and the logins they point to. SHARED_USERS is filled
	 * only for the RESTRICTED share type. SHARE_TYPE is returned whenever the template row exists.
	 * An empty result puts the translated deleted-template message under eSTATUS. On an exception
	 * the object is returned as far as it was built.
	 */
	public JSONObject getShareSettings(Long templateID, Long userId) {
		JSONObject sharedSettings = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
			query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesShare",
					new String[]{"NOTIFICATION_TEMPLATE_ID"}, new String[]{"NOTIFICATION_TEMPLATE_ID"}, 1));
			query.addJoin(new Join("ADSNotificationTemplatesShare", "AaaLogin",
					new String[]{"SHARED_USER_ID"}, new String[]{"USER_ID"}, 1));
			Criteria criteria = new Criteria(
					Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateID, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"));
			// The share table's id column is selected under the alias TEMPLATE_ID_1, which keeps
			// it apart from the main table's column of the same name.
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID", "TEMPLATE_ID_1"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			DataObject dObj = CommonUtil.getPersistenceLite().get(query);
			if (!dObj.isEmpty()) {
				Row templateRow = dObj.getFirstRow("ADSNotificationTemplates");
				int shareType = ((Integer) templateRow.get("SHARE_TYPE")).intValue();
				if (shareType == NotificationTemplatesConstants.ShareType.RESTRICTED.getValue()) {
					Iterator itr = dObj.getRows("AaaLogin");
					JSONArray sharedUsers = new JSONArray();
					while (itr.hasNext()) {
						Row shareRow = (Row) itr.next();
						// O365_AUTHENTICATION-domain accounts show the bare login name; others
						// show name@domain, the same format getShareableUsers uses.
						Object shareduserName = AuthConstants.O365_AUTHENTICATION.equals(shareRow.get("DOMAINNAME"))
								? shareRow.get("NAME")
								: shareRow.get("NAME") + "@" + shareRow.get("DOMAINNAME");
						sharedUsers.put(new JSONObject()
								.put("SERVER_VALUE", shareRow.get("USER_ID"))
								.put("CLIENT_VALUE", shareduserName));
					}
					sharedSettings.put("SHARED_USERS", sharedUsers);
				}
				sharedSettings.put("SHARE_TYPE", Integer.valueOf(shareType));
			} else {
				sharedSettings.put("eSTATUS", rb.getString("o365.admin.notify_temp.template_deleted"));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching shared users ", e);
		}
		return sharedSettings;
	}

	/**
	 * Audits a successful share under the TEMPLATE_NAME the superclass returned, or an empty
	 * target when there is none.
	 */
	@Override
	public JSONObject saveShareSettings(JSONObject shareSettings, Long userId) {
		JSONObject status = super.saveShareSettings(shareSettings, userId);
		if (status.has("sSTATUS")) {
			String templateName = status.optString("TEMPLATE_NAME");
			addHDDAudit(templateName, HDTAuditHandler.SHARED, "o365.delegation.activity_type.shared");
		}
		return status;
	}

	/**
	 * Lists, one page at a time, the delegated users offered for sharing a template. navString is
	 * an optional JSON object with SEARCH, SORT_TYPE, RECORDS_PER_PAGE and PAGE. The same object
	 * comes back under NAVIGATION with START, END, TOTAL_COUNT and the page actually used. An
	 * ACTION_NAME criterion over the module's allowed actions is combined with USER_ID criteria
	 * against the caller, the default admin and the template's creator. Any failure, such as a
	 * missing template, leaves the result empty or partial.
	 */
	public JSONObject getShareableUsers(String navString, Long templateId, Long loginUserId)
	{
		JSONObject delegatedUsers = new JSONObject();
		try
		{
			JSONArray data = new JSONArray();
			JSONObject navigation = navString!=null ? new JSONObject(navString) : new JSONObject();

			SelectQuery getQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
			Criteria c = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), templateId, 0);
            Join join = new Join("ADSNotificationTemplates", "ADSNotificationTemplatesModules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1);
            getQuery.setCriteria(c);
            getQuery.addJoin(join);
            getQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "*"));
			getQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "*"));
            DataObject object = CommonUtil.getPersistenceLite().get(getQuery);
			Row templateRow = object.getFirstRow("ADSNotificationTemplates");
			Long createdBy = (Long)templateRow.get("CREATED_BY_USER_ID");
			Row moduleRow = object.getFirstRow("ADSNotificationTemplatesModules");
			String module = (String)moduleRow.get("MODULE_NAME");

			// Actions a technician needs to be allowed to use templates of this module
			ArrayList<String> allowedActions = new ArrayList<>();
			allowedActions.add("NOTIFICATION_TEMPLATES");

			// Every constant except AUTOMATION has a case, and AUTOMATION keeps only
			// NOTIFICATION_TEMPLATES. An unknown module name makes the switch throw on null, and
			// the catch turns that into an empty result.
			Module tempModule = Module.getModule(module);
			switch (tempModule) {
				case REPORTS : {
					allowedActions.add("REPORTS");
					allowedActions.add("DELEGATION");
					break;
				} 
				case MANAGEMENT : {
					allowedActions.add("MANAGEMENT");
					break;
				} 
				case AUDIT : {
					allowedActions.add("AUDIT");
					break;
				} 
				case ALERT : {
					allowedActions.add("ALERT");
					allowedActions.add("ALERT_PROFILES");
					break;
				} 
				case MONITORING : {
					allowedActions.add("MONITORING");
					allowedActions.add("MONITOR_PROFILES");
					break;
				} 
				case SEARCH : {
					allowedActions.add("SECURITY");
					allowedActions.add("SECURITY_PROFILES");
					break;
				} 
				case SCHEDULE : {
					allowedActions.add("SCHEDULE_REPORTS");
					break;
				}
				default:
					break;
			}

			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			query.addJoin(new Join("AaaLogin", "O365DelegatedVtenants",
					new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
			query.addJoin(new Join("O365DelegatedVtenants", "ADSRoleVsActions",
					new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
			query.addJoin(new Join("ADSRoleVsActions", "ADSActions",
					new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1));

			Criteria criteria = new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), allowedActions.toArray(), 8); 
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), loginUserId, 1)); 
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), RoleHandler.getDefaultAdminUserId(), 1));
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), createdBy, 1));
			if (navigation.has("SEARCH"))
			{
				criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), navigation.getString("SEARCH"), 12,false));
			}
			query.setCriteria(criteria);
			query.addSelectColumns(DBUtil.getSelectColumnList("AaaLogin",new String[]{"LOGIN_ID", "USER_ID", "NAME", "DOMAINNAME"}));

			ArrayList<Column> groupByColumns = DBUtil.getSelectColumnList("AaaLogin",new String[]{"LOGIN_ID", "USER_ID", "NAME", "DOMAINNAME"});
			groupByColumns.add(Column.getColumn("O365DelegatedVtenants","ROLE_ID"));
			GroupByClause gr = new GroupByClause(groupByColumns);
			query.setGroupByClause(gr);
			query.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"),
					navigation.has("SORT_TYPE") ? navigation.getBoolean("SORT_TYPE") : true));
			query.setDistinct(true);
			// The count is taken before a range is set, so TOTAL_COUNT covers every matching user,
			// not one page.
			int totalCount = DBUtil.getUnmodifiedQueryCount(query);
			// Defaults are 25 rows per page and page 1.
			int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.getString("RECORDS_PER_PAGE"))
					: 25;
			int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.getString("PAGE")) : 1;
			// An out-of-range page moves to the last page. Example: 60 users at 25 per page give
			// maxPageNav 2. PAGE 5 fails the check, 60 % 25 is 10, so the page becomes 3 and
			// startCount is 1 + 75 - 25 = 51. With 50 users the remainder is 0 and the page
			// becomes 2.
			int maxPageNav = totalCount / recPerPage;
			if ((pageNav <= 0) || (pageNav > maxPageNav)) {
				if (totalCount % recPerPage == 0) {
					pageNav = maxPageNav;
				} else {
					pageNav = maxPageNav + 1;
				}
			}
			int startCount = 1 + recPerPage * pageNav - recPerPage;
			// The range length is the smaller of the page size and the total, so 10 users at 25
			// per page request 10 rows starting at startCount.
			Range r = new Range(startCount,
					recPerPage < totalCount ? recPerPage : totalCount);
			query.setRange(r);
			DataObject obj = CommonUtil.getPersistenceLite().get(query);
			Iterator rows = obj.getRows("AaaLogin");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Object shareduserName = AuthConstants.O365_AUTHENTICATION.equals(row.get("DOMAINNAME")) ? row.get("NAME")
						: row.get("NAME") + "@" + row.get("DOMAINNAME");
				data.put(new JSONObject().put("SERVER_VALUE", row.get("USER_ID")).put("CLIENT_VALUE", shareduserName));
			}
			// START and END are the 1-based positions of this page's rows, and both are 0 when
			// nothing matched. END counts the rows actually returned, so the third page in the
			// example above reports 51 to 60.
			navigation.put("START", totalCount == 0 ? 0 : startCount);
			navigation.put("END", totalCount == 0 ? 0 : startCount - 1 + data.length());
			navigation.put("TOTAL_COUNT", totalCount);
			navigation.put("RECORDS_PER_PAGE", recPerPage);
			navigation.put("PAGE", pageNav);
			delegatedUsers.put("ROWS", data);
			delegatedUsers.put("NAVIGATION", navigation);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while fetching delegated users ", e);
		}
		return delegatedUsers;
	}

	/**
	 * Returns the default mail subject and content, keyed by the lower-cased module name (ALERT
	 * reads o365.notification_template.default.alert_mail_subject), plus the module's
	 * CONTENT_MACROS. For ALERT, MONITORING and SEARCH, the SEND_MAIL type swaps in the send-mail
	 * defaults and leaves the macro list empty. SCHEDULE gets its macros for any type. A null or
	 * unknown module name throws inside the try, so the result may lack some keys.
	 */
	public JSONObject getModuleDetails(String moduleUniqueName, String notificationTemplateType, Long userId)
	{
		JSONObject result = new JSONObject();
		JSONArray contentMacros = new JSONArray();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			result.put("DEFAULT_MAIL_SUBJECT",
					rb.getString("o365.notification_template.default." + moduleUniqueName.toLowerCase() + "_mail_subject"));
			result.put("DEFAULT_MAIL_CONTENT",
					rb.getString("o365.notification_template.default." + moduleUniqueName.toLowerCase() + "_mail_content"));
			Module module = Module.getModule(moduleUniqueName);
			switch (module) {
				case ALERT : {
					if (SEND_MAIL_NOTIFICATION_TEMPLATE_TYPE.equals(notificationTemplateType)) {
						result.put("DEFAULT_MAIL_SUBJECT",
								rb.getString("o365.notification_template.default.alert_send_mail_subject"));
						result.put("DEFAULT_MAIL_CONTENT",
								rb.getString("o365.notification_template.default.alert_send_mail_content"));
					}
					else {
						contentMacros = ProfileHandler.getProfileMacros();
					}
					break;
				} 
				case MONITORING : {
					if (SEND_MAIL_NOTIFICATION_TEMPLATE_TYPE.equals(notificationTemplateType)) {
							result.put("DEFAULT_MAIL_SUBJECT",
								rb.getString("o365.notification_template.default.monitoring_send_mail_subject"));
							result.put("DEFAULT_MAIL_CONTENT",
										rb.getString("o365.notification_template.default.monitoring_send_mail_content"));
					}
					else {
						contentMacros = MonitorHandler.getMonitorProfileMacros();
					}	
					break;
				} 
				case SEARCH : {
					if (SEND_MAIL_NOTIFICATION_TEMPLATE_TYPE.equals(notificationTemplateType)) {
						result.put("DEFAULT_MAIL_SUBJECT",
							rb.getString("o365.notification_template.default.search_send_mail_subject"));
						result.put("DEFAULT_MAIL_CONTENT",
								rb.getString("o365.notification_template.default.search_send_mail_content"));
					}
					else {
						contentMacros = SecurityHandler.getSecurityProfileMacros();
					}
					break;
				} 
				case SCHEDULE : {
					contentMacros = ScheduleHandler.getScheduleMacros();
					break;
				}
				default:
					break;
			}
			result.put("CONTENT_MACROS", contentMacros);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching macros ", e);
		}
		return result;
	}

	/**
	 * Sends one activity under the mail template category to HDTAuditHandler.updateHDDAudit, with
	 * false as the second argument. STATUS receives an activity key such as
	 * o365.delegation.activity_type.added. Failures are only logged, so an audit error never
	 * changes the status the overriding methods return.
	 */
	public void addHDDAudit(Object target, Object activityType, Object status){
		try {
			JSONObject activity = new JSONObject();
			activity.put("TARGET", target);
			activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MAIL_TEMPLATES);
			activity.put("ACTIVITY_TYPE_ID", activityType);
			activity.put("STATUS", status);
			HDTAuditHandler.updateHDDAudit(activity, false);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating HDT Audit Activities ", e);
		}

	}

	// Marks templates the user may not edit as view only
	@Override
	public JSONArray getTemplates(Object templateIdsObj, JSONObject filterCriteria, Long userId) throws Exception {
		JSONArray resultArray = super.getTemplates(templateIdsObj, filterCriteria, userId);
		// With a null userId the superclass result is returned as is, with no VIEW_ONLY key.
		if (userId != null) {
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			for (int i = 0; i < resultArray.length(); i++) {
				JSONObject object = resultArray.getJSONObject(i);
				// A template without CREATED_BY_USER_ID reads as -1, so it could match only userId
				// -1.
				Long createdBy = object.optLong("CREATED_BY_USER_ID", -1);
				Boolean isDefault = object.optBoolean("IS_DEFAULT");
				// Default templates are always view only, even for the default admin. Other
				// templates are editable by the default admin and by their creator.
				if ((isDefault == false) && (authObject.isDefaultAdmin || userId.equals(createdBy))) {
					object.put("VIEW_ONLY", false);
				} else {
					object.put("VIEW_ONLY", true);
				}
			}
		}
		return resultArray;
	}

	/**
	 * Adds visibility and type filters to the superclass criteria. The default admin gets no
	 * visibility filter. For other users the OR-ed branches test for a null creator, share type
	 * ALL, and RESTRICTED share type with the id checked against the sub-query of userId's share
	 * rows. A fourth branch on userId as creator is added only while authObject.lhsMenus contains
	 * NOTIFICATION_TEMPLATES.
	 */
	@Override
	public Criteria getSelectionCriteria(JSONObject filterCriteria, Long userId) {
		Criteria resultCrit = super.getSelectionCriteria(filterCriteria, userId);
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
		Criteria userCriteria = null;
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplatesShare"));
        subQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID"));
        subQuery.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplatesShare", "SHARED_USER_ID"), userId, 0));
        DerivedColumn sharedTemplateIds = new DerivedColumn("TEMPLATE_ID_1", subQuery);
		if (authObject.isDefaultAdmin == false) {
			userCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "CREATED_BY_USER_ID"), null, 0);
			userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"), Integer.valueOf(NotificationTemplatesConstants.ShareType.ALL.getValue()), 0));
			userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), sharedTemplateIds, 8).and(new Criteria(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"), Integer.valueOf(NotificationTemplatesConstants.ShareType.RESTRICTED.getValue()), 0)));
			if(authObject.lhsMenus.contains("NOTIFICATION_TEMPLATES")) {
				userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSNotificationTemplates", "CREATED_BY_USER_ID"), userId, 0));
			}
		}
		try {
			// The type name maps to its id, and the filter pairs a null type-id branch with that
			// id, so an unmapped name keeps only the null branch. Any exception here returns
			// resultCrit, as far as it was built, joined with the user criteria.
			if(filterCriteria.has("NOTIFICATION_TEMPLATE_TYPE_NAME")) {
				String typeName = filterCriteria.getString("NOTIFICATION_TEMPLATE_TYPE_NAME");
				Long type = (Long) NotificationTemplatesUtil.getNotificationTemplateTypesMap().get(typeName);
				Criteria typeCrit = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_TYPE_ID"), null, 0);
				if(type != null){
					typeCrit = typeCrit.or(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_TYPE_ID"), type, 0);
				}
				resultCrit = DBUtil.andCriteria(resultCrit, typeCrit);
			}
			return DBUtil.andCriteria(resultCrit, userCriteria);
		} catch (Exception ex) {
			return DBUtil.andCriteria(resultCrit, userCriteria);
		}
	}

	/**
	 * Moves ownership from oldUser to newUser, but only for the templates getAssignedTemplates
	 * reports. Those are oldUser's templates that pass its module reference-table criteria, so
	 * oldUser's other templates keep their creator. The sub-query of oldUser's template ids goes
	 * in as a DerivedColumn, and the update targets the collected id array. Exceptions propagate
	 * to the caller.
	 */
	public static void changeAssignedTemplatesOwner(Long oldUser, Long newUser) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
		query.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
		query.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplates", "CREATED_BY_USER_ID"), oldUser, 0));
		DerivedColumn templateIds = new DerivedColumn("NOTIFICATION_TEMPLATE_ID_1", query);
		JSONArray assignedTemplates = NotificationTemplateHandler.getInstance().getAssignedTemplates(templateIds);
		Long[] assignedTemplateIds = new Long[assignedTemplates.length()];
		for (int index = 0; index < assignedTemplates.length(); index++) {
			assignedTemplateIds[index] = assignedTemplates.getJSONObject(index).getLong("NOTIFICATION_TEMPLATE_ID");
		}
		UpdateQuery updateQuery = new UpdateQueryImpl("ADSNotificationTemplates");
		updateQuery.setUpdateColumn("CREATED_BY_USER_ID", newUser);
		updateQuery.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), assignedTemplateIds, 8));
		CommonUtil.getPersistenceLite().update(updateQuery);
	}
}
