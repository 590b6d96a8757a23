/*
 * Stores, reads and changes notification templates and their share rows through CommonUtil's
 * persistence layer. It turns rows into JSON for the client, or into NotificationTemplate objects
 * for sending. Every lookup that must respect a user goes through getSelectionCriteria, joined to
 * id criteria by and(), so a subclass that overrides it narrows listing, updating, deleting,
 * copying and sharing at once. Module names map to MODULE_ID through a static cache that
 * getModuleId grows on demand. getInstance lazily creates the framework's own handler, and
 * setInstance replaces it with a product's.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the notification (mail) templates of the framework in ADSNotificationTemplates: their
 * module, type, recipients, severity, subject, content and attachments, who created them and with
 * whom they are shared. A product extends it (its own modules, the records its templates are
 * assigned to, who may see which template) and registers its handler with setInstance.
 * Default templates (IS_DEFAULT) hold resource keys as name, subject and content; they cannot be
 * edited, deleted or shared, only copied.
 */
public class NotificationTemplateHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * volatile so that the double-checked creation in getInstance publishes a fully built handler
     * to other threads, and so that later getInstance calls see a handler set by setInstance.
     */
    private static volatile NotificationTemplateHandler instance = null;

    private static final String TEMPLATES = NotificationTemplatesConstants.TEMPLATES_TABLE;
    private static final String MODULES = NotificationTemplatesConstants.MODULES_TABLE;
    private static final String SHARE = NotificationTemplatesConstants.SHARE_TABLE;
    /**
     * Columns that hold a JSON array as text: toJSON always returns them as arrays, and
     * setTemplateValues writes them back as array text.
     */
    private static final String[] JSON_ARRAY_COLUMNS = {"MAIL_TO", "MAIL_CC", "ATTACHMENTS"};

    /**
     * Module name to MODULE_ID, and the module rows as the client gets them; read once and
     * refreshed when a module is added.
     */
    private static Map<String, Long> moduleIds = null;
    private static JSONArray moduleDetails = null;

    /**
     * These are instance fields, unlike the module cache, so each registered handler keeps its
     * own; both start empty until a product sets them.
     */
    private String relativeEmberAppDir = "";
    private String webAppContext = "";

    public NotificationTemplateHandler() {
    }

    /**
     * The product's handler when it registered one, else the framework's own.
     */
    public static NotificationTemplateHandler getInstance() {
        // The first, unlocked check avoids the class lock once the handler exists; the second
        // check, under the lock, stops two threads from each creating a handler.
        if (instance == null) {
            synchronized (NotificationTemplateHandler.class) {
                if (instance == null) {
                    instance = new NotificationTemplateHandler();
                }
            }
        }
        return instance;
    }

    public static void setInstance(NotificationTemplateHandler handler) {
        // Replaces the current handler without locking; callers that already hold the old handler
        // keep using it.
        instance = handler;
    }

    /**
     * The directory, below the install location, that holds the templates' attached files.
     */
    public void setRelativeEmberAppDir(String relativeEmberAppDir) {
        this.relativeEmberAppDir = relativeEmberAppDir;
    }

    public String getRelativeEmberAppDirectory() {
        return relativeEmberAppDir;
    }

    /**
     * The web context under which the templates' images are served.
     */
    public void setWebAppContext(String webAppContext) {
        this.webAppContext = webAppContext;
    }

    public String getWebAppContext() {
        return webAppContext;
    }

    private static synchronized void loadModules() throws Exception {
        // Fresh collections are built and both fields are assigned only at the end, so a failed
        // read leaves the previous cache in place and readers never see a half-filled map.
        Map<String, Long> ids = new LinkedHashMap<>();
        JSONArray details = new JSONArray();
        DataObject dObj = CommonUtil.getPersistenceLite().get(MODULES, (Criteria) null);
        // Sorting by MODULE_ID ascending fixes the order of both the LinkedHashMap and the detail
        // array, so the client gets modules in id order.
        dObj.sortRows(MODULES, new SortColumn(Column.getColumn(MODULES, "MODULE_ID"), true));
        Iterator<Row> rows = dObj.getRows(MODULES);
        while (rows.hasNext()) {
            Row row = rows.next();
            ids.put((String) row.get("MODULE_NAME"), (Long) row.get("MODULE_ID"));
            details.put(new JSONObject()
                    .put("MODULE_ID", row.get("MODULE_ID"))
                    .put("MODULE_NAME", row.get("MODULE_NAME")));
        }
        moduleIds = ids;
        moduleDetails = details;
    }

    /**
     * The modules that have templates (MODULE_ID, MODULE_NAME), in the order they were added.
     */
    public JSONArray getAllModuleDetailsCache() {
        try {
            // Loaded on first use. On failure the field stays null, so the next call tries again,
            // while this call logs and returns an empty array.
            if (moduleDetails == null) {
                loadModules();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching notification template modules", e);
            return new JSONArray();
        }
        return moduleDetails;
    }

    /**
     * The id of the module; a module not yet known is added.
     */
    public static synchronized Long getModuleId(String moduleName) throws Exception {
        // The method lock is the same class lock that loadModules uses, so two callers asking for
        // the same new module cannot both insert it.
        if (moduleIds == null) {
            loadModules();
        }
        Long moduleId = moduleIds.get(moduleName);
        // An unknown name is inserted as a row holding only MODULE_NAME, then the whole cache is
        // reloaded to learn the id the database gave it. For example, the first call with "Alerts"
        // inserts and reloads, and later calls find it in the map.
        if (moduleId == null) {
            Row row = new Row(MODULES);
            row.set("MODULE_NAME", moduleName);
            DataObject dObj = new WritableDataObject();
            dObj.addRow(row);
            CommonUtil.getPersistenceLite().add(dObj);
            loadModules();
            moduleId = moduleIds.get(moduleName);
        }
        return moduleId;
    }

    /**
     * The recipient macros a template may name; they are replaced by addresses when a mail is
     * built.
     */
    public JSONArray getModuleMailRecipientMacros() throws JSONException {
        JSONArray macros = new JSONArray();
        // Each macro has its display name and its stored form wrapped in MACRO_DELIMITER. The
        // stored form is the one NotificationTemplate.isMacro recognises in MAIL_TO and MAIL_CC.
        for (String name : new String[]{"Admin", "Technician"}) {
            macros.put(new JSONObject()
                    .put("CLIENT_VALUE", name)
                    .put("SERVER_VALUE", NotificationTemplatesConstants.MACRO_DELIMITER + name + NotificationTemplatesConstants.MACRO_DELIMITER));
        }
        return macros;
    }

    /**
     * The templates the user may see. The framework adds the client's filters (MODULE_NAME,
     * MODULE_ID, MODE, SEARCH on the name); a product narrows it to the user's templates. Null
     * when nothing is filtered.
     */
    public Criteria getSelectionCriteria(JSONObject filterCriteria, Long userId) {
        Criteria criteria = null;
        // With no filter object nothing is added. Callers that want the user narrowing pass an
        // empty object instead of null, as getTemplates and getVisibleTemplateRow do.
        if (filterCriteria == null) {
            return null;
        }
        try {
            if (filterCriteria.has("MODULE_NAME")) {
                Object names = filterCriteria.get("MODULE_NAME");
                // A JSON array of names becomes an Object array for IN; a single value is matched
                // with EQUAL. For example ["Alerts","Reports"] gives MODULE_NAME IN (Alerts,
                // Reports), a column that comes from the joined MODULES table.
                Object value = names instanceof JSONArray ? toList((JSONArray) names).toArray() : names;
                criteria = and(criteria, new Criteria(Column.getColumn(MODULES, "MODULE_NAME"), value,
                        names instanceof JSONArray ? QueryConstants.IN : QueryConstants.EQUAL));
            }
            if (filterCriteria.has("MODULE_ID")) {
                criteria = and(criteria, new Criteria(Column.getColumn(TEMPLATES, "MODULE_ID"), filterCriteria.getLong("MODULE_ID"), QueryConstants.EQUAL));
            }
            if (filterCriteria.has("MODE")) {
                criteria = and(criteria, new Criteria(Column.getColumn(TEMPLATES, "MODE"), filterCriteria.getInt("MODE"), QueryConstants.EQUAL));
            }
            // An empty SEARCH adds nothing, so the list then holds everything the other filters
            // allow.
            if (filterCriteria.has("SEARCH") && !filterCriteria.getString("SEARCH").isEmpty()) {
                criteria = and(criteria, new Criteria(Column.getColumn(TEMPLATES, "TEMPLATE_NAME"), filterCriteria.getString("SEARCH"), QueryConstants.CONTAINS, false));
            }
        } catch (JSONException e) {
            // A malformed value stops the building but keeps the criteria added before it, so the
            // query runs with the earlier filters only.
            logger.log(Level.INFO, "Invalid notification template filter " + filterCriteria, e);
        }
        return criteria;
    }

    private static Criteria and(Criteria first, Criteria second) {
        // Either side may be null; two nulls give null, which selects every row.
        if (first == null) {
            return second;
        }
        return second == null ? first : first.and(second);
    }

    private static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // opt keeps each element as its JSON type, so names stay strings in the IN criteria.
            list.add(array.opt(i));
        }
        return list;
    }

    /**
     * The criteria on the template id: templateIds is one id, an array or collection of ids, a
     * JSONArray of ids or a sub-query column; null selects all.
     */
    private static Criteria getIdCriteria(Object templateIds) {
        Column idColumn = Column.getColumn(TEMPLATES, "NOTIFICATION_TEMPLATE_ID");
        // Null means no restriction on ids, so the result then rests on the other criteria alone.
        if (templateIds == null) {
            return null;
        }
        // Only a Long takes the EQUAL branch; an Integer or any other single object falls through
        // to the IN branch at the end.
        if (templateIds instanceof Long) {
            return new Criteria(idColumn, templateIds, QueryConstants.EQUAL);
        }
        if (templateIds instanceof JSONArray) {
            List<Long> ids = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) templateIds).length(); i++) {
                // optLong turns an element that is not a number into 0 instead of throwing.
                ids.add(((JSONArray) templateIds).optLong(i));
            }
            return new Criteria(idColumn, ids.toArray(), QueryConstants.IN);
        }
        if (templateIds instanceof Collection) {
            return new Criteria(idColumn, ((Collection) templateIds).toArray(), QueryConstants.IN);
        }
        // Object arrays of ids and sub-query columns are handed to IN unchanged.
        return new Criteria(idColumn, templateIds, QueryConstants.IN);
    }

    private SelectQuery getTemplateQuery(Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(TEMPLATES));
        // LEFT_JOIN keeps templates whose MODULE_ID is null or has no module row; their module
        // columns then come back empty.
        query.addJoin(new Join(TEMPLATES, MODULES, new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(TEMPLATES, "*"));
        query.addSelectColumn(Column.getColumn(MODULES, "*"));
        query.setCriteria(criteria);
        // The sort is on the stored TEMPLATE_NAME, which for default templates is the resource
        // key, not the text shown.
        query.addSortColumn(new SortColumn(Column.getColumn(TEMPLATES, "TEMPLATE_NAME"), true));
        return query;
    }

    /**
     * The template row if the user may see it (any user when userId is null), else null.
     */
    private Row getVisibleTemplateRow(Long templateId, Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(TEMPLATES, "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
        if (userId != null) {
            // An empty filter means only the user narrowing of getSelectionCriteria applies; in
            // this class that is null, so any existing template counts as visible.
            criteria = and(criteria, getSelectionCriteria(new JSONObject(), userId));
        }
        DataObject dObj = CommonUtil.getPersistenceLite().get(getTemplateQuery(criteria));
        // The query joins MODULES, so the first row is taken from TEMPLATES by name.
        return dObj.isEmpty() ? null : dObj.getFirstRow(TEMPLATES);
    }

    private static boolean isDefault(Row row) {
        // Boolean.TRUE.equals treats a null IS_DEFAULT as false.
        return Boolean.TRUE.equals(row.get("IS_DEFAULT"));
    }

    /**
     * The text of a default template's name, subject or content is a resource key.
     */
    private static String getText(Row row, String column, ADSResourceBundle rb) {
        String value = (String) row.get(column);
        // Only default rows are looked up in the bundle; a user's own template holds real text and
        // is returned as stored. Without a bundle the raw key is returned.
        if (value != null && isDefault(row) && rb != null) {
            return rb.getString(value);
        }
        return value;
    }

    private static JSONArray getJSONArray(Row row, String column) {
        Object value = row.get(column);
        if (value == null || value.toString().trim().isEmpty()) {
            return new JSONArray();
        }
        try {
            // The stored text is parsed as a JSON array. Text that is not JSON becomes a
            // one-element array holding that text.
            return new JSONArray(value.toString());
        } catch (JSONException e) {
            // A single address stored as plain text.
            return new JSONArray().put(value.toString());
        }
    }

    private static JSONObject getJSONObject(Row row, String column) {
        Object value = row.get(column);
        // Unlike the array columns, an empty or unparsable config yields null, so callers must
        // allow for having no config.
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(value.toString());
        } catch (JSONException e) {
            logger.log(Level.INFO, "Invalid " + column + " of notification template " + row.get("NOTIFICATION_TEMPLATE_ID"), e);
            return null;
        }
    }

    private static JSONObject toJSON(Row row, String moduleName, ADSResourceBundle rb) throws JSONException {
        JSONObject template = new JSONObject();
        template.put("NOTIFICATION_TEMPLATE_ID", row.get("NOTIFICATION_TEMPLATE_ID"));
        // The id goes out under both NOTIFICATION_TEMPLATE_ID and TEMPLATE_ID; saveTemplate and
        // saveShareSettings read TEMPLATE_ID back from the client.
        template.put("TEMPLATE_ID", row.get("NOTIFICATION_TEMPLATE_ID"));
        template.put("TEMPLATE_NAME", getText(row, "TEMPLATE_NAME", rb));
        template.put("MODULE_ID", row.get("MODULE_ID"));
        template.put("MODULE_NAME", moduleName);
        template.put("NOTIFICATION_TEMPLATE_TYPE_ID", row.get("NOTIFICATION_TEMPLATE_TYPE_ID"));
        template.put("SHARE_TYPE", row.get("SHARE_TYPE"));
        template.put("CREATED_BY_USER_ID", row.get("CREATED_BY_USER_ID"));
        template.put("IS_DEFAULT", isDefault(row));
        template.put("MODE", row.get("MODE"));
        template.put("MAIL_SEVERITY", row.get("MAIL_SEVERITY"));
        template.put("MAIL_SUBJECT", getText(row, "MAIL_SUBJECT", rb));
        template.put("MAIL_CONTENT", getText(row, "MAIL_CONTENT", rb));
        for (String column : JSON_ARRAY_COLUMNS) {
            template.put(column, getJSONArray(row, column));
        }
        JSONObject config = getJSONObject(row, "TEMPLATE_CONFIG");
        // TEMPLATE_CONFIG is left out entirely, not set to null, when the column is empty or
        // invalid.
        if (config != null) {
            template.put("TEMPLATE_CONFIG", config);
        }
        return template;
    }

    /**
     * The templates (all, or those of templateIdsObj) that the filter and the user's selection
     * criteria let through, sorted by name.
     */
    public JSONArray getTemplates(Object templateIdsObj, JSONObject filterCriteria, Long userId) throws Exception {
        JSONArray templates = new JSONArray();
        // The bundle follows the user's locale, so default templates come back in that language.
        ADSResourceBundle rb = NotificationTemplatesConstants.getBundle(userId);
        // An absent filter becomes an empty object, so getSelectionCriteria still runs and can
        // apply the user narrowing.
        Criteria criteria = and(getIdCriteria(templateIdsObj), getSelectionCriteria(filterCriteria != null ? filterCriteria : new JSONObject(), userId));
        DataObject dObj = CommonUtil.getPersistenceLite().get(getTemplateQuery(criteria));
        Iterator<Row> rows = dObj.getRows(TEMPLATES);
        while (rows.hasNext()) {
            Row row = rows.next();
            // Module rows come from the same joined result, matched by MODULE_ID, so no extra
            // query runs per template; a template without a module gets a null MODULE_NAME.
            Row moduleRow = row.get("MODULE_ID") == null ? null
                    : dObj.getRow(MODULES, new Criteria(Column.getColumn(MODULES, "MODULE_ID"), row.get("MODULE_ID"), QueryConstants.EQUAL));
            templates.put(toJSON(row, moduleRow != null ? (String) moduleRow.get("MODULE_NAME") : null, rb));
        }
        return templates;
    }

    /**
     * The templates of the ids as they are sent, in the user's language; ids that no longer exist
     * are left out.
     */
    public List<NotificationTemplate> getTemplatesProperties(List<Long> templateIds, Long userId) {
        List<NotificationTemplate> templates = new ArrayList<>();
        // An empty id list returns at once, so no IN criteria without values is built.
        if (templateIds == null || templateIds.isEmpty()) {
            return templates;
        }
        try {
            ADSResourceBundle rb = NotificationTemplatesConstants.getBundle(userId);
            // The table is read directly, without selection criteria, so every listed id that
            // exists is returned; the user only decides the language.
            DataObject dObj = CommonUtil.getPersistenceLite().get(TEMPLATES,
                    new Criteria(Column.getColumn(TEMPLATES, "NOTIFICATION_TEMPLATE_ID"), templateIds.toArray(), QueryConstants.IN));
            Iterator<Row> rows = dObj.getRows(TEMPLATES);
            while (rows.hasNext()) {
                Row row = rows.next();
                templates.add(new NotificationTemplate((Long) row.get("NOTIFICATION_TEMPLATE_ID"),
                        getText(row, "TEMPLATE_NAME", rb), (Integer) row.get("MODE"), (Integer) row.get("MAIL_SEVERITY"),
                        getText(row, "MAIL_SUBJECT", rb), getText(row, "MAIL_CONTENT", rb),
                        getJSONArray(row, "MAIL_TO"), getJSONArray(row, "MAIL_CC"), getJSONArray(row, "ATTACHMENTS"),
                        getJSONObject(row, "TEMPLATE_CONFIG")));
            }
        } catch (Exception e) {
            // On failure, the templates built before the error are still returned, so the list may
            // be shorter than the ids.
            logger.log(Level.SEVERE, "Exception while fetching notification templates " + templateIds, e);
        }
        return templates;
    }

    /**
     * The templates among criteria (ids or a sub-query, used with IN) that some record uses. The
     * framework keeps no such assignments, so none; a product's handler looks in its reference
     * tables.
     */
    public JSONArray getAssignedTemplates(Object criteria) throws Exception {
        // deleteTemplates expects each element to be an object with NOTIFICATION_TEMPLATE_ID and
        // TEMPLATE_NAME, so an override must return that shape.
        return new JSONArray();
    }

    private static void setTemplateValues(Row row, JSONObject data, boolean isNew) throws Exception {
        // An explicit MODULE_ID wins. A MODULE_NAME is resolved through getModuleId, which adds
        // the module when it is new.
        if (data.has("MODULE_ID")) {
            row.set("MODULE_ID", data.getLong("MODULE_ID"));
        } else if (data.has("MODULE_NAME")) {
            row.set("MODULE_ID", getModuleId(data.getString("MODULE_NAME")));
        }
        if (data.has("NOTIFICATION_TEMPLATE_TYPE_ID")) {
            row.set("NOTIFICATION_TEMPLATE_TYPE_ID", data.getLong("NOTIFICATION_TEMPLATE_TYPE_ID"));
        } else if (data.has("NOTIFICATION_TEMPLATE_TYPE_NAME")) {
            // A type name missing from the map sets the column to null.
            row.set("NOTIFICATION_TEMPLATE_TYPE_ID", NotificationTemplatesUtil.getNotificationTemplateTypesMap().get(data.getString("NOTIFICATION_TEMPLATE_TYPE_NAME")));
        }
        // On a new row, MODE and MAIL_SEVERITY fall back to MAIL and MEDIUM; on an update they
        // change only when sent.
        if (data.has("MODE") || isNew) {
            row.set("MODE", data.optInt("MODE", NotificationTemplatesConstants.Mode.MAIL.getValue()));
        }
        if (data.has("MAIL_SEVERITY") || isNew) {
            row.set("MAIL_SEVERITY", data.optInt("MAIL_SEVERITY", NotificationTemplatesConstants.MailSeverity.MEDIUM.getValue()));
        }
        for (String column : new String[]{"MAIL_SUBJECT", "MAIL_CONTENT"}) {
            // A key sent as JSON null clears the column; an absent key leaves it unchanged.
            if (data.has(column)) {
                row.set(column, data.isNull(column) ? null : data.getString(column));
            }
        }
        for (String column : JSON_ARRAY_COLUMNS) {
            if (data.has(column)) {
                Object value = data.get(column);
                // An array is stored as its text and JSON null clears the column. A single value
                // is wrapped, so one address sent as a plain string is stored as a one-element
                // array.
                row.set(column, value instanceof JSONArray ? value.toString()
                        : (data.isNull(column) ? null : new JSONArray().put(value).toString()));
            }
        }
        if (data.has("TEMPLATE_CONFIG")) {
            // The config is stored as JSON text and parsed back by getJSONObject.
            row.set("TEMPLATE_CONFIG", data.isNull("TEMPLATE_CONFIG") ? null : data.get("TEMPLATE_CONFIG").toString());
        }
    }

    private static boolean nameExists(String name, Long exceptTemplateId) throws Exception {
        // Names must be unique across all templates, not per user or per module.
        Criteria criteria = new Criteria(Column.getColumn(TEMPLATES, "TEMPLATE_NAME"), name, QueryConstants.EQUAL, false);
        // On update the template itself is excluded, so keeping its own name is not a clash.
        if (exceptTemplateId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(TEMPLATES, "NOTIFICATION_TEMPLATE_ID"), exceptTemplateId, QueryConstants.NOT_EQUAL));
        }
        return !CommonUtil.getPersistenceLite().get(TEMPLATES, criteria).isEmpty();
    }

    /**
     * Adds a template, or updates the one of TEMPLATE_ID that the user may see. sSTATUS (with
     * TEMPLATE_ID) on success, eSTATUS otherwise.
     */
    public JSONObject saveTemplate(JSONObject data, Long user) throws JSONException {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = null;
        try {
            rb = NotificationTemplatesConstants.getBundle(user);
            // The presence of TEMPLATE_ID alone decides between update and add.
            boolean isUpdate = data.has("TEMPLATE_ID");
            Long templateId = isUpdate ? data.getLong("TEMPLATE_ID") : null;
            // TEMPLATE_NAME is required. Without it getString throws a JSONException, which is
            // passed on to the caller rather than turned into eSTATUS.
            String name = data.getString("TEMPLATE_NAME").trim();
            // The name check runs before the visibility check, so a clash is reported even for a
            // template the user cannot see.
            if (nameExists(name, templateId)) {
                status.put("eSTATUS", rb.getString("o365.admin.notify_temp.template_name_exists"));
                return status;
            }
            DataObject dObj;
            Row row;
            if (isUpdate) {
                // The visibility query only proves access. The plain table read that follows gives
                // a row without the joined module columns for the update.
                if (getVisibleTemplateRow(templateId, user) == null) {
                    status.put("eSTATUS", rb.getString("o365.admin.notify_temp.template_update_not_exists"));
                    return status;
                }
                dObj = CommonUtil.getPersistenceLite().get(TEMPLATES,
                        new Criteria(Column.getColumn(TEMPLATES, "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
                row = dObj.getFirstRow(TEMPLATES);
                // Default templates stay read-only even for a user who can see them.
                if (isDefault(row)) {
                    status.put("eSTATUS", rb.getString("o365.admin.notify_temp.default_template_restricted"));
                    return status;
                }
            } else {
                dObj = new WritableDataObject();
                row = new Row(TEMPLATES);
                // New templates belong to the saving user, start unshared and are never default.
                row.set("CREATED_BY_USER_ID", user);
                row.set("SHARE_TYPE", NotificationTemplatesConstants.ShareType.NONE.getValue());
                row.set("IS_DEFAULT", false);
            }
            // The trimmed name is stored, the same form that nameExists compared.
            row.set("TEMPLATE_NAME", name);
            setTemplateValues(row, data, !isUpdate);
            if (isUpdate) {
                dObj.updateRow(row);
                CommonUtil.getPersistenceLite().update(dObj);
                status.put("sSTATUS", rb.getString("o365.admin.notify_temp.template_update_success"));
            } else {
                dObj.addRow(row);
                CommonUtil.getPersistenceLite().add(dObj);
                status.put("sSTATUS", rb.getString("o365.admin.notify_temp.template_add_success"));
            }
            // The id is read from the row after the write and returned as TEMPLATE_ID.
            status.put("TEMPLATE_ID", row.get("NOTIFICATION_TEMPLATE_ID"));
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving notification template", e);
            // If the bundle itself failed to load, the exception message is sent instead of
            // translated text.
            status.put("eSTATUS", rb != null ? rb.getString("o365.admin.notify_temp.save_failure") : e.getMessage());
        }
        return status;
    }

    /**
     * Deletes the templates of the ids that the user may see, except default templates and
     * templates some record uses. DELETED_TEMPLATES names those deleted.
     */
    public JSONObject deleteTemplates(JSONArray jsonArray, Long user) {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = null;
        try {
            rb = NotificationTemplatesConstants.getBundle(user);
            List<Long> ids = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // A non-numeric id throws here, and the whole request ends with delete_failure
                // before anything is deleted.
                ids.add(jsonArray.getLong(i));
            }
            if (ids.isEmpty()) {
                status.put("eSTATUS", rb.getString("o365.admin.notify_temp.delete_failure"));
                return status;
            }
            // Only ids the user may see are loaded; the others are skipped without being reported.
            Criteria criteria = and(getIdCriteria(ids), user != null ? getSelectionCriteria(new JSONObject(), user) : null);
            DataObject dObj = CommonUtil.getPersistenceLite().get(getTemplateQuery(criteria));
            List<Long> candidates = new ArrayList<>();
            Map<Long, String> names = new LinkedHashMap<>();
            Iterator<Row> rows = dObj.getRows(TEMPLATES);
            boolean defaultRequested = false;
            while (rows.hasNext()) {
                Row row = rows.next();
                // Default templates are never deleted; they only set the flag used for the
                // message.
                if (isDefault(row)) {
                    defaultRequested = true;
                } else {
                    Long id = (Long) row.get("NOTIFICATION_TEMPLATE_ID");
                    candidates.add(id);
                    names.put(id, (String) row.get("TEMPLATE_NAME"));
                }
            }
            Set<Long> assigned = new HashSet<>();
            List<String> assignedNames = new ArrayList<>();
            if (!candidates.isEmpty()) {
                // One call covers all candidates; each id it returns is kept and its name
                // reported.
                JSONArray assignedTemplates = getAssignedTemplates(candidates.toArray());
                for (int i = 0; i < assignedTemplates.length(); i++) {
                    JSONObject assignedTemplate = assignedTemplates.getJSONObject(i);
                    assigned.add(assignedTemplate.getLong("NOTIFICATION_TEMPLATE_ID"));
                    assignedNames.add(assignedTemplate.optString("TEMPLATE_NAME"));
                }
            }
            List<Long> deletable = new ArrayList<>();
            JSONArray deletedNames = new JSONArray();
            for (Long id : candidates) {
                if (!assigned.contains(id)) {
                    deletable.add(id);
                    deletedNames.put(names.get(id));
                }
            }
            if (!deletable.isEmpty()) {
                // Share rows are removed first, so no SHARE row is left pointing at a deleted
                // template.
                CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(SHARE, "NOTIFICATION_TEMPLATE_ID"), deletable.toArray(), QueryConstants.IN));
                CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(TEMPLATES, "NOTIFICATION_TEMPLATE_ID"), deletable.toArray(), QueryConstants.IN));
                status.put("sSTATUS", rb.getString("o365.admin.notify_temp.delete_success"));
                status.put("DELETED_TEMPLATES", deletedNames);
            }
            // Messages rank assigned over default over nothing deleted, so at most one eSTATUS
            // appears, and it may come alongside sSTATUS. For example, with ids 5, 6 and 7, where
            // 5 is default, 6 is assigned and 7 is free: 7 is deleted and listed, and eSTATUS
            // names 6, while the default goes unmentioned.
            if (!assignedNames.isEmpty()) {
                status.put("eSTATUS", rb.handleGetObject("o365.admin.notify_temp.unable_to_delete_assigned_templates",
                        new String[]{String.join(",", assignedNames)}));
            } else if (defaultRequested) {
                status.put("eSTATUS", rb.getString("o365.admin.notify_temp.default_template_restricted"));
            } else if (deletable.isEmpty()) {
                status.put("eSTATUS", rb.getString("o365.admin.notify_temp.template_deleted"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting notification templates " + jsonArray, e);
            try {
                status.put("eSTATUS", rb != null ? rb.getString("o365.admin.notify_temp.delete_failure") : e.getMessage());
            } catch (JSONException ex) {
                // If even the error cannot be written, that is logged at FINE and the status goes
                // back empty.
                logger.log(Level.FINE, "", ex);
            }
        }
        return status;
    }

    /**
     * Copies the template (a default one in the user's language) as a template of the user, named
     * "<name> <copyNumberInterfix>", with a number added while that name is taken.
     */
    public JSONObject copyTemplate(Long templateID, String copyNumberInterfix, Long userId) {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = null;
        try {
            rb = NotificationTemplatesConstants.getBundle(userId);
            // Copying needs only visibility, so default templates can be copied even though they
            // cannot be edited.
            Row original = getVisibleTemplateRow(templateID, userId);
            if (original == null) {
                status.put("eSTATUS", rb.getString("o365.admin.notify_temp.copy_template_not_avail"));
                return status;
            }
            // The base name uses the shown text, so the copy of a default template is named in the
            // user's language rather than by its key.
            String baseName = getText(original, "TEMPLATE_NAME", rb) + " " + copyNumberInterfix;
            String name = baseName;
            // Numbering starts at 2. With "Weekly Copy" taken, it tries "Weekly Copy 2", then
            // "Weekly Copy 3", until one is free.
            for (int number = 2; nameExists(name, null); number++) {
                name = baseName + " " + number;
            }
            Row row = new Row(TEMPLATES);
            row.set("TEMPLATE_NAME", name);
            row.set("CREATED_BY_USER_ID", userId);
            row.set("SHARE_TYPE", NotificationTemplatesConstants.ShareType.NONE.getValue());
            row.set("IS_DEFAULT", false);
            for (String column : new String[]{"MODULE_ID", "NOTIFICATION_TEMPLATE_TYPE_ID", "MODE", "MAIL_SEVERITY",
                    "MAIL_TO", "MAIL_CC", "ATTACHMENTS", "TEMPLATE_CONFIG"}) {
                // These columns are copied as stored; the array and config columns stay JSON text.
                row.set(column, original.get(column));
            }
            // Subject and content are written as resolved text because the copy is not default, so
            // its values will no longer be read as keys.
            row.set("MAIL_SUBJECT", getText(original, "MAIL_SUBJECT", rb));
            row.set("MAIL_CONTENT", getText(original, "MAIL_CONTENT", rb));
            DataObject dObj = new WritableDataObject();
            dObj.addRow(row);
            CommonUtil.getPersistenceLite().add(dObj);
            status.put("sSTATUS", rb.getString("o365.admin.notify_temp.copy_success"));
            status.put("TEMPLATE_ID", row.get("NOTIFICATION_TEMPLATE_ID"));
            status.put("TEMPLATE_NAME", name);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while copying notification template " + templateID, e);
            try {
                status.put("eSTATUS", rb != null ? rb.getString("o365.admin.notify_temp.copy_failure") : e.getMessage());
            } catch (JSONException ex) {
                logger.log(Level.FINE, "", ex);
            }
        }
        return status;
    }

    /**
     * Sets with whom the template (TEMPLATE_ID) is shared: SHARE_TYPE, and for RESTRICTED the
     * users of SHARED_USERS (ids, or objects with the id as SERVER_VALUE). sSTATUS with
     * TEMPLATE_NAME on success.
     */
    public JSONObject saveShareSettings(JSONObject shareSettings, Long userId) {
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = null;
        try {
            rb = NotificationTemplatesConstants.getBundle(userId);
            Long templateId = shareSettings.getLong("TEMPLATE_ID");
            int shareType = shareSettings.getInt("SHARE_TYPE");
            // An unknown share type is rejected before anything is read or changed.
            if (NotificationTemplatesConstants.ShareType.getShareType(shareType) == null) {
                status.put("eSTATUS", rb.getString("o365.admin.notify_temp.share_settings_update_failure"));
                return status;
            }
            Row visible = getVisibleTemplateRow(templateId, userId);
            if (visible == null) {
                status.put("eSTATUS", rb.getString("o365.admin.notify_temp.template_deleted"));
                return status;
            }
            // Default templates cannot be shared.
            if (isDefault(visible)) {
                status.put("eSTATUS", rb.getString("o365.admin.notify_temp.default_template_restricted"));
                return status;
            }
            DataObject dObj = CommonUtil.getPersistenceLite().get(TEMPLATES,
                    new Criteria(Column.getColumn(TEMPLATES, "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            Row row = dObj.getFirstRow(TEMPLATES);
            row.set("SHARE_TYPE", shareType);
            dObj.updateRow(row);
            CommonUtil.getPersistenceLite().update(dObj);
            // All existing share rows are removed first, so the new list replaces the old one; for
            // any type other than RESTRICTED the template ends with no share rows.
            CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(SHARE, "NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            JSONArray users = shareSettings.optJSONArray("SHARED_USERS");
            if (shareType == NotificationTemplatesConstants.ShareType.RESTRICTED.getValue() && users != null && users.length() > 0) {
                DataObject shareObj = new WritableDataObject();
                Set<Long> added = new HashSet<>();
                for (int i = 0; i < users.length(); i++) {
                    Object user = users.get(i);
                    // Each entry is either an object carrying the user id as SERVER_VALUE or a
                    // plain id.
                    Long sharedUserId = user instanceof JSONObject ? ((JSONObject) user).getLong("SERVER_VALUE") : users.getLong(i);
                    // The set drops repeated user ids, so each user gets one share row.
                    if (added.add(sharedUserId)) {
                        Row shareRow = new Row(SHARE);
                        shareRow.set("NOTIFICATION_TEMPLATE_ID", templateId);
                        shareRow.set("SHARED_USER_ID", sharedUserId);
                        shareObj.addRow(shareRow);
                    }
                }
                CommonUtil.getPersistenceLite().add(shareObj);
            }
            // The message uses the stored name, which for a template that is not default is its
            // real text.
            String name = (String) row.get("TEMPLATE_NAME");
            status.put("sSTATUS", rb.handleGetObject("o365.admin.notify_temp.share_settings_update_success", new String[]{name}));
            status.put("TEMPLATE_NAME", name);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while saving share settings " + shareSettings, e);
            try {
                status.put("eSTATUS", rb != null ? rb.getString("o365.admin.notify_temp.share_settings_update_failure") : e.getMessage());
            } catch (JSONException ex) {
                logger.log(Level.FINE, "", ex);
            }
        }
        return status;
    }
}
