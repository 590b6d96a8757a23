/*
 * Loads a stored UI template from the persistence layer into a nested JSON tree, writes such a
 * tree back, and manages the field value maps, listing, paging, defaults, copying and deletion of
 * templates. On read, constructDO fetches the template with its tabs, groups, placed components
 * and field definitions. setGroupComponents then walks that data object by PARENT_TAB_ID to build
 * UI_ITEMS, filling availableComps as it goes for the layout rules. On write, saveTemplate deletes
 * the template's layout rows and rebuilds them from UI_ITEMS, while processComponent collects
 * field values that addFieldValues and updateFieldValues store under a new value map. Instances
 * share templateId, accountId, rb and the template JSON between calls, so the resource bundle must
 * be set before init(Long) resolves names and init must run before saveTemplate.
 */
package com.calvodex.o365.server.templates;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.DBConstants;
import com.calvodex.o365.server.templates.components.LayoutComponentGroupsImpl;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclass of the framework template; templateId, template, templateDO, rb, isNew, availableComps
 * and logger are used here without being declared, so they come from the parent.
 */
public class Template extends com.calvodex.ads.fw.templates.Template {

    /**
     * Account the template belongs to; it is written into the JSON as O365_ACCOUNT_ID and handed
     * to component handlers and value saving.
     */
    public Long accountId = null;
    /**
     * Template type read from the stored ADSUITemplates row in both init paths; a value sent in
     * the JSON is not used for an existing template.
     */
    public Long templateTypeId = null;
    /**
     * Set only by init(JSONObject); the loading path keeps the name in the template JSON instead.
     */
    public String templateName = "";
    /**
     * When true, setGroupComponents marks every component entry in each layout as disabled before
     * returning it; while false, disableAllComps returns at once.
     */
    public boolean disableAllComps = false;

    /**
     * Leaves all state unset, so an init overload, or a caller setting the fields, has to run
     * before the instance can be used.
     */
    public Template() {
    }

    /**
     * Passes the instance field accountId, which is still null during construction, so the loaded
     * template carries no account id; names are resolved with the default resource bundle.
     */
    public Template(Long templateId) throws Exception {
        this.init(templateId, accountId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Same as the one-argument form, but records the given account in the template JSON.
     */
    public Template(Long templateId, Long accountId) throws Exception {
        this.init(templateId, accountId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Lets the caller choose the bundle used to translate template, tab, group and component
     * names.
     */
    public Template(Long templateId, Long accountId, ADSResourceBundle rb) throws Exception {
        this.init(templateId, accountId, rb);
    }

    /**
     * Depending on IS_NEW, this inserts a new template row or updates an existing one before the
     * instance is usable.
     */
    public Template(JSONObject template) throws Exception {
        this.init(template);
    }

    /**
     * rb is assigned before init(templateId) because that call translates names through it.
     */
    private void init(Long templateId, Long accountId, ADSResourceBundle rb) throws Exception {
        this.accountId = accountId;
        this.rb = rb;
        init(templateId);
        // The account id is put after init because init replaces the template JSON with a fresh
        // object, which would drop any key set earlier.
        this.template.put("O365_ACCOUNT_ID", accountId);

    }

    @Override
    public void init(Long templateId) throws Exception {

        // Each call starts a new template JSON, so a second init on the same instance discards the
        // earlier tree.
        this.templateId = templateId;
        this.template = new JSONObject();
        this.template.put("TEMPLATE_ID", templateId);

        // constructDO also stores the loaded data object in templateDO, which setGroupComponents
        // reads.
        DataObject templateDO = constructDO(templateId);

        // A missing ADSUITemplates row means the id matched nothing, and construction fails with
        // an exception.
        if (templateDO.size("ADSUITemplates") > 0) {
            Row templateRow = templateDO.getFirstRow("ADSUITemplates");

            // The stored name is used as a resource key, so the JSON holds the translated text,
            // not the raw key.
            this.template.put("TEMPLATE_NAME", rb.getString((String) templateRow.get("TEMPLATE_NAME")));

            templateTypeId = (Long) templateRow.get("TEMPLATE_TYPE_ID");
            this.template.put("TEMPLATE_TYPE_ID", templateTypeId);

            // UI_ITEMS is built only when the template has tabs; a null parent id starts the walk
            // at the top-level tabs.
            if (templateDO.size("ADSUITemplateVsTabs") > 0) {
                this.template.put("UI_ITEMS", this.setGroupComponents(templateDO, null, new JSONArray()));
            }
            // This must follow setGroupComponents, which adds each placed component id to
            // availableComps, the input of the layout rules.
            this.template.put("LAYOUT_RULES", com.calvodex.ads.fw.templates.UIBuilder.layoutRules(this.availableComps));

        } else {
            throw new Exception("No templates found");
        }
    }

    @Override
    public void init(JSONObject template) throws Exception {
        // getLong and getString throw when O365_ACCOUNT_ID or TEMPLATE_NAME is missing, so both
        // keys are required on both paths.
        this.accountId = template.getLong("O365_ACCOUNT_ID");
        this.templateName = template.getString("TEMPLATE_NAME");

        // New template: one ADSUITemplates row is inserted, owned by the current user and never
        // marked default or system.
        if (template.optBoolean("IS_NEW")) {
            this.isNew = true;
            WritableDataObject writableDO = new WritableDataObject();
            Row row = new Row("ADSUITemplates");
            row.set("TEMPLATE_NAME", template.getString("TEMPLATE_NAME"));
            row.set("TEMPLATE_TYPE_ID", template.getLong("TEMPLATE_TYPE_ID"));
            row.set("DESCRIPTION", template.opt("DESCRIPTION"));
            // The creator is the user of the current credential, not a value from the JSON.
            row.set("CREATED_BY", AuthUtil.getUserCredential().getUserId());
            row.set("CREATED_ON", new Timestamp(System.currentTimeMillis()));
            row.set("IS_DEFAULT", false);
            row.set("IS_SYSTEM", false);
            writableDO.addRow(row);
            // After add the row holds its stored TEMPLATE_ID, which is read back just below.
            CommonUtil.getPersistenceLite().add(writableDO);

            this.templateId = (Long) row.get("TEMPLATE_ID");
            this.templateTypeId = (Long) row.get("TEMPLATE_TYPE_ID");
            // The new id is written into the caller's JSON, so the caller and saveTemplate both
            // see it.
            template.put("TEMPLATE_ID", this.templateId);
        } else {
            this.isNew = false;
            // Existing template: the row is looked up by TEMPLATE_ID, passed as the JSON's string
            // value.
            DataObject templateDO = CommonUtil.getPersistenceLite().get("ADSUITemplates",
                    new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), template.getString("TEMPLATE_ID"), QueryConstants.EQUAL));

            // An unknown id fails here and changes nothing.
            if (templateDO.isEmpty()) {
                throw new Exception("Template not found");

            } else {
                Row row = templateDO.getFirstRow("ADSUITemplates");
                // Only name, description and modification time are updated; type, creator and
                // default flag keep their stored values.
                row.set("TEMPLATE_NAME", template.getString("TEMPLATE_NAME"));
                row.set("DESCRIPTION", template.opt("DESCRIPTION"));
                row.set("LAST_MODIFIED_ON", new Timestamp(System.currentTimeMillis()));
                templateDO.updateRow(row);
                CommonUtil.getPersistenceLite().update(templateDO);
                this.templateId = template.getLong("TEMPLATE_ID");
                this.accountId = template.getLong("O365_ACCOUNT_ID");
                this.templateTypeId = (Long) row.get("TEMPLATE_TYPE_ID");
            }
        }

        // For an existing template, templateTypeId is taken from the stored row above.
        template.put("TEMPLATE_TYPE_ID", this.templateTypeId);
        // The passed JSON itself becomes the template, so its UI_ITEMS and RULES_ARRAY are what
        // saveTemplate later writes.
        this.template = template;
    }

    /**
     * Loads the template with its tabs, groups, components and field definitions, sorted by priority.
     *
     * @param templateId
     * @return templateDO
     */
    @Override
    public DataObject constructDO(Long templateId) {

        try {
            // Ten tables are fetched in one call: the template, its tabs, groups, group
            // placements, components, per-template overrides, component-to-field mapping, field
            // definitions, UI components and field values.
            List<String> tables = new ArrayList();
            tables.add("ADSUITemplates");
            tables.add("ADSUITemplateVsTabs");
            tables.add("ADSTemplateTabGroups");
            tables.add("ADSTemplateTabGroupComps");
            tables.add("ADSTemplateComponents");
            tables.add("ADSTemplateCompExtended");
            tables.add("ADSTemplateCompMapping");
            tables.add("ADSTemplateCompDefinition");
            tables.add("ADSUIComponents");
            tables.add("ADSTemplateFieldValues");

            // Every table except ADSUITemplates and ADSUITemplateVsTabs is listed as optional for
            // the fetch.
            List<String> optional = new ArrayList();

            optional.add("ADSTemplateTabGroups");
            optional.add("ADSTemplateTabGroupComps");
            optional.add("ADSTemplateComponents");
            optional.add("ADSTemplateCompMapping");
            optional.add("ADSTemplateCompDefinition");
            optional.add("ADSUIComponents");
            optional.add("ADSTemplateFieldValues");
            optional.add("ADSTemplateCompExtended");

            this.templateDO = CommonUtil.getPersistenceLite().get(tables, optional, new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));

            // Rows are sorted in memory so that later getRows calls return them in PRIORITY order;
            // group placements are sorted by PRIORITY and then by COLUMN.
            this.templateDO.sortRows("ADSTemplateCompDefinition", new SortColumn[]{new SortColumn("ADSTemplateCompDefinition", "PRIORITY", true)});
            this.templateDO.sortRows("ADSUITemplateVsTabs", new SortColumn[]{new SortColumn("ADSUITemplateVsTabs", "PRIORITY", true)});
            this.templateDO.sortRows("ADSTemplateTabGroups", new SortColumn[]{new SortColumn("ADSTemplateTabGroups", "PRIORITY", true)});
            this.templateDO.sortRows("ADSTemplateTabGroupComps", new SortColumn[]{new SortColumn("ADSTemplateTabGroupComps", "PRIORITY", true), new SortColumn("ADSTemplateTabGroupComps", "COLUMN", true)});

        } catch (Exception e) {
            // A failure is only logged; the method then returns the current value of templateDO.
            logger.log(Level.INFO, e.getMessage(), e);

        }

        return this.templateDO;
    }

    /**
     * Builds the JSON tabs for one parent tab and recurses into each tab's children, appending
     * every tab to tabsArray and returning it. Each tab holds its groups, each group one entry per
     * column, and each entry lists the components placed there, with base component data merged
     * with this template's overrides.
     */
    public JSONArray setGroupComponents(DataObject templateDO, Long parentTabId, JSONArray tabsArray) throws Exception {

        // A null parentTabId selects the top-level tabs; recursion passes each tab's own id to
        // collect its child tabs.
        Iterator<Row> rows = templateDO.getRows("ADSUITemplateVsTabs",
                new Criteria(Column.getColumn("ADSUITemplateVsTabs", "PARENT_TAB_ID"), parentTabId, QueryConstants.EQUAL));

        while (rows.hasNext()) {

            JSONObject tab = new JSONObject();
            Row templateTab = rows.next();

            Long templateTabId = (Long) templateTab.get("TEMPLATE_TAB_ID");

            tab.put("TEMPLATE_TAB_ID", templateTabId);
            tab.put("TAB_NAME", templateTab.get("TAB_NAME"));

            // LABEL is optional; when present it is translated through the resource bundle.
            if (templateTab.get("LABEL") != null) {
                tab.put("LABEL", rb.getString(templateTab.get("LABEL").toString()));
            }

            tab.put("PRIORITY", templateTab.get("PRIORITY"));
            tab.put("IS_RESTRICTED", templateTab.get("IS_RESTRICTED"));
            tab.put("IS_SILENTLY_ACTIVE", templateTab.get("IS_SILENTLY_ACTIVE"));

            tab.put("IS_SELECTED", templateTab.get("IS_SELECTED"));

            // The recursion ends at tabs with no children, which return an empty array and get no
            // CHILD_TABS.
            JSONArray childArray = this.setGroupComponents(templateDO, templateTabId, new JSONArray());

            if (childArray.length() > 0) {
                tab.put("CHILD_TABS", childArray);

                // Picks one selected child: the first with IS_SELECTED true. For children A false,
                // B true, C true, only B is chosen.
                Long selectedTab = null;

                for (int i = 0; i < childArray.length(); i++) {
                    JSONObject childTab = childArray.getJSONObject(i);
                    if (childTab.optBoolean("IS_SELECTED")) {
                        selectedTab = childTab.getLong("TEMPLATE_TAB_ID");
                        break;
                    }
                }

                // Only the chosen child gets SELECTED_TAB. With no child marked selected, the
                // first child is chosen here and later ones no longer match it. saveTemplate reads
                // SELECTED_TAB back as IS_SELECTED.
                for (int i = 0; i < childArray.length(); i++) {
                    JSONObject childTab = childArray.getJSONObject(i);
                    if (selectedTab == null) {
                        selectedTab = childTab.getLong("TEMPLATE_TAB_ID");
                        childTab.put("SELECTED_TAB", selectedTab);
                    } else if (selectedTab.longValue() == childTab.getLong("TEMPLATE_TAB_ID")) {
                        childTab.put("SELECTED_TAB", selectedTab);
                    }
                }
            }

            JSONArray groupArray = new JSONArray();
            // Groups are read only for this tab's own id; the rows come back in the PRIORITY order
            // set by constructDO.
            Iterator<Row> tabGroups = templateDO.getRows("ADSTemplateTabGroups", new Criteria(Column.getColumn("ADSTemplateTabGroups", "TEMPLATE_TAB_ID"), templateTabId, QueryConstants.EQUAL));

            while (tabGroups.hasNext()) {

                Row groupRow = tabGroups.next();

                Long tabGroupId = (Long) groupRow.get("TEMPLATE_TAB_GRP_ID");

                JSONObject group = new JSONObject();
                // GROUP_NAME is translated and so must not be null, or toString fails.
                group.put("GROUP_NAME", rb.getString(groupRow.get("GROUP_NAME").toString()));
                group.put("STYLE_CLASSES", groupRow.get("STYLE_CLASSES"));
                group.put("COLUMNS", groupRow.get("COLUMNS"));
                group.put("PRIORITY", groupRow.get("PRIORITY"));
                group.put("TEMPLATE_TAB_GRP_ID", tabGroupId);
                group.put("IS_SILENTLY_ACTIVE", groupRow.get("IS_SILENTLY_ACTIVE"));

                JSONArray colsArray = new JSONArray();

                // One column entry is made for each number from 1 to COLUMNS, even when a column
                // holds no component; COLUMNS of 3 always gives three entries.
                for (int i = 1; i <= Integer.parseInt(groupRow.get("COLUMNS").toString()); i++) {

                    // Placements are matched on both group and column number, so a component
                    // stored under a column above COLUMNS is never read.
                    Iterator<Row> componentsRow = templateDO.getRows("ADSTemplateTabGroupComps", new Criteria(Column
                            .getColumn("ADSTemplateTabGroupComps", "TEMPLATE_TAB_GRP_ID"), tabGroupId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("ADSTemplateTabGroupComps", "COLUMN"), i, QueryConstants.EQUAL)));
                    JSONArray compsArray = new JSONArray();

                    while (componentsRow.hasNext()) {

                        Row componentRow = componentsRow.next();
                        Long compId = (Long) componentRow.get("TEMPLATE_COMPONENT_ID");

                        // Base definition of the component, shared by every template that places
                        // it.
                        Row compRow = templateDO.getRow("ADSTemplateComponents", new Criteria(
                                Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), compId, QueryConstants.EQUAL));
                        // Override row for this component within this template only; null when the
                        // template stores none.
                        Row compExtRow = templateDO.getRow("ADSTemplateCompExtended", new Criteria(
                                Column.getColumn("ADSTemplateCompExtended", "TEMPLATE_COMPONENT_ID"), compId, QueryConstants.EQUAL)
                                .and(new Criteria(
                                        Column.getColumn("ADSTemplateCompExtended", "TEMPLATE_ID"), templateId,
                                        QueryConstants.EQUAL)));

                        JSONObject comps = new JSONObject();
                        comps.put("STYLE_CLASSES", componentRow.get("STYLE_CLASSES"));
                        comps.put("PRIORITY", componentRow.get("PRIORITY"));

                        // Base LABEL and DISPLAY_NAME are resource keys and are translated; both
                        // are skipped when null.
                        if (compRow.get("LABEL") != null) {
                            comps.put("LABEL", rb.getString(compRow.get("LABEL").toString()));
                        }

                        if (compRow.get("DISPLAY_NAME") != null) {
                            comps.put("DISPLAY_NAME", rb.getString(compRow.get("DISPLAY_NAME").toString()));
                        }

                        comps.put("COLUMN", componentRow.get("COLUMN"));
                        comps.put("TEMPLATE_COMPONENT_ID", compId);
                        comps.put("COMPONENT_NAME", compRow.get("COMPONENT_NAME"));
                        comps.put("IS_WRAPPER", compRow.get("IS_WRAPPER"));
                        comps.put("IS_MANDATORY", compRow.get("IS_MANDATORY"));
                        comps.put("TOOL_TIP", compRow.get("TOOL_TIP"));

                        // Starts false and keeps that value unless an override row supplies one.
                        comps.put("IS_SILENTLY_ACTIVE", false);

                        // With an override row, its non-null values replace the base ones and
                        // missing flags get defaults: visible and enabled true, read-only and
                        // silently active false. Without it, IS_VISIBLE, IS_ENABLED and
                        // IS_READONLY are left out.
                        if (compExtRow != null) {

                            if (compExtRow.get("LABEL") != null) {
                                // An override label is stored as text and put in as is, without
                                // translation.
                                comps.put("LABEL", compExtRow.get("LABEL"));
                            }

                            if (compExtRow.get("IS_MANDATORY") != null) {
                                comps.put("IS_MANDATORY", compExtRow.get("IS_MANDATORY"));
                            } else {
                                comps.put("IS_MANDATORY", compRow.get("IS_MANDATORY"));
                            }

                            if (compExtRow.get("TOOL_TIP") != null) {
                                comps.put("TOOL_TIP", compExtRow.get("TOOL_TIP"));
                            }

                            if (compExtRow.get("IS_SILENTLY_ACTIVE") != null) {
                                comps.put("IS_SILENTLY_ACTIVE", compExtRow.get("IS_SILENTLY_ACTIVE"));
                            } else {
                                comps.put("IS_SILENTLY_ACTIVE", false);
                            }

                            if (compExtRow.get("IS_VISIBLE") != null) {
                                comps.put("IS_VISIBLE", compExtRow.get("IS_VISIBLE"));
                            } else {
                                comps.put("IS_VISIBLE", true);
                            }

                            if (compExtRow.get("IS_ENABLED") != null) {
                                comps.put("IS_ENABLED", compExtRow.get("IS_ENABLED"));
                            } else {
                                comps.put("IS_ENABLED", true);
                            }

                            if (compExtRow.get("IS_READONLY") != null) {
                                comps.put("IS_READONLY", compExtRow.get("IS_READONLY"));
                            } else {
                                comps.put("IS_READONLY", false);
                            }
                        }

                        // The layout is built from the data object for this component id and may
                        // then be disabled in place when the disableAllComps flag is set.
                        JSONArray arr = this.buildComponent(templateDO, compId);
                        this.disableAllComps(arr);
                        comps.put("LAYOUT_DETAILS", arr);

                        // Each placed component id is recorded for the layout rules and
                        // getComponentList.
                        this.availableComps.add(compId);

                        compsArray.put(comps);
                    }
                    // Column entries carry their 1-based number so saveTemplate can store
                    // components back under the same column.
                    JSONObject newComsGroup = new JSONObject();
                    newComsGroup.put("COLUMN", i);
                    newComsGroup.put("COMPONENTS_LIST", compsArray);
                    colsArray.put(newComsGroup);
                }

                // Since one entry is added per column, COLUMN_LIST is absent only when COLUMNS is
                // zero or less.
                if (colsArray.length() > 0) {
                    group.put("COLUMN_LIST", colsArray);
                }
                groupArray.put(group);
            }

            if (groupArray.length() > 0) {
                tab.put("GROUPS", groupArray);
            }

            tabsArray.put(tab);
        }

        return tabsArray;
    }

    /**
     * Saves layout and field values together.
     */
    public void saveTemplate() throws Exception {
        saveTemplate(true);
    }

    /**
     * Replaces everything stored for this template by deleting its layout, overrides, value maps,
     * account link, formats and rules, then rebuilding rows from UI_ITEMS. The deletions run one
     * by one before anything is added, so a failure midway can leave the template partly cleared.
     * With updateFieldValues false, field-level flags are kept and no value map is created.
     */
    public void saveTemplate(Boolean updateFieldValues) throws Exception {

        // Child tabs are deleted first, so the following delete finds only top-level tabs.
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSUITemplateVsTabs", "TEMPLATE_ID"), this.templateId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ADSUITemplateVsTabs", "PARENT_TAB_ID"), null, QueryConstants.NOT_EQUAL)));
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSUITemplateVsTabs", "TEMPLATE_ID"), this.templateId, QueryConstants.EQUAL));
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateCompExtended", "TEMPLATE_ID"), this.templateId, QueryConstants.EQUAL));
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateValueMap", "TEMPLATE_ID"), this.templateId, QueryConstants.EQUAL));
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365MgmtTemplates", "TEMPLATE_ID"), this.templateId, QueryConstants.EQUAL));
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateFieldVsFormats", "TEMPLATE_ID"), this.templateId, QueryConstants.EQUAL));
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateRules", "TEMPLATE_ID"), this.templateId, QueryConstants.EQUAL));

        // Field-level read-only and mandatory rows are removed only when they are rebuilt below.
        if (updateFieldValues) {
            CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateCompDefnExtended", "TEMPLATE_ID"), this.templateId, QueryConstants.EQUAL));
        }

        // Collects the fields that processComponent accepts; they become the new default value map
        // after the loop.
        JSONArray fieldVals = new JSONArray();
        WritableDataObject templateDO = new WritableDataObject();
        // getJSONArray throws when UI_ITEMS is missing, after the deletions above have already
        // run.
        JSONArray uiItems = template.getJSONArray("UI_ITEMS");

        for (int i = 0; i < uiItems.length(); i++) {
            JSONObject tab = uiItems.getJSONObject(i);
            // The fallback reads the same key, so a missing TAB_NAME gives an empty string.
            String tabName = tab.optString("TAB_NAME", tab.optString("TAB_NAME"));
            Row tabRow = new Row("ADSUITemplateVsTabs");
            tabRow.set("TAB_NAME", tabName);
            tabRow.set("TEMPLATE_ID", this.templateId);

            // Without a LABEL, the tab name is stored as its label.
            if (tab.has("LABEL")) {
                tabRow.set("LABEL", tab.optString("LABEL"));
            } else {
                tabRow.set("LABEL", tabName);
            }

            if (tab.has("STYLE_CLASSES")) {
                tabRow.set("STYLE_CLASSES", tab.optString("STYLE_CLASSES"));
            }
            tabRow.set("IS_SILENTLY_ACTIVE", tab.optBoolean("IS_SILENTLY_ACTIVE"));
            tabRow.set("IS_RESTRICTED", tab.optBoolean("IS_RESTRICTED"));
            // Top-level tabs are always stored as selected; only child tabs keep a choice.
            tabRow.set("IS_SELECTED", true);
            // PRIORITY is the array position, so the saved order follows UI_ITEMS and any gaps are
            // closed: stored priorities 2, 5, 9 become 0, 1, 2.
            tabRow.set("PRIORITY", i);
            templateDO.addRow(tabRow);

            // The id is read from the unsaved row and placed in each child's PARENT_TAB_ID,
            // linking rows inside the one data object that is added at the end.
            Object tabId = tabRow.get("TEMPLATE_TAB_ID");

            JSONArray childTabArray = tab.has("CHILD_TABS") ? tab.getJSONArray("CHILD_TABS") : new JSONArray();

            for (int j = 0; j < childTabArray.length(); j++) {
                JSONObject childTab = childTabArray.getJSONObject(j);
                String childName = childTab.optString("TAB_NAME", childTab.optString("TAB_NAME"));
                Row childTabRow = new Row("ADSUITemplateVsTabs");
                childTabRow.set("TEMPLATE_ID", this.templateId);
                childTabRow.set("PARENT_TAB_ID", tabId);
                childTabRow.set("PRIORITY", j);
                childTabRow.set("TAB_NAME", childName);

                if (childTab.has("LABEL")) {
                    childTabRow.set("LABEL", childTab.get("LABEL"));
                } else {
                    childTabRow.set("LABEL", childName);
                }

                if (childTab.has("STYLE_CLASSES")) {
                    childTabRow.set("STYLE_CLASSES", childTab.optString("STYLE_CLASSES"));
                }

                childTabRow.set("IS_SILENTLY_ACTIVE", childTab.optBoolean("IS_SILENTLY_ACTIVE"));
                childTabRow.set("IS_RESTRICTED", childTab.optBoolean("IS_RESTRICTED"));

                // A child counts as selected when SELECTED_TAB is present and is not the text
                // "null"; setGroupComponents puts that key on exactly one child of each parent.
                Boolean isSelectedSubTab = !childTab.optString("SELECTED_TAB", "null").equalsIgnoreCase("null");
                childTabRow.set("IS_SELECTED", isSelectedSubTab);
                templateDO.addRow(childTabRow);

                Object templateTabId = childTabRow.get("TEMPLATE_TAB_ID");

                // Groups are saved only under child tabs; GROUPS on a top-level tab is not
                // written.
                if (childTab.has("GROUPS")) {

                    JSONArray groups = childTab.getJSONArray("GROUPS");
                    for (int k = 0; k < groups.length(); k++) {
                        JSONObject group = groups.getJSONObject(k);
                        String groupName = group.getString("GROUP_NAME");
                        int columns = group.getInt("COLUMNS");
                        Row groupRow = new Row("ADSTemplateTabGroups");
                        groupRow.set("TEMPLATE_TAB_ID", templateTabId);
                        groupRow.set("GROUP_NAME", groupName);
                        groupRow.set("COLUMNS", columns);
                        // Group PRIORITY is also its array position within the child tab.
                        groupRow.set("PRIORITY", k);
                        groupRow.set("IS_SILENTLY_ACTIVE", group.optBoolean("IS_SILENTLY_ACTIVE"));
                        templateDO.addRow(groupRow);
                        // As with tab ids, the group id links the placement rows added in the same
                        // data object.
                        Object templateTabGroupId = groupRow.get("TEMPLATE_TAB_GRP_ID");

                        if (group.has("COLUMN_LIST")) {

                            JSONArray colsList = group.getJSONArray("COLUMN_LIST");

                            for (int l = 0; l < colsList.length(); l++) {
                                JSONObject columnObj = colsList.getJSONObject(l);
                                // The column number is taken from the entry, not from its position
                                // in COLUMN_LIST.
                                int column = columnObj.getInt("COLUMN");

                                if (columnObj.has("COMPONENTS_LIST")) {

                                    JSONArray compsList = columnObj.getJSONArray("COMPONENTS_LIST");

                                    for (int m = 0; m < compsList.length(); m++) {
                                        JSONObject comp = compsList.getJSONObject(m);
                                        Long templateCompId = comp.getLong("TEMPLATE_COMPONENT_ID");

                                        Row groupComps = new Row("ADSTemplateTabGroupComps");
                                        groupComps.set("TEMPLATE_TAB_GRP_ID", templateTabGroupId);
                                        groupComps.set("TEMPLATE_COMPONENT_ID", templateCompId);
                                        groupComps.set("COLUMN", column);
                                        // Placement PRIORITY restarts at 0 in each column.
                                        groupComps.set("PRIORITY", m);
                                        templateDO.addRow(groupComps);

                                        // One override row is stored for each placed component;
                                        // optBoolean stores absent flags as false, so a component
                                        // without IS_VISIBLE is saved as not visible.
                                        Row compExtended = new Row("ADSTemplateCompExtended");
                                        compExtended.set("TEMPLATE_ID", this.templateId);
                                        compExtended.set("TEMPLATE_COMPONENT_ID", templateCompId);
                                        compExtended.set("IS_MANDATORY", comp.optBoolean("IS_MANDATORY"));
                                        compExtended.set("IS_VISIBLE", comp.optBoolean("IS_VISIBLE"));
                                        compExtended.set("IS_ENABLED", comp.optBoolean("IS_ENABLED"));
                                        compExtended.set("IS_SILENTLY_ACTIVE", comp.optBoolean("IS_SILENTLY_ACTIVE"));
                                        compExtended.set("IS_READONLY", comp.optBoolean("IS_READONLY"));
                                        compExtended.set("TOOL_TIP", comp.opt("TOOL_TIP"));
                                        compExtended.set("LABEL", comp.opt("LABEL"));
                                        templateDO.addRow(compExtended);

                                        // Field values are collected only from components on a
                                        // selected child tab, and only when field values are being
                                        // rebuilt.
                                        if (comp.has("LAYOUT_DETAILS") && updateFieldValues && isSelectedSubTab) {
                                            processComponent(templateDO, this.templateId, comp, comp.getJSONArray("LAYOUT_DETAILS"), fieldVals);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The collected values become a new value map marked default and linked to this template
        // and account.
        if (updateFieldValues) {
            addFieldValues(this.templateId, fieldVals, this.accountId, true);
        }

        // Rules are stored only when RULES_ARRAY is present; otherwise the template keeps none,
        // because its rules were deleted above.
        if (template.has("RULES_ARRAY")) {
            TemplateRules.addRules(this.templateId, this.accountId, template.getJSONArray("RULES_ARRAY"));
        }

        // All tabs, groups, placements and overrides are inserted in one call, after the value map
        // and rules above.
        CommonUtil.getPersistenceLite().add(templateDO);

    }

    /**
     * Walks a component's layout fields and their CHILD_GROUPS in depth order. Each enabled,
     * visible field with a non-empty VALUE goes into fieldVals, and one read-only and mandatory
     * flag row is added when the component has either flag.
     */
    private static void processComponent(DataObject templateDO, Long templateId, JSONObject comp, JSONArray comps, JSONArray fieldVals) {
        try {
            int len = comps.length();
            for (int i = 0; i < len; i++) {
                JSONObject field = comps.getJSONObject(i);
                // A disabled or hidden field is skipped together with all of its child groups.
                if (field.optBoolean("IS_ENABLED") && field.optBoolean("IS_VISIBLE")) {
                    // getString throws when VALUE is not a string; the catch below then ends the
                    // walk of this array and only logs the error.
                    if (field.has("VALUE") && StringUtils.isNotEmpty(field.getString("VALUE"))) {
                        // The flags come from the component, not from the field, so every stored
                        // field of a mandatory component is marked mandatory.
                        if (comp.optBoolean("IS_READONLY") || comp.optBoolean("IS_MANDATORY")) {
                            Row row = new Row("ADSTemplateCompDefnExtended");
                            row.set("TEMPLATE_ID", templateId);
                            row.set("TEMPLATE_COMP_UNIQUE_ID", field.getLong("FIELD_ID"));
                            row.set("IS_READONLY", comp.optBoolean("IS_READONLY"));
                            row.set("IS_MANDATORY", comp.optBoolean("IS_MANDATORY"));
                            templateDO.addRow(row);
                        }
                        fieldVals.put(field);
                    }
                    // Child groups are walked whether or not this field had a value.
                    if (field.has("CHILD_GROUPS")) {
                        processComponent(templateDO, templateId, comp, field.getJSONArray("CHILD_GROUPS"), fieldVals);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception: ", e);
        }
    }

    /**
     * Replaces the bundle used by later name translations.
     */
    public void serResourceBundle(ADSResourceBundle rb) {

        this.rb = rb;
    }

    /**
     * Renders one field group with the given handler class, or the base implementation when
     * compHandler is null, passing in this template's bundle, id and account. Any failure,
     * including a class that is not a LayoutComponentGroupsImpl, is logged and gives null.
     */
    public JSONObject componentToJSON(DataObject compDO, String compHandler, Long fieldGroupId) {
        try {
            LayoutComponentGroupsImpl layout;

            if (compHandler == null) {
                layout = new LayoutComponentGroupsImpl();
            } else {
                // The handler is created by reflection, so the class needs a public no-argument
                // constructor.
                layout = (LayoutComponentGroupsImpl) Class.forName(compHandler).newInstance();
            }
            layout.setResourceBundler(rb);
            layout.setTemplateId(this.templateId);
            layout.setAccountId(this.accountId);
            layout.init(compDO, fieldGroupId);
            return layout.toJSON();

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception: ", e);

        }
        return null;

    }

    /**
     * Returns a copy, so changes to the set do not affect availableComps.
     */
    public HashSet getComponentList() {
        return new HashSet(this.availableComps);
    }

    /**
     * Returns a template's default field values: the value map linked to it through
     * O365MgmtTemplates, with per-field read-only, mandatory and format settings laid over each
     * entry. Errors are logged and give whatever array has been built so far.
     */
    public static JSONArray getDefaultFieldValues(Long templateId) {
        JSONArray fieldValues = new JSONArray();
        Long valueMapId = null;
        try {
            DataObject dobj = CommonUtil.getPersistenceLite().get("O365MgmtTemplates", new Criteria(Column.getColumn("O365MgmtTemplates", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));

            // Only the first linked row is used; with no link, valueMapId stays null and is passed
            // on as it is.
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("O365MgmtTemplates");
                if (row != null) {
                    valueMapId = (Long) row.get("VALUE_MAP_ID");
                }
            }
            fieldValues = getFieldValues(valueMapId);
            // The flag rows and format rows are each fetched once here and matched to fields in
            // memory inside the loop.
            DataObject extDO = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefnExtended", new Criteria(Column.getColumn("ADSTemplateCompDefnExtended", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            DataObject formats = CommonUtil.getPersistenceLite().get("ADSTemplateFieldVsFormats", new Criteria(Column.getColumn("ADSTemplateFieldVsFormats", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));

            for (int i = 0; i < fieldValues.length(); i++) {
                JSONObject field = fieldValues.getJSONObject(i);
                Long fieldId = field.getLong("FIELD_ID");
                // Stored flags replace the definition's IS_MANDATORY in the entry and add
                // IS_READONLY.
                Row row = extDO.getRow("ADSTemplateCompDefnExtended", new Criteria(Column.getColumn("ADSTemplateCompDefnExtended", "TEMPLATE_COMP_UNIQUE_ID"), fieldId, QueryConstants.EQUAL));
                if (row != null) {
                    field.put("IS_READONLY", row.get("IS_READONLY"));
                    field.put("IS_MANDATORY", row.get("IS_MANDATORY"));
                }
                // FORMAT_ID is added only when the template stores a format for this field.
                Row formatRow = formats.getRow("ADSTemplateFieldVsFormats", new Criteria(Column.getColumn("ADSTemplateFieldVsFormats", "TEMPLATE_COMP_UNIQUE_ID"), fieldId, QueryConstants.EQUAL));
                if (formatRow != null) {
                    field.put("FORMAT_ID", formatRow.get("FORMAT_ID"));
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception: ", e);

        }

        return fieldValues;
    }

    /**
     * Collects the stored field values of a value map, ordered by tab, group, component and field.
     *
     * @param valueMapId
     * @return
     */
    public static JSONArray getFieldValues(Long valueMapId) {
        // Tables not repeated in the optional list are required by the fetch; the template tables
        // from DBConstants are added to both lists.
        JSONArray fieldValues = new JSONArray();
        try {

            List<String> tables = new ArrayList();
            tables.add("ADSTemplateCompDefinition");
            tables.add("ADSTemplateComponents");
            tables.add("ADSUITemplateVsTabs");
            tables.add("ADSTemplateTabGroups");
            tables.add("ADSTemplateTabGroupComps");
            tables.add("ADSTemplateCompMapping");
            tables.add("ADSTemplateFieldValues");
            tables.add("ADSTemplateValueMap");
            tables.add("ADSUIComponents");
            tables.addAll(DBConstants.getTemplateTables());

            List<String> optional = new ArrayList();
            optional.add("ADSUIComponents");
            optional.addAll(DBConstants.getTemplateTables());

            Criteria criteria = new Criteria(Column.getColumn("ADSTemplateValueMap", "FIELD_VALUE_MAP_ID"), valueMapId, QueryConstants.EQUAL);

            DataObject compDO = CommonUtil.getPersistenceLite().get(tables, optional, criteria);

            // An unknown value map gives an empty array.
            if (compDO.isEmpty()) {
                return fieldValues;
            }

            // The template id comes from the value map row, not from the caller.
            Long templateId = (Long) compDO.getRow("ADSTemplateValueMap").get("TEMPLATE_ID");

            // When no id was passed, the loaded value map row supplies it, so the handlers below
            // get a concrete id.
            if (valueMapId == null) {
                valueMapId = (Long) compDO.getRow("ADSTemplateValueMap").get("FIELD_VALUE_MAP_ID");
            }

            // Top-level tabs are fetched separately, filtered by a null parent, and sorted by
            // PRIORITY.
            DataObject tabDO = CommonUtil.getPersistenceLite().get("ADSUITemplateVsTabs",
                    new Criteria(Column.getColumn("ADSUITemplateVsTabs", "PARENT_TAB_ID"), null, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ADSUITemplateVsTabs", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL)));

            tabDO.sortRows("ADSUITemplateVsTabs", new SortColumn[]{new SortColumn(Column.getColumn("ADSUITemplateVsTabs", "PRIORITY"), true)});

            Iterator<Row> tabs = tabDO.getRows("ADSUITemplateVsTabs");
            while (tabs.hasNext()) {

                // Child tabs are sorted in compDO before being filtered by the current top-level
                // tab.
                compDO.sortRows("ADSUITemplateVsTabs", new SortColumn[]{new SortColumn(Column.getColumn("ADSUITemplateVsTabs", "PRIORITY"), true)});
                Object topTabId = tabs.next().get("TEMPLATE_TAB_ID");
                // When a top-level tab has no children, the check below makes the tab itself the
                // owner of the groups.
                Iterator<Row> subTabs = compDO.getRows("ADSUITemplateVsTabs", new Criteria(Column.getColumn("ADSUITemplateVsTabs", "PARENT_TAB_ID"), topTabId, QueryConstants.EQUAL));

                // A top-level tab without child tabs falls back to itself as the tab that owns
                // groups.
                if (!subTabs.hasNext()) {
                    subTabs = tabDO.getRows("ADSUITemplateVsTabs", new Criteria(Column.getColumn("ADSUITemplateVsTabs", "TEMPLATE_TAB_ID"), topTabId, QueryConstants.EQUAL));
                }

                while (subTabs.hasNext()) {

                    compDO.sortRows("ADSTemplateTabGroups", new SortColumn[]{new SortColumn(Column.getColumn("ADSTemplateTabGroups", "PRIORITY"), true)});
                    Iterator<Row> grps = compDO.getRows("ADSTemplateTabGroups", new Criteria(Column.getColumn("ADSTemplateTabGroups", "TEMPLATE_TAB_ID"), subTabs.next().get("TEMPLATE_TAB_ID"), QueryConstants.EQUAL));

                    while (grps.hasNext()) {

                        // Placements are sorted by COLUMN and then again by PRIORITY, so the
                        // PRIORITY sort decides the final order.
                        compDO.sortRows("ADSTemplateTabGroupComps", new SortColumn[]{new SortColumn(Column.getColumn("ADSTemplateTabGroupComps", "COLUMN"), true)});
                        compDO.sortRows("ADSTemplateTabGroupComps", new SortColumn[]{new SortColumn(Column.getColumn("ADSTemplateTabGroupComps", "PRIORITY"), true)});

                        Iterator<Row> compOrder = compDO.getRows("ADSTemplateTabGroupComps", new Criteria(Column.getColumn("ADSTemplateTabGroupComps", "TEMPLATE_TAB_GRP_ID"), grps.next().get("TEMPLATE_TAB_GRP_ID"), QueryConstants.EQUAL));

                        while (compOrder.hasNext()) {

                            // The fields of a component come from its mapping rows, which are not
                            // sorted here.
                            Iterator<Row> fieldOrder = compDO.getRows("ADSTemplateCompMapping", new Criteria(Column.getColumn("ADSTemplateCompMapping", "TEMPLATE_COMPONENT_ID"), compOrder.next().get("TEMPLATE_COMPONENT_ID"), QueryConstants.EQUAL));

                            while (fieldOrder.hasNext()) {

                                JSONObject fieldObj = new JSONObject();
                                // The field definition is looked up by the mapping's unique id; a
                                // mapping without a definition row makes the next line fail.
                                Row field = compDO.getRow("ADSTemplateCompDefinition", new Criteria(Column.getColumn("ADSTemplateCompDefinition", "UNIQUE_ID"), fieldOrder.next().get("TEMPLATE_COMP_UNIQUE_ID"), QueryConstants.EQUAL));

                                Long fieldId = (Long) field.get("UNIQUE_ID");
                                LayoutComponentGroupsImpl comps = null;
                                String className = null;

                                // A field tied to a UI component uses that component's handler
                                // class and data table; any other field uses the base
                                // implementation.
                                if (field.get("UI_COMPONENT_ID") != null) {
                                    Row uiCompRow = compDO.getRow("ADSUIComponents", new Criteria(Column.getColumn("ADSUIComponents", "UI_COMPONENT_ID"), field.get("UI_COMPONENT_ID"), QueryConstants.EQUAL));

                                    comps = (LayoutComponentGroupsImpl) Class.forName((String) uiCompRow.get("COMPONENT_HANDLER")).newInstance();
                                    className = (String) uiCompRow.get("COMPONENT_HANDLER");
                                    if (uiCompRow.get("DATA_TABLE_NAME") != null) {
                                        comps.setDataTableName((String) uiCompRow.get("DATA_TABLE_NAME"));
                                    }
                                } else {
                                    comps = new LayoutComponentGroupsImpl();
                                }

                                // The handler is told which field, template and value map to read
                                // before values are requested.
                                comps.setFieldId(fieldId);
                                comps.setTemplateId(templateId);
                                comps.setValueMapId(valueMapId);

                                fieldObj.put("FIELD_ID", fieldId);
                                fieldObj.put("PARAM_DISPLAY_NAME", field.get("PARAM_DISPLAY_NAME"));
                                fieldObj.put("PARAM_NAME", field.get("PARAM_NAME"));
                                fieldObj.put("DATA_TYPE", field.get("DATA_TYPE"));
                                fieldObj.put("IS_MANDATORY", field.get("IS_MANDATORY"));
                                // VALUE and PARAM_DISPLAY_VALUE are both read by the handler from
                                // the loaded compDO.
                                fieldObj.put("VALUE", comps.getValue(compDO));
                                fieldObj.put("PARAM_DISPLAY_VALUE", comps.getDisplayValue(compDO));

                                // For a naming-format handler, the entry is replaced by the object
                                // that getFormatDetails returns.
                                if (className != null && className.endsWith("NamingFormatComponent")) {
                                    fieldObj = comps.getFormatDetails(fieldObj);
                                }

                                fieldValues.put(fieldObj);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An error ends the walk and keeps the entries added so far.
            logger.log(Level.INFO, "Exception: ", e);

        }

        return fieldValues;
    }

    /**
     * Stores values under a new, non-default value map without an account.
     */
    public static Long addFieldValues(Long templateId, JSONArray fieldElements) {
        return addFieldValues(templateId, fieldElements, null, false);
    }

    /**
     * Same, but the account is passed on to the handlers.
     */
    public static Long addFieldValues(Long templateId, JSONArray fieldElements, Long accountId) {
        return addFieldValues(templateId, fieldElements, accountId, false);
    }

    /**
     * Creates a value map row, and for a default map also the O365MgmtTemplates link, then saves
     * the values into it. Returns the new map id, or null when the insert fails.
     */
    public static Long addFieldValues(Long templateId, JSONArray fieldElements, Long accountId, Boolean isDefault) {
        Long valueMapId = null;
        try {

            WritableDataObject dataObject = new WritableDataObject();
            Row row = new Row("ADSTemplateValueMap");
            row.set("TEMPLATE_ID", templateId);
            row.set("IS_DEFAULT", isDefault);
            dataObject.addRow(row);
            // Only a default map is linked to the template and account, which is where
            // getDefaultFieldValues finds it.
            if (isDefault) {
                Row row1 = new Row("O365MgmtTemplates");
                row1.set("TEMPLATE_ID", templateId);
                row1.set("O365_ACCOUNT_ID", accountId);
                // The map id is taken from the unsaved row, tying both rows together within the
                // same add.
                row1.set("VALUE_MAP_ID", row.get("FIELD_VALUE_MAP_ID"));
                dataObject.addRow(row1);
            }
            CommonUtil.getPersistenceLite().add(dataObject);

            // After add, the row holds the id that was generated for it.
            valueMapId = (Long) row.get("FIELD_VALUE_MAP_ID");

            // Value saving catches its own errors, so the map id is returned even when no value
            // was stored.
            updateFieldValues(templateId, valueMapId, fieldElements, accountId);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }

        // null only when the insert failed.
        return valueMapId;
    }

    /**
     * Overload without an account id.
     */
    public static void updateFieldValues(Long templateId, Long valueMapId, JSONArray fieldElements) {
        updateFieldValues(templateId, valueMapId, fieldElements, null);
    }

    /**
     * Replaces all values stored under one value map with the given fields. Old rows are marked
     * deleted in memory and each field's handler writes into the same data object, so one update
     * commits deletions and new values together. Any failure before that update leaves the stored
     * values unchanged.
     */
    public static void updateFieldValues(Long templateId, Long valueMapId, JSONArray fieldElements, Long accountId) {
        try {

            List<String> tables = new ArrayList();
            tables.add("ADSTemplateCompDefinition");
            tables.add("ADSTemplateFieldValues");
            tables.add("ADSTemplateValueMap");
            tables.add("ADSUIComponents");
            tables.addAll(DBConstants.getTemplateTables());

            List<String> optional = new ArrayList();
            optional.add("ADSUIComponents");

            optional.addAll(DBConstants.getTemplateTables());

            // Loads the value map with its current value rows and template tables, all of which
            // are cleared below.
            DataObject compDO = CommonUtil.getPersistenceLite().get(tables, optional, new Criteria(Column.getColumn("ADSTemplateValueMap", "FIELD_VALUE_MAP_ID"), valueMapId, QueryConstants.EQUAL));

            // deleteRows with a null criteria marks every row of the table as deleted in this data
            // object.
            compDO.deleteRows("ADSTemplateFieldValues", (Criteria) null);

            for (String table : DBConstants.getTemplateTables()) {
                compDO.deleteRows(table, (Criteria) null);
            }

            List<String> tempTables = new ArrayList();
            tempTables.add("ADSTemplateCompDefinition");
            tempTables.add("ADSUIComponents");
            List<String> tempOptional = new ArrayList();
            tempOptional.add("ADSUIComponents");

            int length = fieldElements.length();

            // With no fields, update is never called, so the rows marked deleted above stay in the
            // database.
            if (length > 0) {
                // A set removes duplicate field ids before the definition query.
                HashSet<Long> fieldIds = new HashSet();

                for (int i = 0; i < length; i++) {
                    JSONObject field = fieldElements.getJSONObject(i);
                    fieldIds.add(field.getLong("FIELD_ID"));
                }

                // All needed field definitions and their UI components come from one IN query.
                DataObject templateDO = CommonUtil.getPersistenceLite().get(tempTables, tempOptional, new Criteria(Column.getColumn(
                        "ADSTemplateCompDefinition", "UNIQUE_ID"), fieldIds.toArray(), QueryConstants.IN));

                for (int i = 0; i < length; i++) {
                    JSONObject field = fieldElements.getJSONObject(i);
                    // Fields with an empty VALUE and no FORMAT_ID store nothing and are skipped.
                    if (StringUtils.isEmpty(field.optString("VALUE")) && !field.has("FORMAT_ID")) {
                        continue;
                    }
                    LayoutComponentGroupsImpl comps = null;

                    // An unknown field id stops the whole update through the catch below, so no
                    // value of this call is stored.
                    if (templateDO.getRow("ADSTemplateCompDefinition", new Criteria(
                            Column.getColumn("ADSTemplateCompDefinition", "UNIQUE_ID"), field.getLong("FIELD_ID"), QueryConstants.EQUAL)) == null) {
                        throw new Exception("Field not found");
                    }

                    Row filedRow = templateDO.getRow("ADSTemplateCompDefinition", new Criteria(
                            Column.getColumn("ADSTemplateCompDefinition", "UNIQUE_ID"), field.getLong("FIELD_ID"), QueryConstants.EQUAL));

                    if (filedRow.get("UI_COMPONENT_ID") != null) {
                        Row compRow = templateDO.getRow("ADSUIComponents", new Criteria(Column.getColumn("ADSUIComponents",
                                "UI_COMPONENT_ID"), filedRow.get("UI_COMPONENT_ID"), QueryConstants.EQUAL));

                        // The handler class named on the UI component is created by reflection, as
                        // in getFieldValues.
                        comps = (LayoutComponentGroupsImpl) Class.forName((String) compRow.get("COMPONENT_HANDLER")).newInstance();

                        if (compRow.get("DATA_TABLE_NAME") != null) {
                            comps.setDataTableName((String) compRow.get("DATA_TABLE_NAME"));
                        }
                        // Only the naming-format handler takes a format id; a FORMAT_ID of -1 is
                        // not passed on.
                        if (((String) compRow.get("COMPONENT_HANDLER")).equalsIgnoreCase(
                                "com.calvodex.o365.server.templates.components.NamingFormatComponent")) {
                            if (field.has("FORMAT_ID") && field.getLong("FORMAT_ID") != -1) {
                                comps.setFormatId(field.getLong("FORMAT_ID"));
                            }
                        }

                    } else {
                        comps = new LayoutComponentGroupsImpl();
                    }

                    // Field, value map, template and account are set before saveValue, which
                    // writes into compDO.
                    comps.setFieldId(field.getLong("FIELD_ID"));
                    comps.setValueMapId(valueMapId);
                    comps.setTemplateId(templateId);
                    comps.setAccountId(accountId);
                    comps.saveValue(compDO, field.optString("VALUE"), field.optString("PARAM_DISPLAY_VALUE"));
                }

                // A single update commits the deletions and the new values.
                CommonUtil.getPersistenceLite().update(compDO);

            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception: ", e);

        }

    }

    /**
     * Returns the template type mapped to a task, or null when there is no mapping or the lookup
     * fails.
     */
    public static Long getTemplateTypeId(Long taskId) {
        try {
            DataObject dO = CommonUtil.getPersistenceLite().get("O365MgmtTaskVsTemplates", new Criteria(
                    Column.getColumn("O365MgmtTaskVsTemplates", "TASK_ID"), taskId, QueryConstants.EQUAL));

            if (dO.isEmpty()) {
                return null;
            } else {
                return (Long) dO.getRow("O365MgmtTaskVsTemplates").get("TEMPLATE_TYPE_ID");
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception: ", e);
        }

        return null;
    }

    /**
     * Lists templates of one type as SERVER_VALUE id and CLIENT_VALUE name pairs. The default
     * admin sees all of them; any other user sees only templates they created. Names are returned
     * untranslated, and errors give the pairs collected so far.
     */
    public static JSONArray getAllTemplates(Long userId, Long templateTypeId) {
        JSONArray array = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_TYPE_ID"), templateTypeId, QueryConstants.EQUAL);
            if (!RoleHandler.isDefaultAdmin(userId)) {
                Criteria userSpecified = new Criteria(Column.getColumn("ADSUITemplates", "CREATED_BY"), userId, QueryConstants.EQUAL);
                criteria = criteria.and(userSpecified);
            }
            DataObject dObj = CommonUtil.getPersistenceLite().get("ADSUITemplates", criteria);

            if (!dObj.isEmpty()) {

                Iterator<Row> rows = dObj.getRows("ADSUITemplates");

                while (rows.hasNext()) {

                    Row row = rows.next();
                    JSONObject template = new JSONObject();
                    template.put("SERVER_VALUE", row.get("TEMPLATE_ID"));
                    template.put("CLIENT_VALUE", row.get("TEMPLATE_NAME"));
                    array.put(template);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception: ", e);
        }

        return array;
    }

    /**
     * Returns the translated type name and description, or an empty object when the type is
     * unknown or the lookup fails.
     */
    public static JSONObject getTemplateTypeDetails(Long templateTypeId) {
        JSONObject templateType = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {

            DataObject dObj = CommonUtil.getPersistenceLite().get("ADSUITemplateTypes", new Criteria(Column.getColumn("ADSUITemplateTypes", "TEMPLATE_TYPE_ID"), templateTypeId, QueryConstants.EQUAL));

            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("ADSUITemplateTypes");
                templateType.put("TYPE_NAME", rb.getString(row.get("TEMPLATE_TYPE_NAME").toString()));
                templateType.put("TYPE_DESC", rb.getString(row.get("TEMPLATE_TYPE_DESC").toString()));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception: ", e);
        }

        return templateType;
    }

    /**
     * Returns one page of templates of a type, filtered by the user's rights, a name search and
     * delegated accounts, with navigation counts. The page is read through a direct connection
     * closed in finally; any error is logged and gives an empty object, as both keys are set only
     * at the end.
     */
    public static JSONObject getTemplates(JSONObject requestDetails) {

        JSONObject templates = new JSONObject();

        Connection connection = null;
        DataSet dataSet = null;

        try {

            // USER_ID is required; the bundle for that user translates names and descriptions.
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(requestDetails.getLong("USER_ID"));

            Long userId = requestDetails.getLong("USER_ID");

            Long templateTypeId;

            // Without TEMPLATE_TYPE_ID the type is taken from TASK_ID's mapping and written back
            // into the request.
            if (requestDetails.has("TEMPLATE_TYPE_ID")) {
                templateTypeId = requestDetails.getLong("TEMPLATE_TYPE_ID");
            } else {
                templateTypeId = getTemplateTypeId(requestDetails.getLong("TASK_ID"));
                requestDetails.put("TEMPLATE_TYPE_ID", templateTypeId);
            }

            Criteria criteria = new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_TYPE_ID"), templateTypeId, QueryConstants.EQUAL);

            // Users other than the default admin who have delegated templates see only templates
            // they created or were delegated; when the set is empty, no creator filter is added.
            if (!RoleHandler.isDefaultAdmin(userId)) {
                HashSet<Long> delegatedIDs = TemplateActionHandler.getDelegatedTemplates(userId, null);
                if (delegatedIDs.size() > 0) {
                    Criteria userSpecified = new Criteria(Column.getColumn("ADSUITemplates", "CREATED_BY"), userId, QueryConstants.EQUAL);
                    userSpecified = userSpecified.or(new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), delegatedIDs.toArray(), QueryConstants.IN));
                    criteria = criteria.and(userSpecified);
                }
            }

            if (requestDetails.has("SEARCH_OBJECT")) {
                JSONObject searchObj = requestDetails.getJSONObject("SEARCH_OBJECT");
                if (searchObj.has("TEMPLATE_NAME")) {
                    // TEMPLATE_NAME in the search object narrows the list to names containing that
                    // text.
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_NAME"), searchObj.getString("TEMPLATE_NAME"), QueryConstants.CONTAINS, false));
                }
            }

            JSONArray delegatedAccounts = TechnicianUserHandler.getDelegatedAccounts(userId);

            // A null list means no account filter; otherwise templates of the listed accounts or
            // with a null account column pass.
            if (delegatedAccounts != null) {
                Criteria accCriteria = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), JSONUtil.getStringArray(delegatedAccounts), QueryConstants.IN);
                accCriteria = accCriteria.or(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), null, QueryConstants.EQUAL);
                criteria = criteria.and(accCriteria);
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSUITemplates"));
            // Joins bring in the creator's first name and the account the template is linked to.
            query.addJoin(new Join("ADSUITemplates", "AaaUser", new String[]{"CREATED_BY"}, new String[]{"USER_ID"}, 1));
            query.addJoin(new Join("ADSUITemplates", "O365MgmtTemplates", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 1));
            query.addJoin(new Join("O365MgmtTemplates", "O365AccountConfiguration", new String[]{"O365_ACCOUNT_ID"}, new String[]{"O365_ACCOUNT_ID"}, 1));

            query.addSelectColumn(Column.getColumn("ADSUITemplates", "*"));
            query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"));
            query.addSelectColumn(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"));

            query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn("ADSUITemplates", "LAST_MODIFIED_ON", true));

            int startCount = 0;
            // Both values arrive as strings and default to 25 rows on page 1.
            int recPerPage = requestDetails.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestDetails.getString("RECORDS_PER_PAGE")) : 25;
            int pageNav = requestDetails.has("PAGE_NAVIGATION") ? Integer.parseInt(requestDetails.getString("PAGE_NAVIGATION")) : 1;
            int totalCount = DBUtil.getQueryResultCount(query);
            // Whole pages only: 60 rows at 25 per page gives 2, and the remainder below adds a
            // third page.
            int maxPageNav = totalCount / recPerPage;

            // -1 requests the last page
            if (pageNav == -1) {
                if ((totalCount % recPerPage) == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }

            // Range start is 1-based: page 3 of 25 starts at row 51.
            startCount = ((recPerPage * pageNav) - recPerPage) + 1;
            query.setRange(new Range(startCount, recPerPage));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            // Dates are shown in the format and time zone of the current credential's user.
            SimpleDateFormat userSDF = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId());

            JSONArray templatesArray = new JSONArray();

            while (dataSet.next()) {
                JSONObject template = new JSONObject();
                template.put("TEMPLATE_ID", dataSet.getValue("TEMPLATE_ID"));
                template.put("TEMPLATE_NAME", rb.getString(dataSet.getAsString("TEMPLATE_NAME")));
                // A non-blank description is translated; a blank one is returned as read.
                template.put("DESCRIPTION", StringUtils.isNotBlank(dataSet.getAsString("DESCRIPTION")) ? rb.getString(dataSet.getAsString("DESCRIPTION")) : dataSet.getAsString("DESCRIPTION"));
                template.put("TEMPLATE_TYPE_ID", dataSet.getAsString("TEMPLATE_TYPE_ID"));
                template.put("IS_DEFAULT", dataSet.getAsBoolean("IS_DEFAULT"));
                template.put("IS_SYSTEM", dataSet.getAsBoolean("IS_SYSTEM"));
                template.put("O365_ACCOUNT_ID", dataSet.getValue("O365_ACCOUNT_ID"));
                template.put("O365_ACCOUNT", dataSet.getValue("O365_ACCOUNT"));
                if (dataSet.getValue("CREATED_ON") != null) {
                    // The stored timestamp's text form is parsed as year-month-day and 1 to 24
                    // hour time, then formatted for the user.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                    Date date = sdf.parse(dataSet.getValue("CREATED_ON").toString());
                    template.put("CREATED_ON", userSDF.format(date));
                }
                if (dataSet.getValue("FIRST_NAME") != null) {
                    template.put("CREATED_BY", dataSet.getAsString("FIRST_NAME"));
                }
                templatesArray.put(template);
            }

            JSONObject navigation = new JSONObject();
            // Both counts are 0 when nothing matched; otherwise END_COUNT is the rows before this
            // page plus those read, so 60 rows on page 3 gives 51 to 60.
            navigation.put("START_COUNT", (totalCount < 1) ? 0 : startCount);
            navigation.put("END_COUNT", (totalCount < 1) ? 0 : ((recPerPage * pageNav) - recPerPage) + templatesArray.length());
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);

            templates.put("TEMPLATES_ARRAY", templatesArray);
            templates.put("NAVIGATION", navigation);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception: ", e);
        } finally {
            // The connection and data set are closed on every path.
            DBUtil.safeClose(connection, dataSet);
        }

        return templates;
    }

    /**
     * Marks one template of a type as default and clears the flag on all others in one update.
     * With templates 5, 7 and 9 of the type and templateId 7, only 7 ends up true; an id outside
     * the type clears them all.
     */
    public static void setAsDefault(Long templateTypeId, Long templateId) throws Exception {

        DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSUITemplates", new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_TYPE_ID"), templateTypeId, QueryConstants.EQUAL));

        if (!dataObject.isEmpty()) {

            Iterator<Row> rows = dataObject.getRows("ADSUITemplates");

            while (rows.hasNext()) {
                Row row = rows.next();
                if (templateId.equals((Long) row.get("TEMPLATE_ID"))) {
                    row.set("IS_DEFAULT", true);
                } else {
                    row.set("IS_DEFAULT", false);
                }
                dataObject.updateRow(row);

            }

            CommonUtil.getPersistenceLite().update(dataObject);
        }
    }

    /**
     * Deletes format rows, child tabs and then the template row itself.
     */
    public static void deleteTemplate(Long templateId) throws Exception {
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSTemplateFieldVsFormats", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSUITemplateVsTabs", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ADSUITemplateVsTabs", "PARENT_TAB_ID"), null, QueryConstants.NOT_EQUAL)));
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
    }

    /**
     * Copies a template's layout, default values and rules to a new template with the given name
     * and account. The source is loaded first and its JSON is marked new, so the second
     * construction inserts a new row and writes the new id into that JSON.
     */
    public static void copyTemplate(Long templateTypeId, Long templateId, Long accountId, String templateName) throws Exception {
        Template newTemplate = new Template(templateId);
        JSONObject template = newTemplate.toJSONObject();
        template.put("TEMPLATE_NAME", templateName);
        template.put("O365_ACCOUNT_ID", accountId);
        template.put("IS_NEW", true);
        // Source values are read before the copy saves anything.
        JSONArray fieldValues = Template.getDefaultFieldValues(templateId);

        newTemplate = new Template(template);

        // The layout is saved without field values; the source values are stored as the copy's
        // default map below.
        newTemplate.saveTemplate(false);
        JSONObject updatedTemplate = newTemplate.toJSONObject();

        // The new id comes from the JSON that init(JSONObject) updated.
        Template.addFieldValues(updatedTemplate.getLong("TEMPLATE_ID"), fieldValues, accountId, true);

        // Rules are read from the source for this account and added to the copy.
        JSONArray rulesArray = TemplateRules.getRulesArray(templateId, accountId);

        TemplateRules.addRules(updatedTemplate.getLong("TEMPLATE_ID"), accountId, rulesArray);

    }

    /**
     * Returns true when no template already has this name, excluding the template itself when it
     * is not new. A failed lookup also returns true.
     */
    public static Boolean isAllowedToAdd(String templateName, Long templateId, Boolean isNew) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_NAME"), templateName, QueryConstants.EQUAL, false);

            if (!isNew) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_ID"), templateId, QueryConstants.NOT_EQUAL));
            }

            DataObject dObj = CommonUtil.getPersistenceLite().get("ADSUITemplates", criteria);

            // Any matching row means the name is taken.
            return (dObj.isEmpty()) ? true : false;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return true;
    }

    /**
     * Walks a layout array in place: entries flagged IS_COMPONENT are disabled, and other entries
     * are searched through their CHILD_GROUPS. An entry flagged as a component is not searched
     * further, and nothing changes while the disableAllComps field is false.
     */
    private void disableAllComps(JSONArray arr) throws Exception {

        for (int i = 0; i < arr.length() && disableAllComps; i++) {
            JSONObject obj = arr.getJSONObject(i);
            if (obj.optBoolean("IS_COMPONENT")) {
                obj.put("IS_ENABLED", false);
            } else if (obj.has("CHILD_GROUPS")) {
                this.disableAllComps(obj.getJSONArray("CHILD_GROUPS"));
            }
        }
    }

}
