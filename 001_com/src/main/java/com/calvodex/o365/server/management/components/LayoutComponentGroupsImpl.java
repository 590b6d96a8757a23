/*
 * Builds a tree of layout component groups, either from persistence rows or from a JSON config,
 * and turns it back into JSON or into a flat list of parameter values. The query path reads one
 * group row, then loads every group row of the same task sorted by priority, and hands that one
 * DataObject down the recursion so each child finds its row and its own children there. Each child
 * is created from a handler class name in this package, or as this class when no handler is given.
 * accountId is pushed into each child before the child is initialised, and toJSON and getValueMap
 * walk the children recursively.
 */
package com.calvodex.o365.server.management.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutComponentGroupsImpl extends LayoutComponentGroups {
    /**
     * A handler value is appended to this prefix to form the class name loaded by reflection, so
     * handlers must be simple class names of this package.
     */
    public static final String BASE_PACKAGE = "com.calvodex.o365.server.management.components";

    @Override
    public void init(Long fieldGroupId) {

        this.fieldGroupId = fieldGroupId;
        Criteria fieldGroupIdCriteria = new Criteria(Column.getColumn(O365_LAYOUT_COMPONENT_GROUP,COMPONENT_GROUP_ID),fieldGroupId,QueryConstants.EQUAL);
        try {
            DataObject inputFieldGroupDO = CommonUtil.getPersistence().get(O365_LAYOUT_COMPONENT_GROUP,fieldGroupIdCriteria);

            Row parentInputGroup = inputFieldGroupDO.getRow(O365_LAYOUT_COMPONENT_GROUP, new Criteria(Column.getColumn(O365_LAYOUT_COMPONENT_GROUP, COMPONENT_GROUP_ID), fieldGroupId, QueryConstants.EQUAL));
            // The label is stored raw here, unlike the DataObject-based init, which passes it
            // through getI18nString; getReplacedLabel still resolves it when toJSON runs.
            this.label = (String)parentInputGroup.get(LABEL);
            this.isEnabled = (Boolean)parentInputGroup.get(IS_ENABLED);
            this.isVisible = (Boolean)parentInputGroup.get(IS_VISIBLE);
            this.priority = (Long)parentInputGroup.get(PRIORITY);
            this.htmlTagName = (String)parentInputGroup.get(HTML_TAG_NAME);
            this.styleClasses = (String)parentInputGroup.get(STYLE_CLASSES);
            // A row without an ember component falls back to DEFAULT_LAYOUT_COMPONENT.
            this.emberComponent = (String)(parentInputGroup.get(LayoutConstants.EMBER_COMPONENT) != null ? parentInputGroup.get(LayoutConstants.EMBER_COMPONENT) : LayoutConstants.DEFAULT_LAYOUT_COMPONENT);

            // load all groups of the same task to resolve the child groups
            List<String> tableList = new ArrayList<>();
            tableList.add(O365_LAYOUT_COMPONENT_GROUP);
            tableList.add(O365_COMPONENTS);

            List<String> optionalTables = new ArrayList<>();
            // O365_COMPONENTS is also listed as optional, so its rows are not required for a group
            // row to come back.
            optionalTables.add(O365_COMPONENTS);

            // Filtering on the parent row's TASK_ID fetches every group of the task in one query,
            // including grandchildren that the recursive init calls below look up.
            Criteria taskLayoutGroupsCrit = new Criteria(Column.getColumn(O365_LAYOUT_COMPONENT_GROUP,"TASK_ID"),parentInputGroup.get("TASK_ID"),QueryConstants.EQUAL);

            DataObject taskLayoutGroups = CommonUtil.getPersistence().get(tableList,optionalTables,taskLayoutGroupsCrit);
            // Sorting ascending by PRIORITY here makes children, and through the shared DataObject
            // their own children, join childComponentGroups in priority order.
            taskLayoutGroups.sortRows(O365_LAYOUT_COMPONENT_GROUP,new SortColumn[]{new SortColumn(O365_LAYOUT_COMPONENT_GROUP,PRIORITY,true)});

            Iterator<Row> childGroups = taskLayoutGroups.getRows(O365_LAYOUT_COMPONENT_GROUP, new Criteria(Column.getColumn(O365_LAYOUT_COMPONENT_GROUP, PARENT_GROUP_ID), fieldGroupId, QueryConstants.EQUAL));

            while (childGroups.hasNext()) {
                Row childGroupRow = childGroups.next();
                LayoutComponentGroups child=null;
                // A non-null handler is instantiated by reflection; a reflection failure is
                // printed and leaves child null.
                if(childGroupRow.get(LayoutConstants.COMPONENT_HANDLER) != null){
                    try{
                        child = (LayoutComponentGroups) Class.forName(BASE_PACKAGE + "." + childGroupRow.get(LayoutConstants.COMPONENT_HANDLER)).getConstructor().newInstance();
                    }catch (Exception e){
                      e.printStackTrace();
                    }

                }else{
                    child = new LayoutComponentGroupsImpl();
                }
                // accountId is copied before init so it is already set while the child
                // initialises.
                child.setAccountId(accountId);
                // The parent id is written directly because the DataObject-based init does not set
                // it.
                child.parentFieldGroupId = fieldGroupId;
                // The DataObject passed here is non-empty, so a LayoutComponentGroupsImpl child
                // skips the extra query and reads its row from it.
                child.init(taskLayoutGroups, (Long) childGroupRow.get(COMPONENT_GROUP_ID));
                childComponentGroups.add(child);
            }

        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init(DataObject taskLayoutGroups, Long fieldGroupId) {

        // A null or empty DataObject falls back to the query-based init, which loads the task's
        // rows itself.
        if(taskLayoutGroups == null || taskLayoutGroups.isEmpty()){
            init(fieldGroupId);
            return;
        }
        this.fieldGroupId = fieldGroupId;

        try {

            Row parentInputGroup = taskLayoutGroups.getRow(O365_LAYOUT_COMPONENT_GROUP, new Criteria(Column.getColumn(O365_LAYOUT_COMPONENT_GROUP, COMPONENT_GROUP_ID), fieldGroupId, QueryConstants.EQUAL));
            this.label = getI18nString((String)parentInputGroup.get(LABEL));
            this.isEnabled = (Boolean)parentInputGroup.get(IS_ENABLED);
            this.isVisible = (Boolean)parentInputGroup.get(IS_VISIBLE);
            this.priority = (Long)parentInputGroup.get(PRIORITY);
            this.htmlTagName = (String)parentInputGroup.get(HTML_TAG_NAME);
            this.styleClasses = (String)parentInputGroup.get(STYLE_CLASSES);
            this.emberComponent = (String)(parentInputGroup.get(LayoutConstants.EMBER_COMPONENT) != null ? parentInputGroup.get(LayoutConstants.EMBER_COMPONENT) : LayoutConstants.DEFAULT_LAYOUT_COMPONENT);

            Iterator<Row> childGroups = taskLayoutGroups.getRows(O365_LAYOUT_COMPONENT_GROUP, new Criteria(Column.getColumn(O365_LAYOUT_COMPONENT_GROUP, PARENT_GROUP_ID), fieldGroupId, QueryConstants.EQUAL));

            while (childGroups.hasNext()) {
                Row childGroupRow = childGroups.next();
                // getComponent throws on an unknown handler; the catch below then stops the loop,
                // so the remaining children of this group are not added.
                LayoutComponentGroups child = getComponent((String)childGroupRow.get(LayoutConstants.COMPONENT_HANDLER));
                child.setAccountId(accountId);
                child.parentFieldGroupId = fieldGroupId;
                child.init(taskLayoutGroups, (Long) childGroupRow.get(COMPONENT_GROUP_ID));
                childComponentGroups.add(child);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Blank, empty or null names give a LayoutComponentGroupsImpl; any other name must be a class
     * in BASE_PACKAGE with a public no-arg constructor whose instances cast to
     * LayoutComponentGroups, otherwise the reflection or cast exception reaches the caller.
     */
    public static LayoutComponentGroups getComponent(String handlerClass) throws Exception{

        if(StringUtils.isNotBlank(handlerClass)){
            return (LayoutComponentGroups) Class.forName(BASE_PACKAGE + "." + handlerClass).getConstructor().newInstance();
        }
        return new LayoutComponentGroupsImpl();
    }

    @Override
    public void init(JSONObject layoutFieldGroupConfig){
        try {
            this.fieldGroupId = layoutFieldGroupConfig.getLong(COMPONENT_GROUP_ID);
            // A missing parent id becomes -1, the same value toJSON checks before writing
            // PARENT_GROUP_ID, so root groups round-trip without one.
            this.parentFieldGroupId = layoutFieldGroupConfig.optLong(PARENT_GROUP_ID, -1);
            this.emberComponent = layoutFieldGroupConfig.optString(LayoutConstants.EMBER_COMPONENT,LayoutConstants.DEFAULT_LAYOUT_COMPONENT);

            if(layoutFieldGroupConfig.has("USER_ID")){
                this.userId = layoutFieldGroupConfig.getLong("USER_ID");
            }
            if(layoutFieldGroupConfig.has(CHILD_GROUPS)){
                JSONArray childGroups = layoutFieldGroupConfig.getJSONArray(CHILD_GROUPS);

                for(int childGroupIndex =0; childGroupIndex < childGroups.length(); childGroupIndex++){
                    JSONObject childGroup = childGroups.getJSONObject(childGroupIndex);
                    // optString yields an empty string when COMPONENT_HANDLER is absent, which
                    // getComponent turns into the default implementation.
                    LayoutComponentGroups child = getComponent(childGroup.optString(COMPONENT_HANDLER));
                    child.setAccountId(accountId);
                    // userId is copied before child.init, so a child JSON without USER_ID keeps
                    // the parent's value, while one with USER_ID overrides it.
                    child.userId = this.userId;
                    child.init(childGroup);
                    childComponentGroups.add(child);
                }
            }
            // Children are built before these fields are read, so if IS_ENABLED or PRIORITY is
            // missing the JSONException is caught after the children are already added.
            this.label = getI18nString(layoutFieldGroupConfig.optString(LABEL, null));
            this.isEnabled = layoutFieldGroupConfig.getBoolean(IS_ENABLED);
            // IS_VISIBLE is optional and defaults to false, whereas IS_ENABLED and PRIORITY are
            // required.
            this.isVisible = layoutFieldGroupConfig.optBoolean(IS_VISIBLE);
            this.priority = layoutFieldGroupConfig.getLong(PRIORITY);
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    @Override
    public void setAccountId(Long accountId){
        this.accountId = accountId;
    }

    @Override
    public void init(Long fieldGroupId, Long parentFieldGroupId) {
        this.parentFieldGroupId = parentFieldGroupId;
        // parentFieldGroupId is set first because init(Long) never assigns it.
        init(fieldGroupId);
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    @Override
    public JSONObject toJSON() {

        JSONObject result = new JSONObject();
        try {
            result.put(COMPONENT_GROUP_ID, fieldGroupId);

            if(parentFieldGroupId != -1) {
                result.put(PARENT_GROUP_ID, parentFieldGroupId);
            }

            // CHILD_GROUPS is written only for non-empty lists, matching the has(CHILD_GROUPS)
            // check in init(JSONObject).
            if(!childComponentGroups.isEmpty()){
                JSONArray childGroups = new JSONArray();

                for (LayoutComponentGroups childFieldGroup : childComponentGroups) {
                    childGroups.put(childFieldGroup.toJSON());
                }
                result.put(CHILD_GROUPS, childGroups);
            }

            // The label goes out after placeholder and resource-bundle replacement, not as stored.
            result.put(LABEL,getReplacedLabel());
            result.put(IS_ENABLED, isEnabled);
            result.put(IS_VISIBLE, isVisible);
            result.put(PRIORITY, priority);
            result.put(HTML_TAG_NAME, htmlTagName);
            result.put(STYLE_CLASSES, styleClasses);
            // putOpt leaves the key out when emberComponent is null.
            result.putOpt(LayoutConstants.EMBER_COMPONENT, emberComponent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public JSONArray getValueMap() throws Exception {

        JSONArray result = new JSONArray();

        for (LayoutComponentGroups childComponentGroup : childComponentGroups) {
            // The check is on this group, not the child, so a hidden or disabled group returns an
            // empty array without asking any child.
            if(isVisibleAndEnabled()) {
                JSONArray childMap = childComponentGroup.getValueMap();
                // Children that are hidden or disabled may return null, as RadioGroupComponent
                // does, and are skipped.
                if(childMap == null ){
                    continue;
                }
                for (int childItr = 0; childItr < childMap.length(); childItr++) {
                    try {

                        JSONObject childVal = childMap.getJSONObject(childItr);
                        // Entries of nested groups are flattened into one array, so the caller
                        // gets a single list of parameter objects however deep the tree is.
                        result.put(childVal);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    public static AbstractComponent getInputFieldDFromConfig(JSONObject config,String componentHandler){

        AbstractComponent inputField =null;
        try {
            // When construction fails the method returns null, but when only init throws it
            // returns the constructed, partly initialised instance.
            inputField = (AbstractComponent) Class.forName(BASE_PACKAGE + "." + componentHandler).getConstructor().newInstance();
            inputField.init(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputField;
    }
    private String getReplacedLabel() {

        // A null or blank label is returned unchanged, without any bundle lookup.
        if(StringUtils.isBlank(label)){
            return label;
        }

        // a label may embed an i18n key as {{key}} between plain text
        Pattern pattern = Pattern.compile("(?<start>.*)\\{\\{(?<i18n>[a-z.].*)\\}\\}(?<end>.*)");
        // Both .* groups are greedy, so only the last placeholder is replaced: for "A {{x}} B
        // {{y}} C", start is "A {{x}} B ", i18n is "y" and end is " C". The key must begin with a
        // lowercase letter or a dot.
        Matcher matcher = pattern.matcher(label);

        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            if (matcher.matches()) {
                return matcher.group("start") + getI18nString(matcher.group("i18n")) + matcher.group("end");
            } else {
                // Without a placeholder the whole label is used as a bundle key; if that lookup
                // throws, the catch returns the raw label.
                return rb.getString(label);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return label;
    }



}
