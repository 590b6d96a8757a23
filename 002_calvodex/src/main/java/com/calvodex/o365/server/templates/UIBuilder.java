/*
 * Builds the JSON that describes UI templates, their components and the field tray for the client.
 * getUIForTask finds a template id, loads it through Template and adds its rules and field values.
 * getComponent and constructComponent load one template component and turn each top-level
 * definition row into a child object, built by constructChildComponent and ordered by PRIORITY.
 * getFieldTray walks the tab tree recursively and lists its groups and components. Every failure
 * is logged at INFO and swallowed, so callers get an empty or partly built result, or null from
 * constructComponent, instead of an exception.
 */
package com.calvodex.o365.server.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.templates.TemplateConstants;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.templates.components.LayoutComponentGroupsImpl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UIBuilder implements TemplateConstants
{

    /**
     * Shared by every method here; all caught exceptions are logged through it at INFO level.
     */
    private static Logger logger = Logger.getLogger("O365Logger");


    /**
     * The template id is taken from the first key present, in this order: TEMPLATE_ID, then the
     * system template of TEMPLATE_TYPE_ID, then the template mapped to TASK_ID. If no template is
     * found, an empty object is returned. Otherwise LAYOUT_DETAILS and FIELD_VALUES are filled in.
     */
    public static JSONObject getUIForTask(JSONObject taskDetails)
    {
        JSONObject layout = new JSONObject();
        try
        {
            Long templateId = null;
            if (taskDetails.has("TEMPLATE_ID"))
            {
                templateId = taskDetails.getLong("TEMPLATE_ID");
            }
            else if (taskDetails.has("TEMPLATE_TYPE_ID"))
            {
                // Only system templates (IS_SYSTEM true) of the requested type match. If several
                // rows match, the first row returned supplies the id.
                Criteria criteria = new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_TYPE_ID"), taskDetails.getLong("TEMPLATE_TYPE_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSUITemplates", "IS_SYSTEM"), true, QueryConstants.EQUAL));

                DataObject templates = CommonUtil.getPersistenceLite().get("ADSUITemplates", criteria);
                if (!templates.isEmpty())
                {
                    templateId = (Long) templates.getFirstRow("ADSUITemplates").get("TEMPLATE_ID");
                }

            }
            else if (taskDetails.has("TASK_ID"))
            {
                Long taskId = taskDetails.getLong("TASK_ID");
                Criteria taskCrit = new Criteria(Column.getColumn("O365MgmtTaskVsTemplates", "TASK_ID"), taskId, QueryConstants.EQUAL);

                DataObject templates = CommonUtil.getPersistenceLite().get("O365MgmtTaskVsTemplates", taskCrit);

                if (!templates.isEmpty())
                {
                    templateId = (Long) templates.getFirstRow("O365MgmtTaskVsTemplates").get("TEMPLATE_ID");
                }
            }
            // getLong throws when O365_ACCOUNT_ID is missing, even if a template id was found. The
            // catch block then returns the still-empty layout.
            Long accountId = taskDetails.getLong("O365_ACCOUNT_ID");
            if (templateId != null)
            {
                Template template = new Template();
                template.accountId = accountId;
                // optBoolean yields false when SHOW_REST_WARNING is absent, so components stay
                // enabled unless the request asks otherwise.
                template.disableAllComps = taskDetails.optBoolean("SHOW_REST_WARNING");
                template.serResourceBundle(HDTAuthHandler.getDefaultADSResourceBundle());
                template.init(templateId);
                JSONObject result = template.toJSONObject();
                // Both kinds of rules are added to the object produced by toJSONObject, so they
                // travel inside LAYOUT_DETAILS and not at the top level.
                result.put("INPUT_RULES", TaskUtils.getTemplateRules(templateId));
                result.put("RULES_ARRAY", TemplateRules.getRulesArray(templateId, accountId));
                layout.put("LAYOUT_DETAILS", result);
                // A FIELD_VALUE_MAP_ID selects a saved set of values. Without it, the template's
                // own default values are returned.
                if (taskDetails.has("FIELD_VALUE_MAP_ID"))
                {
                    JSONArray fieldValues = Template.getFieldValues(taskDetails.getLong("FIELD_VALUE_MAP_ID"));
                    layout.put("FIELD_VALUES", fieldValues);
                }
                else
                {
                    JSONArray fieldValues = Template.getDefaultFieldValues(templateId);
                    layout.put("FIELD_VALUES", fieldValues);
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return layout;
    }

    /**
     * Convenience overload that wraps the two ids in a request object. Because USER_ID is never
     * set, the default resource bundle is used all the way down.
     */
    public static JSONObject getComponent(Long compId, Long accId)
    {
        JSONObject requestObj = new JSONObject();
        try
        {
            requestObj.put("TEMPLATE_COMPONENT_ID", compId);
            requestObj.put("O365_ACCOUNT_ID", accId);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return getComponent(requestObj);
    }

    /**
     * Returns an empty object when no ADSTemplateComponents row has the id. Otherwise it holds
     * COMPONENT_DETAILS, LAYOUT_DETAILS and LAYOUT_RULES.
     */
    public static JSONObject getComponent(JSONObject requestObj)
    {
        JSONObject component = new JSONObject();
        try
        {
            Long compId = requestObj.getLong("TEMPLATE_COMPONENT_ID");
            // A USER_ID in the request selects that user's resource bundle for translating labels.
            // Without it, the default bundle is used.
            ADSResourceBundle rb = requestObj.has("USER_ID") ? HDTAuthHandler.getDefaultADSResourceBundle(requestObj.getLong("USER_ID")) : HDTAuthHandler.getDefaultADSResourceBundle();
            DataObject dObj = CommonUtil.getPersistenceLite().get("ADSTemplateComponents", new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), compId, QueryConstants.EQUAL));
            if (!dObj.isEmpty())
            {
                Row compRow = dObj.getFirstRow("ADSTemplateComponents");
                JSONObject comps = new JSONObject();
                // LABEL and DISPLAY_NAME hold resource keys that are translated through the
                // bundle. Each is left out when its column is null.
                if (compRow.get("LABEL") != null)
                {
                    comps.put("LABEL", rb.getString(compRow.get("LABEL").toString()));
                }
                if (compRow.get("DISPLAY_NAME") != null)
                {
                    comps.put("DISPLAY_NAME", rb.getString(compRow.get("DISPLAY_NAME").toString()));
                }

                comps.put("TEMPLATE_COMPONENT_ID", compId);
                comps.put("COMPONENT_NAME", compRow.get("COMPONENT_NAME"));
                comps.put("IS_WRAPPER", compRow.get("IS_WRAPPER"));
                comps.put("IS_MANDATORY", compRow.get("IS_MANDATORY"));
                comps.put("TOOL_TIP", compRow.get("TOOL_TIP"));

                // putOpt skips null values, so if constructComponent fails and returns null,
                // LAYOUT_DETAILS is simply absent.
                component.putOpt("COMPONENT_DETAILS", comps);
                component.putOpt("LAYOUT_DETAILS", constructComponent(requestObj));
                HashSet<Long> compsList = new HashSet<>();
                compsList.add(compId);
                // The framework's layoutRules takes a set of component ids; here the set holds
                // only this component.
                component.putOpt("LAYOUT_RULES", com.calvodex.ads.fw.templates.UIBuilder.layoutRules(compsList));
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return component;
    }

    /**
     * Loads the component together with its mapping, definition, UI component and field value
     * rows. The last four tables are optional, so a component with no definitions still loads and
     * yields an empty array. Only definition rows with a null PARENT_ID become entries of the
     * returned array.
     */
    public static JSONArray constructComponent(JSONObject requestObj)
    {
        try
        {
            Long templateCompId = requestObj.getLong("TEMPLATE_COMPONENT_ID");
            List<String> tables = new ArrayList<>();
            tables.add("ADSTemplateComponents");
            tables.add("ADSTemplateCompMapping");
            tables.add("ADSTemplateCompDefinition");
            tables.add("ADSUIComponents");
            tables.add("ADSTemplateFieldValues");
            List<String> optionalTables = new ArrayList<>();
            optionalTables.add("ADSTemplateCompMapping");
            optionalTables.add("ADSTemplateCompDefinition");
            optionalTables.add("ADSUIComponents");
            optionalTables.add("ADSTemplateFieldValues");
            DataObject compDO = CommonUtil.getPersistence().get(tables, optionalTables, new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), templateCompId, QueryConstants.EQUAL));
            JSONArray layouts = new JSONArray();
            // Orders the top-level child components by their PRIORITY value
            PriorityQueue<JSONObject> queue = new PriorityQueue<>(11, new Comparator<JSONObject>()
            {
                @Override
                public int compare(JSONObject obj1, JSONObject obj2)
                {
                    // Ascending order by PRIORITY. For example, priorities 3 and 1 give 3 - 1 = 2,
                    // which is positive, so the object with 1 comes out first. optInt treats a
                    // missing PRIORITY as 0.
                    return obj1.optInt("PRIORITY") - obj2.optInt("PRIORITY");
                }
            });
            if (!compDO.isEmpty())
            {
                // The definition rows are sorted ascending by PRIORITY before the top-level rows
                // are read.
                compDO.sortRows("ADSTemplateCompDefinition", new SortColumn[]
                {
                    new SortColumn("ADSTemplateCompDefinition", "PRIORITY", true)
                });
                Iterator<Row> defnRows = compDO.getRows("ADSTemplateCompDefinition", new Criteria(Column.getColumn("ADSTemplateCompDefinition", "PARENT_ID"), null, QueryConstants.EQUAL));
                while (defnRows.hasNext())
                {
                    Row defnRow = defnRows.next();
                    Long uniqueId = (Long) defnRow.get("UNIQUE_ID");
                    // Each definition points to a UI component row. That row's COMPONENT_HANDLER
                    // names the class that builds the child.
                    Row row = compDO.getRow("ADSUIComponents", new Criteria(Column.getColumn("ADSUIComponents", "UI_COMPONENT_ID"), defnRow.get("UI_COMPONENT_ID"), QueryConstants.EQUAL));
                    String compHandler = null;
                    // When no UI component row matches, compHandler stays null and
                    // constructChildComponent falls back to the default implementation.
                    if (row != null)
                    {
                        compHandler = row.get("COMPONENT_HANDLER").toString();
                    }
                    queue.add(childToJSON(compDO, compHandler, uniqueId, requestObj));
                }
            }
            // The queue is drained with poll because only poll returns elements in comparator
            // order. Iterating the PriorityQueue directly would not give PRIORITY order.
            JSONObject jObj = queue.poll();
            while (jObj != null)
            {
                layouts.put(jObj);
                jObj = queue.poll();
            }
            return layouts;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns null only when constructChildComponent returns null, which happens when the handler
     * class could not be created.
     */
    public static JSONObject childToJSON(DataObject compDefn, String compHandler, Long fieldGroupId, JSONObject requestObj)
    {
        LayoutComponentGroupsImpl object = constructChildComponent(compDefn, compHandler, fieldGroupId, requestObj);
        if (object != null)
        {
            return object.toJSON();
        }
        return null;
    }

    /**
     * Returns null if the child object cannot be created. If a failure happens later, during setup
     * or init, the exception is logged and the partly set up child is still returned.
     */
    public static LayoutComponentGroupsImpl constructChildComponent(DataObject compDefn, String compHandler, Long fieldGroupId, JSONObject requestObj)
    {
        LayoutComponentGroupsImpl child = null;
        try
        {
            Long userId = null;
            // A configured handler class replaces the default component implementation
            if (StringUtils.isNotBlank(compHandler))
            {
                // compHandler must name a class with a public no-argument constructor that is
                // LayoutComponentGroupsImpl or a subclass of it. A missing class, constructor or
                // wrong type ends in the catch block, and child stays null.
                child = (LayoutComponentGroupsImpl) Class.forName(compHandler).getConstructor().newInstance();
            }
            else
            {
                child = new LayoutComponentGroupsImpl();
            }

            // Request values are copied onto the child only when their keys are present, so an
            // absent key leaves the child's default in place.
            if (requestObj.has("TEMPLATE_ID"))
            {
                child.setTemplateId(requestObj.getLong("TEMPLATE_ID"));
            }
            if (requestObj.has("O365_ACCOUNT_ID"))
            {
                child.setAccountId(requestObj.getLong("O365_ACCOUNT_ID"));
            }
            if (requestObj.has("USER_ID"))
            {
                userId = requestObj.getLong("USER_ID");
                child.setUserId(userId);
            }
            if (requestObj.has("FIELD_VALUE_MAP_ID"))
            {
                child.setValueMapId(requestObj.getLong("FIELD_VALUE_MAP_ID"));
            }
            // userId is still null when the request has no USER_ID. In that case the null is
            // passed through to pick the resource bundle.
            child.setResourceBundler(HDTAuthHandler.getDefaultADSResourceBundle(userId));
            // When a DataObject is given, the child is initialised from its already loaded rows.
            // Otherwise it initialises from fieldGroupId alone.
            if (compDefn != null)
            {
                child.init(compDefn, fieldGroupId);
            }
            else
            {
                child.init(fieldGroupId);
            }

        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception :", e);
        }
        return child;
    }

    /**
     * Builds the tab tree for one template type. templateCompId holds the component ids already
     * placed, and each listed component is marked with IS_DROPPED. The set must not be null,
     * because contains is called on it for every component. When the type has no tabs, an empty
     * array is returned.
     */
    public static JSONArray getFieldTray(Long templateTypeId, HashSet<Long> templateCompId)
    {
        JSONArray fieldTray = new JSONArray();
        try
        {
            List<String> tables = new ArrayList<>();
            tables.add("ADSTemplateLHSTabs");
            tables.add("ADSTemplateLHSTabsGroups");
            tables.add("ADSUITemplateTypeComps");
            tables.add("ADSTemplateComponents");
            List<String> optional = new ArrayList<>();
            optional.add("ADSTemplateLHSTabsGroups");
            optional.add("ADSUITemplateTypeComps");
            optional.add("ADSTemplateComponents");
            DataObject dObj = CommonUtil.getPersistenceLite().get(tables, optional, new Criteria(Column.getColumn("ADSTemplateLHSTabs", "TEMPLATE_TYPE_ID"), templateTypeId, QueryConstants.EQUAL));
            // The tabs are sorted ascending by PRIORITY before the tree walk reads them.
            dObj.sortRows("ADSTemplateLHSTabs", new SortColumn[]
            {
                new SortColumn(Column.getColumn("ADSTemplateLHSTabs", "PRIORITY"), true)
            });
            if (!dObj.isEmpty())
            {
                // A null parent id selects the root tabs, whose PARENT_TAB_ID is null.
                fieldTray = getSubFieldTray(dObj, null, templateCompId, new JSONArray());
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception :", e);
        }
        return fieldTray;
    }

    /**
     * Appends one object to array for each tab whose PARENT_TAB_ID equals parentId, recursing into
     * the tab's own children, and returns the same array. If an exception occurs partway through,
     * the tabs gathered so far are returned.
     */
    private static JSONArray getSubFieldTray(DataObject dObj, Long parentId, HashSet<Long> templateCompId, JSONArray array)
    {
        try
        {
            // Tab, group and component names are translated with the default bundle, not a
            // user-specific one. The bundle is fetched again at each level of recursion.
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            Iterator<Row> tabRows = dObj.getRows("ADSTemplateLHSTabs", new Criteria(Column.getColumn("ADSTemplateLHSTabs", "PARENT_TAB_ID"), parentId, QueryConstants.EQUAL));
            while (tabRows.hasNext())
            {
                Row tabRow = tabRows.next();
                Long tabId = (Long) tabRow.get("TAB_ID");
                JSONObject obj = new JSONObject();
                obj.put("NAME", tabRow.get("NAME"));
                obj.put("DISPLAY_NAME", rb.getString(tabRow.get("DISPLAY_NAME").toString()));
                obj.put("TAB_ID", tabRow.get("TAB_ID"));
                // Nested tabs are built recursively
                JSONArray childArray = getSubFieldTray(dObj, tabId, templateCompId, new JSONArray());
                // CHILD_ARRAY, GROUPS_ARRAY and COMPONENTS_ARRAY are added only when they are
                // non-empty. Clients must treat a missing key as an empty list.
                if (childArray.length() > 0)
                {
                    obj.put("CHILD_ARRAY", childArray);
                }
                Iterator<Row> groups = dObj.getRows("ADSTemplateLHSTabsGroups", new Criteria(Column.getColumn("ADSTemplateLHSTabsGroups", "TAB_ID"), tabId, QueryConstants.EQUAL));
                JSONArray groupsArray = new JSONArray();
                while (groups.hasNext())
                {
                    JSONObject groupObj = new JSONObject();
                    Row group = groups.next();
                    groupObj.put("NAME", group.get("NAME"));
                    groupObj.put("DISPLAY_NAME", rb.getString(group.get("DISPLAY_NAME").toString()));
                    groupObj.put("TAB_GROUP_ID", group.get("TAB_GROUP_ID"));
                    Long groupId = (Long) group.get("TAB_GROUP_ID");
                    Iterator<Row> comps = dObj.getRows("ADSUITemplateTypeComps", new Criteria(Column.getColumn("ADSUITemplateTypeComps", "TAB_GROUP_ID"), groupId, QueryConstants.EQUAL));
                    JSONArray compsArray = new JSONArray();
                    while (comps.hasNext())
                    {
                        JSONObject compObj = new JSONObject();
                        Long compId = (Long) comps.next().get("TEMPLATE_COMPONENT_ID");
                        // The component row is looked up among the rows already loaded with the
                        // tabs, not read from the database again.
                        Row compRow = dObj.getRow("ADSTemplateComponents", new Criteria(Column.getColumn("ADSTemplateComponents", "TEMPLATE_COMPONENT_ID"), compId, QueryConstants.EQUAL));
                        compObj.put("COMPONENT_NAME", compRow.get("COMPONENT_NAME"));
                        compObj.put("DISPLAY_NAME", rb.getString(compRow.get("DISPLAY_NAME").toString()));
                        compObj.put("TEMPLATE_COMPONENT_ID", compId);
                        compObj.put("IS_WRAPPER", compRow.get("IS_WRAPPER"));
                        compObj.put("IS_FILTERABLE", compRow.get("IS_FILTERABLE"));
                        compObj.put("IS_ASSIGNABLE", compRow.get("IS_ASSIGNABLE"));
                        // For example, with templateCompId {5, 9}, component 9 gets IS_DROPPED
                        // true and component 7 gets false.
                        compObj.put("IS_DROPPED", templateCompId.contains(compId));
                        compsArray.put(compObj);
                    }
                    if (compsArray.length() > 0)
                    {
                        groupObj.put("COMPONENTS_ARRAY", compsArray);
                    }
                    groupsArray.put(groupObj);
                }
                if (groupsArray.length() > 0)
                {
                    obj.put("GROUPS_ARRAY", groupsArray);
                }
                array.put(obj);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception :", e);
        }
        return array;
    }
}
